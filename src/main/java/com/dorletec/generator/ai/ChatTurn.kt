package com.dorletec.generator.ai

import com.google.gson.annotations.SerializedName as JsonName

/**
 * One message in AiSession.chat; isUser separates the user's turns from the others.
 */
data class ChatTurn(
    @JsonName(value = "text", alternate = ["a"]) val text: String,
    @JsonName(value = "isUser", alternate = ["b"]) val isUser: Boolean,
    /**
     * Optional marker for how the turn is presented; null for a plain message.
     */
    @JsonName(value = "kind", alternate = ["o"]) val kind: String? = null,
)
