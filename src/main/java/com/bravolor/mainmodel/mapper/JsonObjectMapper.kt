/*
 * Contract: read the next value from a JsonReader and return a T.
 */
package com.bravolor.mainmodel.mapper

import com.google.gson.stream.JsonReader

interface JsonObjectMapper<out T> {
    fun read(reader: JsonReader): T
}
