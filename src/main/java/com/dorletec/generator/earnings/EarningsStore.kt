package com.dorletec.generator.earnings

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * SharedPreferences persistence for the earnings feature: the connected AdMob
 * account, the consent flag, the last-fetched AdMob snapshot and per-widget
 * configuration. Reads never touch the network.
 */
object EarningsStore {
    /**
     * Changing this file name orphans every stored account, snapshot and widget config.
     */
    private const val PREFS = "earnings_v1"

    /**
     * Gson preconfigured with a string adapter for `java.time.LocalDate` (`yyyy-MM-dd`),
     * shared by every snapshot and widget-config read and write.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            LocalDate::class.java,
            object : TypeAdapter<LocalDate?>() {
                override fun write(out: JsonWriter, value: LocalDate?) {
                    // A non-null date is written as its ISO yyyy-MM-dd text, the form
                    // LocalDate.parse reads back.
                    if (value == null) out.nullValue() else out.value(value.toString())
                }
                // A malformed date makes LocalDate.parse throw. For snapshot and widget reads,
                // read() turns that into null.
                override fun read(r: JsonReader): LocalDate? =
                    if (r.peek() == JsonToken.NULL) {
                        r.nextNull(); null
                    } else LocalDate.parse(r.nextString())
            },
        )
        .create()

    /**
     * Using the application context means every caller's context resolves to the same private
     * file.
     */
    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Reads and decodes a stored JSON value; null when missing or unreadable.
    private fun <T : Any> read(c: Context, key: String, type: Class<T>): T? {
        val raw = sp(c).getString(key, null) ?: return null
        // Corrupt or incompatible JSON reads as null, the same as absent. The stored text stays
        // until overwritten.
        return try { gson.fromJson(raw, type) } catch (_: Exception) { null }
    }

    fun adMob(c: Context): AdMobSnapshot? = read(c, "admob_snapshot", AdMobSnapshot::class.java)

    /**
     * Connecting clears the consent flag and any earlier error but keeps the last snapshot.
     */
    fun setAdMobConnected(c: Context, email: String) =
        sp(c).edit().putString("email_admob", email).putBoolean("admob", true)
            .remove("consent_admob")
            .remove("admob_error").apply()

    fun setAdMobError(c: Context, m: String?) {
        val e = sp(c).edit()
        // Passing null clears the stored error rather than storing it.
        if (m == null) e.remove("admob_error") else e.putString("admob_error", m)
        e.apply()
    }

    /**
     * The grant is not consulted, so one flag covers every grant.
     */
    fun needsConsent(c: Context, grant: EarningsAuth.Grant): Boolean =
        sp(c).getBoolean("consent_admob", false)

    fun setNeedsConsent(c: Context, grant: EarningsAuth.Grant, v: Boolean) {
        sp(c).edit().putBoolean("consent_admob", v).apply()
    }

    fun adMobError(c: Context): String? = sp(c).getString("admob_error", null)

    /** Stored publisher id (`pub-…`); null until one is saved. */
    fun publisherId(c: Context): String? = sp(c).getString("publisher", null)

    fun setPublisherId(c: Context, id: String) =
        sp(c).edit().putString("publisher", id).apply()

    /**
     * Persist a fresh AdMob snapshot and clear any stored error.
     * (Derived series — `sparklineAll` / `sparklineByApp` — ride inside it.)
     */
    fun saveAdMob(c: Context, s: AdMobSnapshot) {
        // A successful save also clears the error, so a later refresh hides an earlier failure.
        sp(c).edit().putString("admob_snapshot", gson.toJson(s)).remove("admob_error").apply()
    }

    /**
     * Only this boolean marks a connection. A stored email alone does not.
     */
    fun adMobConnected(c: Context): Boolean = sp(c).getBoolean("admob", false)

    /** Email of the connected AdMob account; the grant isn't consulted. */
    fun connectedEmail(c: Context, @Suppress("UNUSED_PARAMETER") grant: EarningsAuth.Grant): String? =
        sp(c).getString("email_admob", null)

    /** Drop the AdMob connection along with its snapshot, error and consent flag. */
    fun disconnectAdMob(c: Context) =
        sp(c).edit().remove("admob").remove("email_admob").remove("publisher")
            .remove("admob_snapshot").remove("admob_error").remove("consent_admob").apply()

    // ---- Widget configuration persistence ----
    private const val KEY_WIDGET_PREFIX = "widget_"

    data class WidgetConfig(
        val theme: String = WidgetTheme.AURORA.id,
        val appId: String? = null,
    )

    fun saveWidgetConfig(c: Context, widgetId: Int, cfg: WidgetConfig) {
        /**
         * There is one key per widget id, such as "widget_42". It is only removed by
         * deleteWidgetConfig.
         */
        sp(c).edit().putString("$KEY_WIDGET_PREFIX$widgetId", gson.toJson(cfg)).apply()
    }

    fun widgetConfig(c: Context, widgetId: Int): WidgetConfig? =
        read(c, "$KEY_WIDGET_PREFIX$widgetId", WidgetConfig::class.java)

    /** Removes a widget's stored configuration. */
    fun deleteWidgetConfig(c: Context, widgetId: Int) =
        sp(c).edit().remove("$KEY_WIDGET_PREFIX$widgetId").apply()

}
