package com.bravolor.mainmodel.utilities

import com.google.gson.annotations.SerializedName

/**
 * The AI prompt set, parsed from the remote-config JSON.
 */
data class Prompt(
    @SerializedName("items") val items: List<PromptItem>?
)
