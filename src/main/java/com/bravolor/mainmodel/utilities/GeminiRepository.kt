package com.bravolor.mainmodel.utilities

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.GenerativeBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import timber.log.Timber

class GeminiRepository(
    val model: String,
    val firebaseApp: FirebaseApp
) {

    // Lazy initialization: if the model isn't used, the GenerativeModel object won't be created
    // at all.
    private val generativeModel by lazy {
        // Use the `generativeModel` method on the Vertex AI backend to instantiate the model.
        Firebase.ai(backend = GenerativeBackend.vertexAI()).generativeModel(model)
    }

    /**
     * Generates a response based on a text prompt.
     *
     * @param prompt The text prompt to send to the model.
     * @return A Pair containing a Boolean for success status and a String with the result or error message.
     */
    suspend fun generateContent(prompt: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // Only FirebaseAIException is turned into (false, message); any other exception
            // propagates to the caller.
            try {
                val response = generativeModel.generateContent(prompt)
                // A response with no text still counts as success and yields an empty string.
                Pair(true, response.text ?: "")
            } catch (e: FirebaseAIException) {
                e.printStackTrace()
                Timber.v("aitrace: -------------------- 2-${e.message}--")
                Pair(false, e.message ?: "")
            }
        }

    /**
     * Streams a response based on a text prompt, returning the model's response as a Flow.
     *
     * @param prompt The text prompt to send to the model.
     * @return A Flow that emits the streamed text content.
     */
    fun generateContentStream(prompt: String): Flow<String> {
        // The lazy model is built here on first call, but the request only runs when the returned
        // flow is collected. Null chunk text becomes an empty string, and errors are logged and
        // then rethrown to the collector.
        return generativeModel.generateContentStream(prompt)
            .map { response ->
                // Her bir chunk'ın (parçanın) metnini al. Null ise boş string döndür.
                response.text ?: ""
            }
            .catch { e ->
                // Akış sırasında bir hata olursa yakala
                Timber.v("aitrace: Streaming error: ${e.message}")
                // Hatayı tekrar fırlat
                throw e
            }
    }

}
