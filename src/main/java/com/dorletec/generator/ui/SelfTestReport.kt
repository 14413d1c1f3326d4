/*
 * Picks one of two panel messages from the ok flag, and formats the success message with the
 * number of tool calls the round made.
 */
package com.dorletec.generator.ui

import app.core.AiAgentClient
import app.core.ChatPanel
import app.core.ResourceIds

// Reports the agent self-test result on the panel.
internal class SelfTestReport(
    private val ok: Boolean,
    private val panel: ChatPanel,
    private val activity: AiAppCreationActivity,
    private val round: AiAgentClient.RoundResult,
) {
    fun run() {
        // A failure ignores the round.
        if (ok) panel.showSuccess(activity.getString(ResourceIds.self_test_pass,
            round.toolCalls.size))
        else panel.showFailure(activity.getString(ResourceIds.self_test_failed))
    }
}
