package com.bravolor.mainmodel.utilities

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * AI answers kept in files under the app's cache directory, one file per prompt, named by the
 * prompt's SHA-256 hash.
 */
object FileCache {

    private fun getFile(context: Context, prompt: String): File {
        val name = MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "ai_cache"), name)
    }

    fun hasData(context: Context, prompt: String): Boolean {
        return getFile(context, prompt).exists()
    }
}
