/*
 * Turns one JSON object from a Gson stream into a DataEntry tagged with an owning bookmark title,
 * for use by streamArray on a bookmark's items array.
 */
package com.bravolor.mainmodel.mapper

import com.google.gson.stream.JsonReader

class BookmarkItemMapper(private val bookmarkTitle: String) : JsonObjectMapper<DataEntry> {

    override fun read(reader: JsonReader): DataEntry {
        val dataEntry = DataEntry()
        // The tag is set before parsing, so it holds even when the object has none of the known
        // keys.
        dataEntry.bookmark = bookmarkTitle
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
}
