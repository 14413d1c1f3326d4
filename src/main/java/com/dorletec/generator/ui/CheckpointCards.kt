package com.dorletec.generator.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import app.core.ScreenPlanParser
import com.dorletec.generator.R
import java.util.LinkedHashMap

/**
 * Checkpoint cards in the studio's chat: the point where a run waits for the user. The plan card
 * shows the planned screens and asks to build them, to send per-screen notes, or to change the
 * plan in words (the host then takes the next prompt as the revision).
 */
object CheckpointCards {

    interface Host {
        val chatContainer: LinearLayout
        val chatScroll: ScrollView
        fun onPlanReviseRequested()
    }

    /** Adds the plan card to the chat; both actions retire the card's buttons. */
    fun showPlan(
        host: Host,
        screens: List<ScreenPlanParser.Screen>,
        palette: ScreenPlanParser.Palette?,
        onBuild: () -> Unit,
        onRevise: (LinkedHashMap<String, String>) -> Unit,
    ): View {
        val ctx = host.chatContainer.context
        val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        fun retire() { actions.visibility = View.GONE }
        card.addView(ScreensPlanView(ctx, screens, palette?.takeUnless { it.isEmpty }) { notes -> retire(); onRevise(notes) })
        actions.addView(Button(ctx).apply {
            text = ctx.getString(R.string.plan_build)
            setOnClickListener { retire(); onBuild() }
        })
        actions.addView(Button(ctx).apply {
            text = ctx.getString(R.string.plan_change)
            setOnClickListener { retire(); host.onPlanReviseRequested() }
        })
        card.addView(actions)
        host.chatContainer.addView(card)
        host.chatScroll.post { host.chatScroll.fullScroll(View.FOCUS_DOWN) }
        return card
    }
}
