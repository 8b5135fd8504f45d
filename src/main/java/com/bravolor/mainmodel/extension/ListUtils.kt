/*
 * Joins a string's characters, or a list's strings, into one string with a separator, a prefix and
 * a postfix.
 */
package com.bravolor.mainmodel.extension

class ListUtils {
    companion object {
        /** Joins the characters of [chars]: ("','", "('", "')", "ab") gives ('a','b'). */
        fun joinTo(separator: String, prefix: String, postfix: String, chars: String): String =
            chars.toList().joinToString(separator, prefix, postfix)

        /**
         * An empty list gives only prefix and postfix: (",", "(", ")", []) gives ().
         */
        fun joinTo(separator: String, prefix: String, postfix: String, items: List<String>): String =
            items.joinToString(separator, prefix, postfix)
    }
}
