package com.dorletec.generator.ui

import android.content.Context
import android.content.SharedPreferences
import app.core.PushSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved push designs, stored as a JSON array in SharedPreferences, newest first.
 */
object PushSavedDesigns {
    /** Oldest designs are dropped past this cap. */
    const val MAX = 30

    data class Saved(
        val name: String,
        val spec: PushSpec,
        val savedAt: Long,
        /** Local image of this design, "" when it has none. */
        val localImage: String = ""
    )

    private const val PREFS = "appmint_push_saved_designs"
    private const val KEY = "items"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Saves [spec] under [name], overwriting a design of the same name; newest first. */
    fun save(ctx: Context, name: String, spec: PushSpec, localImage: String = "") {
        val entry = Saved(name, spec.copy(id = "saved"), System.currentTimeMillis(), localImage)
        val items = JSONArray().put(entry.toJson())
        // The new entry plus at most MAX - 1 others keeps the total at 30. Saving a new name when
        // 30 are stored drops the oldest.
        list(ctx).filter { it.name != name }.take(MAX - 1).forEach { items.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY, items.toString()).apply()
    }

    /** All saved designs, newest first. */
    fun list(ctx: Context): List<Saved> {
        // Unreadable stored JSON reads as an empty list, so the next save or delete replaces it.
        val arr = try {
            JSONArray(prefs(ctx).getString(KEY, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        val out = mutableListOf<Saved>()
        for (i in 0 until arr.length()) {
            // Entries without a data object, or whose spec does not parse, are skipped. Every
            // rewrite goes through list(), so they are lost on the next save or delete.
            val o = arr.optJSONObject(i) ?: continue
            val data = o.optJSONObject("data") ?: continue
            val params = data.keys().asSequence().associateWith { data.optString(it) }
            val spec = PushSpec.parse(params) ?: continue
            out += Saved(o.optString("name"), spec, o.optLong("savedAt"), o.optString("localImage"))
        }
        return out
    }

    fun delete(ctx: Context, name: String) {
        val items = JSONArray()
        list(ctx).filter { it.name != name }.forEach { items.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY, items.toString()).apply()
    }

    private fun Saved.toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("savedAt", savedAt)
        .put("data", JSONObject(spec.toAmpParams()))
        .also { if (localImage.isNotEmpty()) it.put("localImage", localImage) }
}
