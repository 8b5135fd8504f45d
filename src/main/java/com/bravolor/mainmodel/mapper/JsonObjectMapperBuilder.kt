/*
 * Reads single JSON objects from a Gson JsonReader into the app's model types, one function per
 * record kind, and streams arrays of objects through a JsonObjectMapper. Each read function
 * expects the reader at the start of an object, matches keys by exact name, skips other keys with
 * skipValue, and leaves the reader just past the closing brace, so it can run once per array
 * element. Keys missing from the JSON leave the new object's defaults; a repeated key overwrites
 * scalar fields but appends to list fields. A value the reader cannot return as the requested
 * type, such as a JSON null given to nextString, makes it throw and ends the parse.
 */
package com.bravolor.mainmodel.mapper

import com.bravolor.mainmodel.helper.CategoryItem
import com.bravolor.mainmodel.helper.DictItem
import com.bravolor.mainmodel.screen.bookmark.Bookmark
import com.google.gson.stream.JsonReader
import java.util.function.Consumer
import timber.log.Timber

class JsonObjectMapperBuilder {
    companion object {
        /**
         * Older history format: keeps only id and ts, so category, title and timestamps stay at
         * their defaults; compare readHistory.
         */
        fun readHistoryV1(reader: JsonReader): DataEntry {
            val dataEntry = DataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dataEntry.id = reader.nextInt()
                    "ts" -> dataEntry.timestamp = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dataEntry
        }

        /**
         * Reads a full item record; history and bookmark are int arrays appended in order, e.g.
         * "history":[3,7] adds 3 then 7 to the list.
         */
        fun readItems(reader: JsonReader): ItemDataEntry {
            val itemDataEntry = ItemDataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> itemDataEntry.id = reader.nextInt()
                    "category" -> itemDataEntry.category = reader.nextString()
                    "description" -> itemDataEntry.description = reader.nextString()
                    "favorite" -> itemDataEntry.favorite = reader.nextBoolean()
                    "title" -> itemDataEntry.title = reader.nextString()
                    "searchTitle" -> itemDataEntry.searchTitle = reader.nextString()
                    "lang" -> itemDataEntry.lang = reader.nextInt()
                    "history" -> {
                        // Every element must be an int; an empty array leaves the list unchanged.
                        reader.beginArray()
                        while (reader.hasNext()) {
                            itemDataEntry.history.add(reader.nextInt())
                        }
                        reader.endArray()
                    }
                    "bookmark" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            itemDataEntry.bookmark.add(reader.nextInt())
                        }
                        reader.endArray()
                    }
                    "note" -> itemDataEntry.note = reader.nextBoolean()
                    "noteText" -> itemDataEntry.noteText = reader.nextString()
                    "notePosition" -> itemDataEntry.notePosition = reader.nextInt()
                    "edit" -> itemDataEntry.edit = reader.nextBoolean()
                    "editText" -> itemDataEntry.editText = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return itemDataEntry
        }

        /**
         * Like readHistoryV1 but also keeps category and title, and collects the "history" array
         * into timestamps while ts goes to timestamp.
         */
        fun readHistory(reader: JsonReader): DataEntry {
            val dataEntry = DataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dataEntry.id = reader.nextInt()
                    "category" -> dataEntry.category = reader.nextString()
                    "title" -> dataEntry.title = reader.nextString()
                    "ts" -> dataEntry.timestamp = reader.nextInt()
                    "history" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            dataEntry.timestamps.add(reader.nextInt())
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dataEntry
        }

        /**
         * The "note" text lands in description, and "position" and "pos" both set position, so the
         * later key wins: {"position":2,"pos":5} gives 5. Dates left at 0 read back as the current
         * time through DataEntry's getters.
         */
        fun readNote(reader: JsonReader): DataEntry {
            val dataEntry = DataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dataEntry.id = reader.nextInt()
                    "category" -> dataEntry.category = reader.nextString()
                    "title" -> dataEntry.title = reader.nextString()
                    "note" -> dataEntry.description = reader.nextString()
                    "position" -> dataEntry.position = reader.nextInt()
                    "item_id" -> dataEntry.itemId = reader.nextInt()
                    "create_date" -> dataEntry.createdDate = reader.nextInt()
                    "update_date" -> dataEntry.updateDate = reader.nextInt()
                    "pos" -> dataEntry.position = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dataEntry
        }

        /**
         * Counts absent from the JSON keep whatever CategoryItem starts with.
         */
        fun readCategory(reader: JsonReader): CategoryItem {
            val categoryItem = CategoryItem()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> categoryItem.id = reader.nextInt()
                    "title" -> categoryItem.title = reader.nextString()
                    "search_title" -> categoryItem.searchTitle = reader.nextString()
                    "item_count" -> categoryItem.itemCount = reader.nextInt()
                    "folder_count" -> categoryItem.folderCount = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return categoryItem
        }

        /**
         * A favorite carries its category only as a title string, wrapped in a new CategoryItem
         * whose other fields keep their defaults; ts becomes processDate.
         */
        fun readFavorite(reader: JsonReader): DictItem {
            val dictItem = DictItem()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dictItem.id = reader.nextInt()
                    "category" -> {
                        // A new CategoryItem per key means a repeated category key replaces the
                        // earlier one instead of editing it.
                        dictItem.categoryItem = CategoryItem()
                        dictItem.categoryItem.title = reader.nextString()
                    }
                    "title" -> dictItem.title = reader.nextString()
                    "ts" -> dictItem.processDate = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dictItem
        }

        /**
         * Reads the flat bookmark format with long key names only, unlike BookmarkMapper, which
         * also takes short keys and streams items; an items array here is skipped whole.
         */
        fun readBookmark(reader: JsonReader): Bookmark {
            Timber.v("restorehsn: bookmark: readBookmark started.")
            val bookmark = Bookmark()
            reader.beginObject()
            while (reader.hasNext()) {
                // Logging before and after nextName shows in the verbose log which key was being
                // read when a parse fails.
                Timber.v("restore hsn: bookmark: variable name finding...")
                val name = reader.nextName()
                Timber.v("%s%s", "restore hsn: bookmark: variable name: ", name)
                when (name) {
                    "id" -> bookmark.id = reader.nextInt()
                    "title" -> bookmark.title = reader.nextString()
                    "items_count" -> bookmark.itemsCount = reader.nextInt()
                    "create_date" -> bookmark.createDate = reader.nextInt()
                    "update_date" -> bookmark.updateDate = reader.nextInt()
                    "color" -> bookmark.color = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return bookmark
        }

        /**
         * Same category handling as readFavorite, plus description, lang and the snake-case
         * search_title key, where readItems uses searchTitle.
         */
        fun readAddItem(reader: JsonReader): DictItem {
            val dictItem = DictItem()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dictItem.id = reader.nextInt()
                    "category" -> {
                        dictItem.categoryItem = CategoryItem()
                        dictItem.categoryItem.title = reader.nextString()
                    }
                    "title" -> dictItem.title = reader.nextString()
                    "description" -> dictItem.description = reader.nextString()
                    "lang" -> dictItem.lang = reader.nextInt()
                    "search_title" -> dictItem.searchTitle = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dictItem
        }

        /**
         * Handles the same keys as BookmarkItemMapper.read but leaves bookmark unset, so the entry
         * carries no bookmark title.
         */
        fun readBookmarkItem(reader: JsonReader): DataEntry {
            val dataEntry = DataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dataEntry.id = reader.nextInt()
                    "category" -> dataEntry.category = reader.nextString()
                    "title" -> dataEntry.title = reader.nextString()
                    "ts" -> dataEntry.timestamp = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dataEntry
        }

        /**
         * "description" and "desc" are aliases for the same field; when both appear, the later one
         * wins.
         */
        fun readEdit(reader: JsonReader): DataEntry {
            val dataEntry = DataEntry()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> dataEntry.id = reader.nextInt()
                    "category" -> dataEntry.category = reader.nextString()
                    "title" -> dataEntry.title = reader.nextString()
                    "description" -> dataEntry.description = reader.nextString()
                    "desc" -> dataEntry.description = reader.nextString()
                    "ts" -> dataEntry.timestamp = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return dataEntry
        }

        /**
         * Walks a JSON array element by element, passing each mapped result straight to consumer,
         * so the array is never built as a list. The reader must be at the array's start, and
         * mapper.read must consume exactly one element, or the next hasNext sees the wrong token.
         * An empty array calls consumer zero times; an exception from the mapper or consumer stops
         * the walk with the reader still inside the array.
         */
        fun <T> streamArray(
            reader: JsonReader,
            mapper: JsonObjectMapper<T>,
            consumer: Consumer<T>,
        ) {
            reader.beginArray()
            while (reader.hasNext()) {
                consumer.accept(mapper.read(reader))
            }
            reader.endArray()
        }
    }
}
