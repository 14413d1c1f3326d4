/*
 * Makes one streaming chat call whose token budget comes from the activity's repairOutputBudget,
 * and passes every streamed fragment through scrubForUser before display.
 */
package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.ChatMessage
import app.core.AiResponse

// Asks the model for a backend fix, streaming its thinking into the terminal console.
internal class BackendFixRequest(
    private val client: AiChatClient,
    private val messages: List<ChatMessage>,
    private val model: String,
    private val activity: AiAppCreationActivity,
    private val maxTokens: Int,
    private val console: AiAppCreationActivity.TerminalConsole,
) {
    /**
     * Console appends are posted through runOnUiThread so view updates happen on the main thread,
     * and debug callbacks are ignored.
     */
    suspend fun run(): AiResponse =
        client.streamChat(
            messages, model,
            maxTokens = activity.repairOutputBudget(maxTokens),
            onDelta = { delta -> activity.runOnUiThread { console.appendThinking(activity.scrubForUser(delta)) } },
            onDebug = { },
        )
}
