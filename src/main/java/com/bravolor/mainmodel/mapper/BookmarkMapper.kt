/*
 * Parses one bookmark object, accepting short keys (t, ts, c) and long ones alike, and streams its
 * items array so each item goes to itemConsumer as soon as it is read. The bookmark itself goes to
 * bookmarkConsumer once, before any of its items.
 */
package com.bravolor.mainmodel.mapper

import com.bravolor.mainmodel.screen.bookmark.Bookmark
import com.google.gson.stream.JsonReader
import java.util.function.Consumer

class BookmarkMapper(
    val bookmarkConsumer : Consumer<Bookmark>,
    private val itemConsumer : Consumer<DataEntry>
    ) : JsonObjectMapper<Bookmark> {

    @Suppress("DEPRECATION")
    override fun read(reader: JsonReader): Bookmark {
        val bookmark = Bookmark()
        var isPassed = false

        reader.beginObject()
        while (reader.hasNext()) {

            when (reader.nextName()) {
                "t" -> bookmark.title = reader.nextString()
                "ts" -> bookmark.createDate = reader.nextInt()
                "c" -> bookmark.color = reader.nextInt()
                "title" -> bookmark.title = reader.nextString()
                "create_date" -> bookmark.createDate = reader.nextInt()
                "update_date" -> bookmark.updateDate = reader.nextInt()
                "color" -> bookmark.color = reader.nextInt()
                "items" -> {
                    // The bookmark is handed over at the first items key, so it and every item
                    // carry only keys read before items; with {"items":[...],"t":"A"} neither sees
                    // the title "A".
                    if (!isPassed) {
                        isPassed = true
                        bookmarkConsumer.accept(bookmark)
                    }
                    JsonObjectMapperBuilder.streamArray(
                        reader,
                        BookmarkItemMapper(bookmark.title),
                        itemConsumer
                    )
                }
                else -> reader.skipValue()
            }
        }

        // Covers objects with no items key, where the bookmark is handed over with all its keys
        // read.
        if (!isPassed) bookmarkConsumer.accept(bookmark)
        reader.endObject()
        return bookmark
    }
}
