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

    /** Forgets what is cached for [pkg] (its remembered manifest version), so the next look reads the server. */
    fun invalidate(ctx: Context, pkg: String) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("manifest_version_$pkg").apply()
    }

    /** Drops [pkg] from the registry: its cached state, and the Remote Update slot if it holds it. */
    fun remove(ctx: Context, pkg: String) {
        invalidate(ctx, pkg)
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_SLOT, null) == pkg) prefs.edit().remove(KEY_SLOT).apply()
    }
}
