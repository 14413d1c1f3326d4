package com.dorletec.generator.ui

/**
 * Hops to the main dispatcher and renders [event] in the chat panel there.
 */
suspend fun collectAgentEvent(event: app.core.AgentLoop.Event, panel: app.core.ChatPanel, scrubBrand: Boolean, activity: AiAppCreationActivity) {
    // applyAgentEvent touches views, so it must run on the main dispatcher.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        applyAgentEvent(event, panel, scrubBrand, activity)
    }
}
