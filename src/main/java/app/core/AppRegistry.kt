package app.core

import android.content.Context

/** The Remote Update slot: one installed app at a time receives site updates. */
object AppRegistry {
    private const val PREFS = "app_registry"
    private const val KEY_SLOT = "remote_update_slot"

    /** True when [pkg] holds the slot or takes the free slot; false when another app holds it. */
    fun tryClaimSlot(ctx: Context, pkg: String): Boolean {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val holder = prefs.getString(KEY_SLOT, null)
        if (holder != null && holder != pkg) return false
        if (holder == null) prefs.edit().putString(KEY_SLOT, pkg).apply()
        return true
    }
}
