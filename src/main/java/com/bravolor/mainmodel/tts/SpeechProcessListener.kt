package com.bravolor.mainmodel.tts

/**
 * Events of a SpeechEngineModule. lang is the locale tag the text was to be spoken in (e.g.
 * "en-US"); the utterance callbacks are those of android.speech.tts.UtteranceProgressListener and
 * may arrive on a worker thread.
 */
interface SpeechProcessListener {
    /** The engine finished starting; status is TextToSpeech.SUCCESS or ERROR. */
    fun onInit(status: Int, lang: String?)

    /** Whether the engine can speak lang. */
    fun onAvailable(isAvailable: Boolean, lang: String?)

    fun onStart(utteranceId: String)

    fun onCompleted(utteranceId: String)

    fun onError(utteranceId: String)

    fun onError(utteranceId: String, errorCode: Int)

    /** The text was handed to the engine's queue under utteranceId. */
    fun onSpeakingStart(utteranceId: String)
}
