package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/** Re-streams a truncated file with the repair output budget, showing the thinking text in the console. */
class TruncatedFileContinuation(
    private val client: AiChatClient,
    private val msgs: List<ChatMessage>,
    private val model: String,
    private val activity: AiAppCreationActivity,
    private val maxTokens: Int,
    private val console: AiAppCreationActivity.TerminalConsole,
) {

    /**
     * Output is limited by repairOutputBudget(maxTokens), not maxTokens itself. Each token is
     * scrubbed and posted to the UI thread; the second callback ignores its events.
     */
    suspend fun run(): AiResponse =
        client.streamCompletion(
            msgs,
            model,
            activity.repairOutputBudget(maxTokens),
            { token ->
                activity.runOnUiThread { console.appendThinking(activity.scrubForUser(token)) }
            },
            { },
        )
}
