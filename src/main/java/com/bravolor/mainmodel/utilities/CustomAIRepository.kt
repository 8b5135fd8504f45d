/*
 * Asks an HTTP backend for a word definition on behalf of the signed-in Firebase user and reports
 * the outcome as a success flag plus text. The call gets a fresh ID token, then posts a JSON
 * request to the ai-definition endpoint with a bearer header. An OK reply yields its data field;
 * any other status, or any thrown exception, yields false with a message.
 */
package com.bravolor.mainmodel.utilities

import com.google.firebase.auth.FirebaseAuth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import timber.log.Timber

class CustomAIRepository(
    val firebaseAuth: FirebaseAuth,
    val client: HttpClient,
    val baseUrl: String = "https://api-server.example"
){
    suspend fun getAIDefinition(
        projectIndex: String,  // Project Index'i parametre olarak al
        word: String,
        packageId: String,
        language: String,
        prompt: String,
        promptType: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            // 1. Firebase Token Al
            val user = firebaseAuth.currentUser ?: return@withContext Pair(false, "User not logged in")
            // Passing true asks Firebase to refresh the ID token rather than reuse a cached one,
            // and a null token ends the call with false before any request is sent.
            val token = user.getIdToken(true).await().token ?: return@withContext Pair(false, "Could not get token")

            // 2. Ktor Bilgisine Göre İstek Atılıyor
            val response: HttpResponse = client.post {
                url("$baseUrl/api/ai-definition")
                contentType(ContentType.Application.Json)
                header("Authorization", "Bearer $token")
                setBody(
                    AIDefinitionRequest(
                        projectIndex = projectIndex,
                        word = word,
                        packageId = packageId,
                        language = language,
                        prompt = prompt,
                        promptType = promptType
                    )
                )
            }

            // 3. Potansiyel hataları kontrol et
            if (response.status == HttpStatusCode.OK) {
                val body = response.body<AIDefinitionResponse>()
                Pair(true, body.data)
            } else {
                Timber.e("Server Error: ${response.status}")
                // Only 200 counts as success, so a 201 or 204 reply also lands here and returns
                // false with the status text.
                Pair(false, "Server error: ${response.status}")
            }
        } catch (e: Exception) {
            Timber.e(e, "CustomAI Error")
            // Token, network and body-parsing failures all end here, and a null exception message
            // falls back to "Unknown error".
            Pair(false, e.message ?: "Unknown error")
        }
    }
}
