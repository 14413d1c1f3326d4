package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/** Repair request for the files that were missing from the response. */
internal suspend fun AiAppCreationActivity.recoverMissingFilesResponse(
    client: AiChatClient, msgs: List<ChatMessage>, model: String, maxTokens: Int,
    console: AiAppCreationActivity.TerminalConsole,
): AiResponse = client.streamChat(
    messages = msgs,
    model = model,
    maxTokens = repairOutputBudget(maxTokens),
    // Shows the model's reasoning text in the console on the UI thread.
    onThinkingDelta = { msg -> runOnUiThread { console.appendThinking(scrubForUser(msg)) } },
    // Streamed file output is ignored here.
    onFilesDelta = { /* dropped */ },
)
