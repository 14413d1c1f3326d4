package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/** Streams the regeneration of a single file; thinking tokens go to the console. */
private suspend fun AiAppCreationActivity.surgicalRegenSingleFileRes(
    client: AiChatClient, msgs: List<ChatMessage>, model: String,
    maxTokens: Int, console: AiAppCreationActivity.TerminalConsole
): AiResponse {
    // Content tokens are ignored while streaming; only thinking tokens reach the console, scrubbed
    // and posted on the UI thread.
    return client.streamChat(
        messages = msgs,
        model = model,
        maxTokens = repairOutputBudget(maxTokens),
        onThinkingToken = { token -> runOnUiThread { console.appendThinking(scrubForUser(token)) } },
        onContentToken = { }
    )
}
