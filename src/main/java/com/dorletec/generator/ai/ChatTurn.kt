package com.dorletec.generator.ai

import com.google.gson.annotations.SerializedName

/**
 * One message in AiSession.chat; isUser separates the user's turns from the others.
 */
data class ChatTurn(
    @SerializedName(value = "text", alternate = ["a"]) val text: String,
    @SerializedName(value = "isUser", alternate = ["b"]) val isUser: Boolean,
    /**
     * Optional marker for how the turn is presented; null for a plain message.
     */
    @SerializedName(value = "kind", alternate = ["o"]) val kind: String? = null,
)
