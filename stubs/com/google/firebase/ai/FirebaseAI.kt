// Stand-in for Firebase AI Logic (com.google.firebase:firebase-ai), an AI service that is not served here.
// Only the members the built code calls. The model answers every request that the service is not available.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun Firebase.ai(backend: GenerativeBackend): FirebaseAI = FirebaseAI()

class FirebaseAI internal constructor() {

    fun generativeModel(modelName: String): GenerativeModel = GenerativeModel(modelName)
}

class GenerativeModel internal constructor(val modelName: String) {

    suspend fun generateContent(prompt: String): GenerateContentResponse = throw notAvailable()

    fun generateContentStream(prompt: String): Flow<GenerateContentResponse> = flow { throw notAvailable() }

    private fun notAvailable() = FirebaseAIException("The AI service ($modelName) is not available here.")
}
