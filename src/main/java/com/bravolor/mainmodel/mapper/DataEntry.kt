/*
 * Mutable record shared by the history, note, edit and bookmark-item readers, each filling only
 * the keys it knows.
 */
package com.bravolor.mainmodel.mapper

class DataEntry
{
    // Bookmark-Item
    var bookmark: String? = null

    // Bookmark
    var category: String? = null

    var id = 0

    // Bookmark, Item-Notes
    var title: String? = null
    // The three date getters never return 0 or less: an unset or non-positive value reads as the
    // current Unix time in seconds, recomputed on every read, so two reads of an unset field can
    // differ.
    var createdDate = 0
        get() =
            if (field <= 0) { (System.currentTimeMillis() / 1000).toInt() } else { field }

    // Item-Notes
    var description: String? = null

    var timestamp = 0
        get() =
            if (field <= 0) { (System.currentTimeMillis() / 1000).toInt() } else { field }
    // Item-Notes
    var updateDate = 0
        get() =
            if (field <= 0) { (System.currentTimeMillis() / 1000).toInt() } else { field }
    var itemId = 0
    var position = 0
    var timestamps: MutableList<Int> = ArrayList()
    override fun toString(): String
    {
        return "DataEntry(id=$id, title=$title, bookmark=$bookmark, description=$description, " +
                "timestamp=$timestamp, createdDate=$createdDate, updateDate=$updateDate)"
    }
}
