/*
 * Kotlinx-serializable record pairing a source string with a data string.
 */
package com.bravolor.mainmodel.utilities

import kotlinx.serialization.Serializable

@Serializable
data class AIDefinitionResponse(
    val source: String,
    val data: String
)
