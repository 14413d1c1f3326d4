package com.dorletec.generator.ui

/** Adds the verify-errors notice to the chat. */
fun AiAppCreationActivity.showVerifyErrors() {
    val errors = lastVerifyErrors.take(1500)
    // The bubble shows the fixed verify-errors notice string followed by the errors.
    addChatBubble(getString(app.core.ResourceIds.verifyErrorsMessage) + "\n" + errors, false)
}
