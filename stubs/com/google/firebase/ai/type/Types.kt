// Stand-in for the types of Firebase AI Logic (com.google.firebase:firebase-ai, not served here).
// Only the members the built code calls.
package com.google.firebase.ai.type

class GenerativeBackend private constructor() {
    companion object {
        @JvmStatic
        fun vertexAI(): GenerativeBackend = GenerativeBackend()
    }
}

class GenerateContentResponse(val text: String?)

open class FirebaseAIException(message: String) : RuntimeException(message)
