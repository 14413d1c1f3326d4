package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/**
 * Fetches ONE generation API response for the full message list; a missing model is
 * sent as an empty string.
 */
suspend fun runGenerationResult(
    client: AiChatClient,
    messages: List<ChatMessage>,
    model: String?,
    maxTokens: Int,
    onReasoningUi: (String) -> Unit,
    onTokenUi: (String) -> Unit,
): AiResponse = client.chat(messages, model ?: "", maxTokens, onReasoningUi, onTokenUi)
