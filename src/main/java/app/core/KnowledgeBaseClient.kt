package app.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The AI studio's knowledge base: short notes (asset `knowledge/entries.json`, a list of
 * `{title, text, topics[], modes[]}`) picked by word overlap with the user's question and added to
 * the model's context. Only notes whose topics are general or among the allowed topics are
 * picked. The tree carries no notes, so every lookup answers "" and the model answers alone.
 */
object KnowledgeBaseClient {

    private const val ASSET = "knowledge/entries.json"
    private const val MAX_NOTES = 3

    /** Topic tags the ask mode may draw from besides the general notes. */
    @get:JvmName("allowedTopicSet")
    val allowedTopics: Set<String> = setOf("builder", "publishing", "monetization", "hosting")

    fun getAllowedTopics(): Set<String> = allowedTopics

    private class Note(val title: String, val text: String, val topics: Set<String>, val modes: Set<String>)

    @Volatile private var notes: List<Note>? = null

    private fun load(ctx: Context): List<Note> = notes ?: run {
        val list = try {
            val arr = JSONArray(ctx.applicationContext.assets.open(ASSET).bufferedReader().use { it.readText() })
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                fun set(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                Note(o.optString("title"), o.optString("text"), set("topics"), set("modes"))
            }
        } catch (e: Exception) {
            emptyList()
        }
        list.also { notes = it }
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }.toSet()

    /** The notes that answer [text] in [mode], as one context block, or "" when none fit. */
    fun askKnowledgeBase(ctx: Context, text: String, mode: String, allowedTopics: Set<String>): String {
        val q = words(text)
        if (q.isEmpty()) return ""
        val picked = load(ctx)
            .filter { it.modes.isEmpty() || mode in it.modes }
            .filter { it.topics.isEmpty() || "general" in it.topics || it.topics.any { t -> t in allowedTopics } }
            .map { it to (words(it.title + " " + it.text) intersect q).size }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_NOTES)
        if (picked.isEmpty()) return ""
        return picked.joinToString("\n\n", prefix = "Knowledge base:\n") { (n, _) -> "## ${n.title}\n${n.text}" }
    }

    /**
     * The [k] notes that best match [errorText] for [role] (a mode such as "fix"), as one block cut
     * to [maxChars], or "" when none fit. The repair loop adds it to its first prompt.
     */
    fun selectKnowledge(ctx: Context, errorText: String, role: String, k: Int, maxChars: Int): String {
        val q = words(errorText)
        if (q.isEmpty()) return ""
        val picked = load(ctx)
            .filter { it.modes.isEmpty() || role in it.modes }
            .map { it to (words(it.title + " " + it.text) intersect q).size }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(k)
        if (picked.isEmpty()) return ""
        return picked.joinToString("\n\n", prefix = "\n\nKnowledge base:\n") { (n, _) -> "## ${n.title}\n${n.text}" }.take(maxChars)
    }

    /**
     * Records that a lookup of [kind] found no note for [errorText] at [stage], so the missing note
     * can be written: the last 50 misses, newest last, in private prefs.
     */
    fun recordMiss(ctx: Context, kind: String, errorText: String, stage: Int) {
        val prefs = ctx.getSharedPreferences("appmint_kb_misses", Context.MODE_PRIVATE)
        val list = runCatching { JSONArray(prefs.getString("misses", "[]")) }.getOrDefault(JSONArray())
        list.put(org.json.JSONObject().put("kind", kind).put("error", errorText.take(300)).put("stage", stage).put("at", System.currentTimeMillis()))
        val kept = JSONArray()
        for (i in maxOf(0, list.length() - 50) until list.length()) kept.put(list.get(i))
        prefs.edit().putString("misses", kept.toString()).apply()
    }

    /** Same lookup off the main thread. */
    suspend fun answerQuestion(context: Context, question: String, mode: String, extraTopicTags: Set<String>): String =
        withContext(Dispatchers.IO) { askKnowledgeBase(context, question, mode, extraTopicTags) }
}
