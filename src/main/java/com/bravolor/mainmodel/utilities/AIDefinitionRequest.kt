/*
 * Kotlinx-serializable record holding the word, project, package, language, prompt text and prompt
 * type fields.
 */
package com.bravolor.mainmodel.utilities

import kotlinx.serialization.Serializable

@Serializable
data class AIDefinitionRequest(
    val projectIndex: String,
    val word: String,
    val packageId: String,
    val language: String,
    val prompt: String,
    val promptType: String,
)
