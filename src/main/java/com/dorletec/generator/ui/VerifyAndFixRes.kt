/*
 * Streams one verify-and-fix repair request to the chat client, passing scrubbed thinking tokens
 * to the console on the UI thread and ignoring content tokens.
 */
package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/** Streams the repair call for one verify-and-fix pass. */
private suspend fun AiAppCreationActivity.verifyAndFixRes(
    client: AiChatClient, fixMessages: List<ChatMessage>, model: String,
    maxTokens: Int, kind: String, console: AiAppCreationActivity.TerminalConsole
): AiResponse {
    // The output budget is derived from both maxTokens and the kind of pass.
    val safeMaxTokens = repairOutputBudget(maxTokens, kind)
    return client.streamChat(
        messages = fixMessages,
        model = model,
        maxTokens = safeMaxTokens,
        onThinkingToken = { token -> runOnUiThread { console.appendThinking(scrubForUser(token)) } },
        onContentToken = { }
    )
}
