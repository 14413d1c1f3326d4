package com.dorletec.generator.ui

/** Adds the credits notice to the chat and prompts the user to buy credits. */
fun AiAppCreationActivity.showBuyCreditsPrompt() {
    // The chat notice is added before the purchase prompt opens.
    addChatBubble(getString(app.core.ResourceIds.outOfCreditsMessage), false)
    promptBuyCredits()
}
