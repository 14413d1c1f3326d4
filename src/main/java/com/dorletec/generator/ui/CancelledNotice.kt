package com.dorletec.generator.ui

/** Posts the "Cancelled." message to the chat panel. */
suspend fun cancelledNotice(panel: app.core.ChatPanel) {
    // Fixed English text that does not come from string resources.
    panel.addMessage("Cancelled.")
}
