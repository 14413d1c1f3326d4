package app.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Cloud settings kept on the device: the cloud address, whether the cloud store is on (from the
 * last `/v1/config`), and the message of the last settled error, which screens show as a notice.
 */
object CloudGate {
    private const val PREFS = "appmint_cloud_gate"
    private const val KEY_BASE_URL = "cloud_base_url"
    private const val KEY_ENABLED = "store_enabled"
    private const val KEY_SETTLED = "settled_message"
    const val DEFAULT_BASE_URL = "https://cloud.appmint.example"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cloud address without a trailing slash. */
    fun cloudBaseUrl(ctx: Context): String =
        (prefs(ctx).getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL).trimEnd('/')

    fun setCloudBaseUrl(ctx: Context, url: String?) {
        prefs(ctx).edit().putString(KEY_BASE_URL, url).apply()
    }

    fun isCloudEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)

    /** Saves the store flag of the latest config; turning it on clears an old settled message. */
    fun storeEnabled(ctx: Context, enabled: Boolean) {
        val edit = prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled)
        if (enabled) edit.remove(KEY_SETTLED)
        edit.apply()
    }

    fun storeSettledMessage(ctx: Context, message: String) {
        prefs(ctx).edit().putString(KEY_SETTLED, message).apply()
    }

    /** The message of the last settled error, while the cloud is resting. */
    fun loadRestingMessage(ctx: Context): String? =
        prefs(ctx).getString(KEY_SETTLED, null)?.takeIf { it.isNotBlank() }

    /** The notice screens show on top: the resting message, if any. */
    fun currentNotice(ctx: Context): String? = loadRestingMessage(ctx)
}
