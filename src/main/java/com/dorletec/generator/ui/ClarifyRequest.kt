/*
 * Sends the messages in one non-streaming chat call, drops debug output and returns the model's
 * response unchanged.
 */
package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.ChatMessage
import app.core.AiResponse

// Clarification request with the output capped at 700 tokens.
internal class ClarifyRequest(
    private val client: AiChatClient,
    private val msgs: List<ChatMessage>,
    private val model: String,
    private val maxTokens: Int,
) {
    /**
     * Example: a maxTokens of 2000 sends 700, while 400 sends 400.
     */
    suspend fun run(): AiResponse =
        client.chat(msgs, model, maxTokens = minOf(maxTokens, 700), onDebug = { })
}
