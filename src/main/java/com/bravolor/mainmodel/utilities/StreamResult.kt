/*
 * Pairs a success flag with a string payload.
 */
package com.bravolor.mainmodel.utilities

class StreamResult(
    val isSuccess: Boolean,
    val data: String,
)
