/*
 * Sets the kill chip's label and colour from one flag read, and only the Boolean result passes
 * from the calling thread to the UI callback.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import app.core.SandboxKillSwitch

/**
 * Reads the kill-switch flag, then updates the activity's kill chip
 * on the UI thread.
 */
class KillChipRefresh(
    private val context: Context?,
    private val activity: SandboxPocActivity,
) {
    fun run() {
        // A null context throws here, before any UI update is posted.
        val killed = SandboxKillSwitch.isKilled(context!!)
        activity.runOnUiThread { updateKillChip(activity, killed) }
    }

    private companion object {
        fun updateKillChip(activity: SandboxPocActivity, killed: Boolean) {
            activity.chipKill.text = if (killed) "kill \u00b7 ACTIVE" else "kill \u00b7 open"
            activity.chipKill.setTextColor(if (killed) 0xFFFF8B7A.toInt() else 0xFF87A395.toInt())
        }
    }
}
