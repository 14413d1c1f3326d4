package com.dorletec.generator.ui

/**
 * Render one [app.core.AgentLoop.Event] inside the chat panel. Runs
 * on the main thread by way of [collectAgentEvent], so it can mutate
 * UI state directly.
 *
 * With [scrubBrand] set, reply text and error messages pass through
 * the brand rewriter before they reach the on-screen transcript.
 */
fun applyAgentEvent(event: app.core.AgentLoop.Event, panel: app.core.ChatPanel, scrubBrand: Boolean, activity: AiAppCreationActivity) {
    when (event) {
        is app.core.AgentLoop.Event.Text -> {
            // Only text and errors are scrubbed; tool calls, results and notes are shown
            // unchanged.
            val clean = if (scrubBrand) app.core.BrandRewriter.instance.rewriteVendorNames(event.text) else event.text
            panel.addReply(clean)
        }
        is app.core.AgentLoop.Event.Started -> {
            panel.startTurn()
        }
        is app.core.AgentLoop.Event.Empty -> {}
        is app.core.AgentLoop.Event.Tokens2 -> {
            // Nothing to render.
        }
        is app.core.AgentLoop.Event.Credits -> {
            // Persist the remaining balance and refresh the credits label,
            // then show this run's spend and what's left.
            event.remaining?.let { left ->
                activity.storage.setCachedAiCredits(left.toInt())
                activity.updateCreditsLabel()
            }
            val left = event.remaining
            // Without a remaining balance the suffix is empty, so only the spend is shown.
            val leftSuffix = if (left != null) activity.getString(com.dorletec.generator.R.string.ai_credits_left, left.toInt()) else ""
            panel.addReply(activity.getString(com.dorletec.generator.R.string.ai_credits_spent, event.spentThisRun, leftSuffix))
        }
        is app.core.AgentLoop.Event.ToolCall -> {
            panel.addToolCall(event.name, event.description)
        }
        is app.core.AgentLoop.Event.ToolResult -> {
            panel.addToolResult(event.name, event.result)
        }
        is app.core.AgentLoop.Event.Done -> {
            panel.addNote(event.summary)
            // Done posts this scroll and the one after the when, so it scrolls twice.
            activity.chatScroll?.post { activity.chatScroll?.fullScroll(android.view.View.FOCUS_DOWN) }
        }
        is app.core.AgentLoop.Event.Exhausted -> {
            panel.addNote(event.reason)
        }
        is app.core.AgentLoop.Event.Error -> {
            val msg = if (scrubBrand) app.core.BrandRewriter.instance.rewriteVendorNames(event.message) else event.message
            panel.addMessage(msg)
            // With the APPMINT provider, an insufficient_credits error syncs the
            // cached balance; an empty balance also opens the buy-credits prompt.
            if (activity.provider == app.core.AiProvider.APPMINT &&
                event.message.contains("insufficient_credits", ignoreCase = true)) {
                val balance = app.core.CreditErrors.instance.parseBalance(event.message)
                // A balance that cannot be parsed is stored as zero, which also opens the buy
                // prompt below.
                activity.storage.setCachedAiCredits(balance ?: 0)
                activity.updateCreditsLabel()
                if ((balance ?: 0) <= 0) activity.promptBuyCredits()
            }
        }
    }
    // Posting delays the scroll until after this call returns; a null chatScroll skips it.
    activity.chatScroll?.post { activity.chatScroll?.fullScroll(android.view.View.FOCUS_DOWN) }
}
