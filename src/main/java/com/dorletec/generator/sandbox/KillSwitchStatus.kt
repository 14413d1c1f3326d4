/*
 * Turns the kill-switch state into one activity log line: run() reads the flag and the last sync
 * time on the calling thread, and the UI-thread step adds an optional reason and a sync-time
 * suffix.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import app.core.SandboxKillSwitch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the kill-switch flag and its last sync time, then logs them
 * on the UI thread.
 */
class KillSwitchStatus(
    private val context: Context?,
    private val activity: SandboxPocActivity,
) {
    fun run() {
        val killed = SandboxKillSwitch.isKilled(context!!)
        val syncedAt = SandboxKillSwitch.lastSyncMillis(context)
        activity.runOnUiThread { showKillStatus(activity, killed, context, syncedAt) }
    }

    private companion object {
        /**
         * Only a killed switch gets a reason, and that reason is read here on the UI thread, not
         * in run().
         */
        fun killInfoString(killed: Boolean, context: Context): String =
            if (killed) " (reason: ${SandboxKillSwitch.killReason(context)})" else ""

        /**
         * Zero means never synced; any other value prints as US-locale HH:mm:ss in the device's
         * default time zone.
         */
        fun syncedString(killed: Boolean, syncedAt: Long): String =
            if (syncedAt == 0L) " [never synced]"
            else " [synced ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(syncedAt))}]"

        fun showKillStatus(
            activity: SandboxPocActivity, killed: Boolean, context: Context, syncedAt: Long
        ) {
            val reason = killInfoString(killed, context)
            val synced = syncedString(killed, syncedAt)
            activity.log("SandboxKillSwitch.isKilled   = $killed$reason$synced")
        }
    }
}
