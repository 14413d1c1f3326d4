package app.core

import android.content.Context

/**
 * The server's kill switch for the on-device sandbox, as last synced into the sandbox flags:
 * whether it is on, why, and when it was synced (0 = never).
 */
object SandboxKillSwitch {
    private fun prefs(context: Context) = context.getSharedPreferences("appmint_sandbox_flags", Context.MODE_PRIVATE)

    fun isKilled(context: Context): Boolean = prefs(context).getBoolean("kill_switch", false)

    fun killReason(context: Context): String = prefs(context).getString("kill_reason", null).orEmpty()

    fun lastSyncMillis(context: Context): Long = prefs(context).getLong("kill_synced_at", 0L)
}
