package com.bravolor.mainmodel.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale
import java.util.UUID

/**
 * Speaks texts through android.speech.tts.TextToSpeech, one after the other. The engine starts on
 * the first request; requests made while it starts wait for it. After a failed start the next
 * request starts it again.
 */
class SpeechEngineModule {
    private var textToSpeech: TextToSpeech? = null
    private var isReady = false
    private var listener: SpeechProcessListener? = null
    /** Texts with their locale tags, waiting for the engine to start. */
    private val pending = ArrayList<Pair<String, String>>()

    fun setSpeechProcessListener(listener: SpeechProcessListener?) {
        this.listener = listener
    }

    fun speak(context: Context, text: String, locale: String) {
        if (isReady) {
            say(text, locale)
            return
        }
        pending.add(Pair(text, locale))
        if (textToSpeech != null)
            return

        textToSpeech = TextToSpeech(context) { status ->
            listener?.onInit(status, locale)
            if (status == TextToSpeech.SUCCESS) {
                isReady = true
                textToSpeech?.setOnUtteranceProgressListener(progressListener)
                pending.forEach { say(it.first, it.second) }
            } else {
                shutdownService()
            }
            pending.clear()
        }
    }

    private fun say(text: String, locale: String) {
        val tts = textToSpeech ?: return
        val isAvailable = tts.setLanguage(Locale.forLanguageTag(locale)) >= TextToSpeech.LANG_AVAILABLE
        listener?.onAvailable(isAvailable, locale)
        if (!isAvailable)
            return

        val utteranceId = UUID.randomUUID().toString()
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) == TextToSpeech.SUCCESS)
            listener?.onSpeakingStart(utteranceId)
    }

    /** Stops the text being spoken and drops the queued ones. */
    fun stopService() {
        textToSpeech?.stop()
    }

    /** Releases the engine; a later request starts it again. */
    fun shutdownService() {
        textToSpeech?.shutdown()
        textToSpeech = null
        isReady = false
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            listener?.onStart(utteranceId)
        }

        override fun onDone(utteranceId: String) {
            listener?.onCompleted(utteranceId)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            listener?.onError(utteranceId)
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            listener?.onError(utteranceId, errorCode)
        }
    }
}
