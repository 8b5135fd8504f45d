/*
 * Mutable record filled by JsonObjectMapperBuilder.readItems; history and bookmark start as empty
 * lists and gain one Int per array element, so a repeated key in the JSON adds to them rather than
 * replacing them.
 */
package com.bravolor.mainmodel.mapper

class ItemDataEntry
{
    var id = 0
    var title: String? = null
    var searchTitle: String? = null
    var lang = 0
    var favorite = false
    var note = false
    var noteText = ""
    var notePosition = 0
    var edit = false
    var editText = ""
    var category: String? = null
    var description: String? = null
    var history: MutableList<Int> = ArrayList()
    var bookmark: MutableList<Int> = ArrayList()
    // The two text fields are single-quoted so an empty value still shows.
    override fun toString(): String
    {
        return "ItemDataEntry(id=$id, title=$title, searchTitle=$searchTitle, lang=$lang, " +
                "favorite=$favorite, note=$note, noteText='$noteText', notePosition=$notePosition, " +
                "edit=$edit, editText='$editText', category=$category, description=$description, " +
                "history=$history, bookmark=$bookmark)"
    }
}
