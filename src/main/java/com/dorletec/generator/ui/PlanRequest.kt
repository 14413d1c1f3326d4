/*
 * Sends the plan messages in one non-streaming chat call, ignores debug output and returns the
 * response as is.
 */
package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.ChatMessage
import app.core.AiResponse

// Plan request with the output capped at 700 tokens.
internal class PlanRequest(
    private val client: AiChatClient,
    private val planMessages: MutableList<ChatMessage>,
    private val model: String,
    private val maxTokens: Int,
) {
    /**
     * minOf keeps smaller budgets, so 500 stays 500 and 4000 becomes 700.
     */
    suspend fun run(): AiResponse =
        client.chat(planMessages, model, maxTokens = minOf(maxTokens, 700), onDebug = { })
}
