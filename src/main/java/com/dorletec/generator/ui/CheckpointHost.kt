package com.dorletec.generator.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import app.core.ResourceIds

/** Host for the checkpoint cards in the chat; a plan revision request re-enables the prompt input. */
class CheckpointHost(private val activity: AiAppCreationActivity) : CheckpointCards.Host {

    /**
     * Both getters read through to the activity on every access instead of holding their own view
     * references.
     */
    override val chatContainer: LinearLayout get() = activity.chatContainer
    override val chatScroll: ScrollView get() = activity.chatScroll

    /**
     * Flags the activity as awaiting a plan revision, then re-enables, relabels and focuses the
     * prompt input. Each promptInput step is skipped when it is null.
     */
    override fun onPlanReviseRequested() {
        activity.awaitingPlanRevision = true
        activity.promptInput?.isEnabled = true
        activity.promptInput?.hint = activity.getString(ResourceIds.plan_revision_hint)
        // Focus comes before showSoftInput, because the keyboard only opens for a focused view.
        activity.promptInput?.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(activity.promptInput, InputMethodManager.SHOW_IMPLICIT)
        activity.addInfoBubble(activity.getString(ResourceIds.plan_revision_info))
    }
}
