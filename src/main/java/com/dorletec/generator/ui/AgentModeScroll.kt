package com.dorletec.generator.ui

import android.view.View

// Leaves the busy state and scrolls the chat to the bottom.
internal class AgentModeScroll(
    private val activity: AiAppCreationActivity,
) {
    suspend fun run(): Boolean? {
        activity.setBusy(false)
        // The post defers the scroll until after layout. The result is null without chatScroll.
        return activity.chatScroll?.post { activity.chatScroll?.fullScroll(View.FOCUS_DOWN) }
    }
}
