package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.ChatMessage
import app.core.AiResponse

// Retry of the plan request with the output capped at 700 tokens.
internal class PlanRetryRequest(
    private val client: AiChatClient,
    private val planMessages: MutableList<ChatMessage>,
    private val model: String,
    private val maxTokens: Int,
) {
    /**
     * This uses the same 700 cap as PlanRequest, so a retry never gets a larger output budget.
     */
    suspend fun run(): AiResponse =
        client.chat(planMessages, model, maxTokens = minOf(maxTokens, 700), onDebug = { })
}
