package app.core

import android.content.Context
import org.json.JSONObject

/**
 * Remembers the confirmed root cause of an error, keyed by the error signature,
 * in private SharedPreferences. When a later error has the same signature, the
 * repair prompt can be primed with the known cause instead of re-diagnosing
 * from scratch.
 *
 * Bounded by last-seen time so the prefs file can't grow without limit.
 */
object FixMemory {
    private const val PREFS = "appmint_fix_memory"
    private const val MAX_ENTRIES = 200
    private const val MAX_WHY = 240

    /**
     * A root-cause hint for [rawError], or null when nothing is remembered (or the
     * error doesn't classify to a signature). Any failure returns null.
     */
    fun readFixHint(context: Context, rawError: String): String? {
        return try {
            val sig = ErrorClassifier.toErrorSignature(rawError)
            if (sig == "unknown") return null
            val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(sig, null) ?: return null
            val obj = JSONObject(json)
            val why = obj.optString("why", "")
            if (why.isBlank()) return null
            val count = obj.optInt("count", 1)
            val seen = if (count > 1) " ($count times)" else ""
            "A previous app hit this exact error$seen; the confirmed root cause was: $why. " +
                "Verify this against the code you see before assuming it — if it matches, " +
                "apply that fix directly instead of exploring."
        } catch (e: Exception) { null }
    }

    /**
     * Store [why] as the root cause for [rawError]'s signature. No-op when [why]
     * is blank or the error doesn't classify. Bumps a seen-count and refreshes
     * last-seen, then prunes the oldest entries beyond [MAX_ENTRIES]. Failures
     * while storing are ignored.
     */
    fun rememberFix(context: Context, rawError: String, why: String?) {
        if (why.isNullOrBlank()) return
        val sig = ErrorClassifier.toErrorSignature(rawError)
        if (sig == "unknown") return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(sig, null)?.let { JSONObject(it) }
            val entry = JSONObject().apply {
                put("why", why.take(MAX_WHY))
                put("count", (existing?.optInt("count") ?: 0) + 1)
                put("seen", System.currentTimeMillis())
            }
            val editor = prefs.edit().putString(sig, entry.toString())

            // Prune to MAX_ENTRIES, evicting the oldest by last-seen.
            val all = prefs.all
            if (all.size >= MAX_ENTRIES) {
                val oldest = all.entries
                    .mapNotNull { (k, v) ->
                        (v as? String)?.let { s ->
                            k to (runCatching { JSONObject(s).optLong("seen") }.getOrNull() ?: 0L)
                        }
                    }
                    .sortedBy { it.second }
                    .take(all.size - MAX_ENTRIES + 1)
                for ((k, _) in oldest) editor.remove(k)
            }
            editor.apply()
        } catch (e: Exception) {
            // Best-effort: a failed store is ignored.
        }
    }
}
