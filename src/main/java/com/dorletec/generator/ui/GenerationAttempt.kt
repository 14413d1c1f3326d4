package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/**
 * Runs ONE generation API attempt; a missing model is sent as an empty string.
 */
suspend fun runGenerationAttempt(
    client: AiChatClient,
    scoped: List<ChatMessage>,
    model: String?,
    maxTokens: Int,
    onReasoningUi: (String) -> Unit,
    onTokenUi: (String) -> Unit,
): AiResponse = client.chat(scoped, model ?: "", maxTokens, onReasoningUi, onTokenUi)
