package com.dorletec.generator.ui

/** Posts a note with the current balance and the desired credits to the chat panel. */
suspend fun maxCreditsNotice(
    panel: app.core.ChatPanel,
    activity: AiAppCreationActivity,
    balance: Int,
    desired: Int,
) {
    // The balance and desired values fill the format arguments in that order.
    panel.addNote(activity.getString(com.dorletec.generator.R.string.ai_app_needs_more_credits_for_max, balance, desired))
}
