/*
 * Routes content generation either to a CustomAIRepository or to a GeminiRepository, chosen once
 * by the useCustomAI flag, and keeps a Prompt catalogue parsed from the data JSON at construction.
 * generateContent(request) maps a ContentRequest onto the custom repository's arguments with
 * defaults, while the string overloads and the stream always go to the Gemini repository. A
 * companion check decides before a request whether it may run, reporting the outcome through an
 * Availability callback.
 */
package com.bravolor.mainmodel.utilities

import android.content.Context

import com.bravolor.mainmodel.helper.Helper
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

class AIManager (
    val useCustomAI: Boolean,
    val data: String,
    val repository: GeminiRepository,
    val customRepository: CustomAIRepository,
) {
    var prompt: Prompt? = null

    init {
        // Gson parses the data JSON once, at construction; getPromptsByLang reads only this
        // result.
        prompt = Gson().fromJson(data, Prompt::class.java)
    }

    suspend fun generateContent(request: ContentRequest): Pair<Boolean, String> {
        return if (useCustomAI) {
            // packageId is passed twice, defaulting to "0" in the first argument and to an empty
            // string in the third.
            val packageId = request.packageId ?: "0"
            val word = request.word ?: ""
            val pkg = request.packageId ?: ""
            val langId = request.langId ?: "0"
            // A raw prompt, when present, is sent in place of the prompt text, and the prompt code
            // defaults to "definition".
            val promptTxt = request.rawPrompt ?: request.prompt
            val promptCode = request.promptCode ?: "definition"
            customRepository.getAIDefinition(packageId, word, pkg, langId, promptTxt, promptCode)
        } else {
            // The Gemini path uses only request.prompt and ignores the other request fields.
            repository.generateContent(request.prompt)
        }
    }


    suspend fun generateContent(prompt: String): Pair<Boolean, String> {
        return repository.generateContent(prompt)
    }

    suspend fun generateContent2(prompt: String, useCache: Boolean = false): Pair<Boolean, String> {
        return repository.generateContent(prompt)
    }

    suspend fun generateContentStream(prompt: String, useCache: Boolean = false): Flow<String> {
        return repository.generateContentStream(prompt)
    }

    fun getPromptsByLang(lang: Int): List<PromptItem>? {
        Timber.v("aihasan: prompt: $prompt  - ${prompt?.items}")
        // An item is kept when any of its promptData entries lists lang; entries with null
        // languages never match, and the result is null when no Prompt was parsed.
        return prompt?.items?.filter { item ->
            item.promptData.any { data ->
                data.languages?.contains(lang) == true
            }
        }
    }

    /**
     * Outcomes passed to checkAvailability's callback; RequestLimitReached carries the limit text
     * taken from the rate limiter's result.
     */
    sealed class Availability {
        data object NoInternet : Availability()
        data object NoAuthentication : Availability()
        data object NoCache : Availability()
        class RequestLimitReached(val limitExceeded: String) : Availability()
    }

    companion object {
        fun checkAvailability(
            context: Context,
            prompt: String,
            minLimit: Int,
            hourLimit: Int,
            dayLimit: Int,
            callback: (Availability) -> Unit
        ): Boolean {
            // The rate-limit result is taken before the cache check, but it is consulted only when
            // the prompt has no cached data.
            val remainingLimit = ApiRateLimiter.canMakeRequest(context, minLimit, hourLimit, dayLimit)
            // without cached data a request needs internet, a free rate limit and a signed-in user
            if (!FileCache.hasData(context, prompt)) {
                // Checks run in a fixed order, internet, rate limit, then signed-in user, and the
                // first failure is reported and returns false.
                if (!Helper.isInternetAvailable(context)) {
                    callback.invoke(Availability.NoInternet)
                    return false
                }
                if (!remainingLimit.first) {
                    callback.invoke(Availability.RequestLimitReached(remainingLimit.second))
                    return false
                }
                if (FirebaseAuth.getInstance().currentUser == null) {
                    callback.invoke(Availability.NoAuthentication)
                    return false
                }
            }

            // Reached both when cached data exists and when all three checks pass, so the callback
            // gets NoCache together with true.
            callback.invoke(Availability.NoCache)
            return true
        }
    }
}
