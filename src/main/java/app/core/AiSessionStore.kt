package app.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.dorletec.generator.ai.AiSession
import com.dorletec.generator.ai.ChatTurn
import com.dorletec.generator.cloud.CloudChatSync
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Persists [AiSession]s as one JSON array in a dedicated SharedPreferences file.
 *
 * Every mutation replaces the in-memory list and rewrites the single pref key on a background
 * executor.
 */
class AiSessionStore(context: Context) {

    /**
     * In-memory source of truth, populated lazily on first access. Every read after the first hits
     * this list; every write re-assigns it before the prefs write is queued. The list is replaced
     * atomically (volatile field).
     */
    @Volatile private var cachedSessions: List<AiSession>? = null

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Gson()

    /**
     * The warmup thread reads prefs and json, so both must stay declared above this block; the
     * executor is declared later and the warmup must not use it.
     */
    init {
        // Eagerly decode the session list off the caller's thread so the first read is a cache hit.
        Thread({
            try {
                sessions
            } catch (_: Exception) {
                // non-fatal — the sessions getter will retry on demand
            }
        }, "AiSessionWarmup").start()
    }

    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "ai-session-persist") }

    val allSessions: List<AiSession> get() = sessions
    fun getSessions(): List<AiSession> = sessions

    @get:JvmName("loadedSessions")
    val sessions: List<AiSession>
        get() {
            // Double-checked load: the volatile read skips the lock once loaded, and the locked
            // re-check stops two threads from decoding the prefs twice.
            cachedSessions?.let { return it }        // fast path — no lock needed
            return synchronized(this) {
                cachedSessions ?: loadSessions().also { cachedSessions = it }
            }
        }

    private fun loadSessions(): List<AiSession> {
        val raw = prefs.getString(KEY_SESSIONS, null) ?: return emptyList()
        return try {
            // Gson can return null for a JSON null literal, which is treated as an empty store.
            val list = json.fromJson<List<AiSession>>(raw, object : TypeToken<List<AiSession>>() {}.type) ?: emptyList()
            val good = list.filter { !it.id.isNullOrBlank() }
            val dropped = list.size - good.size
            // The tree walk runs only when some element lacked an id, so a clean store is decoded
            // once.
            val recovered = if (dropped > 0) recoverSessions(raw, good) else emptyList()
            (good + recovered).distinctBy { it.id }
                .sortedWith(compareByDescending<AiSession> { it.isPinned }.thenByDescending { it.updatedAt })
        } catch (e: Exception) {
            // The typed pass failed on the whole array: fall back to manual recovery.
            try {
                // Reached when the typed decode throws on the whole array. Recovery then starts
                // with no ids already taken.
                recoverSessions(raw, emptyList())
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Per-element best-effort decode of the session store. Walks the raw JSON tree so every element
     * whose id can still be extracted survives, even when the typed pass dropped it or failed on the
     * whole array. Sessions whose id is already in [alreadyGood] are skipped.
     */
    private fun recoverSessions(raw: String, alreadyGood: List<AiSession>): List<AiSession> {
        val out = ArrayList<AiSession>()
        val seen = HashSet(alreadyGood.map { it.id })
        val collection = try { com.google.gson.JsonParser.parseString(raw) } catch (_: Exception) { return out }
        if (!collection.isJsonArray) return out
        for (elem in collection.asJsonArray) {
            if (!elem.isJsonObject) continue
            val o = try { elem.asJsonObject } catch (_: Exception) { continue }

            // Id is mandatory — without it the chat is unaddressable. Read the known key forms,
            // else take the first string value that looks like a UUID.
            val id = o.readString("id", "a")?.takeIf { it.isNotBlank() } ?: o.entrySet()
                .firstOrNull { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isString &&
                    it.value.asString.matches(Regex("^[0-9a-fA-F-]{30,40}$")) }
                ?.value?.asString
            if (id.isNullOrBlank() || id in seen) continue

            // files: map of relative path → content. A missing files map still keeps the session
            // so the metadata isn't lost.
            val filesEl = (o.get("files") ?: o.get("g"))?.takeIf { it.isJsonObject } ?: o.entrySet().firstOrNull {
                // The fallback takes the first non-empty object whose values are all strings,
                // which matches the shape of a path-to-content map.
                it.value.isJsonObject && it.value.asJsonObject.entrySet().isNotEmpty() &&
                    it.value.asJsonObject.entrySet().all {
                        e -> e.value.isJsonPrimitive && e.value.asJsonPrimitive.isString
                    }
            }?.value
            val files = filesEl?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                ?.associate { it.key to it.value.asString }

            // A chat that fails to decode becomes null, so the rest of the session is still
            // recovered.
            val chat = runCatching {
                (o.get("chat") ?: o.get("l")).takeIf { it != null && it.isJsonArray }
                    ?.let { json.fromJson<List<ChatTurn>>(it, object : TypeToken<List<ChatTurn>>() {}.type) }
            }.getOrNull()

            // Missing timestamps default to now, so recovered sessions sort above older ones with
            // the same pin state.
            val now = System.currentTimeMillis()
            out += AiSession(
                id = id,
                name = o.readString("name", "b") ?: "Recovered project",
                provider = o.readString("provider", "c") ?: "APPMINT",
                model = o.readString("model", "d"),
                genMode = o.readString("genMode") ?: o.readString("m"),
                startMode = o.readString("startMode") ?: o.readString("e") ?: "prompt",
                isFramework = o.readBoolean("isFramework") ?: o.readBoolean("f") ?: false,
                files = files,
                createdAt = o.readLong("createdAt", "h") ?: now,
                updatedAt = o.readLong("updatedAt", "i") ?: now,
                tokensUsed = (o.readLong("tokens", "j") ?: 0L).toInt(),
                isPinned = o.readBoolean("pinned") ?: o.readBoolean("k") ?: false,
                chat = chat,
                packageName = o.readString("packageName") ?: o.readString("n"),
                spec = o.readString("spec"),
                designTarget = o.readString("designTarget"),
                githubRepo = o.readString("githubRepo"),
                backend = o.readString("backend"),
            )
        }
        return out
    }

    /** The session whose id is [sessionId], or null if this device doesn't have it. */
    fun findSession(sessionId: String): AiSession? = sessions.firstOrNull { it.id == sessionId }

    private fun saveSessions(sessions: List<AiSession>) {
        val sorted = sessions.sortedWith(
            compareByDescending<AiSession> { it.isPinned }.thenByDescending { it.updatedAt },
        )
        cachedSessions = sorted
        // The list is copied before queueing, so later changes to the caller's list cannot alter
        // what gets written.
        val snapshot = ArrayList(sessions)
        executor.execute {
            try {
                // The single-thread executor writes in submission order, so the newest snapshot is
                // written last. commit() blocks only this worker thread.
                prefs.edit().putString(KEY_SESSIONS, json.toJson(snapshot)).commit()
            } catch (t: Throwable) {
                // persisting is best effort; the in-memory list keeps the change
            }
        }
    }

    /** Replace the session that has the same id, or add it. Newest first. */
    private fun upsert(session: AiSession) {
        val list = sessions.toMutableList()
        val idx = list.indexOfFirst { it.id == session.id }
        // A new session is appended here, and saveSessions then sorts it into place by pin state
        // and updatedAt.
        if (idx >= 0) list[idx] = session else list.add(session)
        saveSessions(list)
    }

    fun getActiveId(): String? = prefs.getString(KEY_ACTIVE_ID, null)

    fun setActiveId(id: String?) {
        prefs.edit().apply {
            // A null id clears the key, so getActiveId then returns null.
            if (id == null) remove(KEY_ACTIVE_ID) else putString(KEY_ACTIVE_ID, id)
        }.apply()
    }

    /** Per-session write. Upserts by id and persists on the background executor. */
    @Synchronized
    fun saveSession(session: AiSession): String {
        // This runs under the instance lock, the same lock the sessions getter uses, so the
        // read-modify-write cannot interleave with other mutators.
        upsert(session)
        // Schedule a cloud sync of the chat store.
        CloudChatSync.scheduleSync(appContext)
        return session.id
    }

    /** Replace the session with the same id, or add it. */
    @Synchronized
    fun updateSession(session: AiSession) = upsert(session)

    /** Drop this device's copy only — does NOT touch the cloud list or queue a pending delete. */
    @Synchronized
    fun removeLocal(id: String) {
        saveSessions(sessions.filterNot { it.id == id })
    }

    /** Delete [id] locally and queue its cloud delete. */
    @Synchronized
    fun deleteSession(id: String) {
        saveSessions(sessions.filterNot { it.id == id })
        // Queue the cloud delete too.
        CloudChatSync.markPendingDelete(appContext, listOf(id))
    }

    @Synchronized
    fun deleteSessions(ids: Collection<String>) {
        // With no ids there is nothing to save and no cloud delete is queued.
        if (ids.isEmpty()) return
        // A hash set gives constant-time membership checks during the filter.
        val set = ids.toHashSet()
        saveSessions(sessions.filterNot { it.id in set })
        CloudChatSync.markPendingDelete(appContext, set)
    }

    companion object {
        private const val PREFS_NAME = "ai_sessions"
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_ACTIVE_ID = "active_id"

        @Volatile private var instance: AiSessionStore? = null
        fun getInstance(): AiSessionStore? = instance
        fun getInstance(context: Context): AiSessionStore = getOrCreate(context)
        fun of(context: Context): AiSessionStore = getOrCreate(context)
        fun forContext(context: Context): AiSessionStore = getOrCreate(context)
        fun setInstance(s: AiSessionStore) { instance = s }
        fun getOrCreate(context: Context): AiSessionStore {
            // Double-checked creation, so concurrent callers share one store and one warmup
            // thread.
            return instance ?: synchronized(this) {
                instance ?: AiSessionStore(context).also { setInstance(it) }
            }
        }

        /** Generate a stable id for a new session. */
        fun generateId(): String = UUID.randomUUID().toString()

        /** Tolerant reader helpers for [recoverSessions]: each field is read across its known key
         *  forms (readable name or single-letter alias); the first key holding a JSON primitive wins. */
        private fun JsonObject.readString(vararg keys: String): String? {
            for (k in keys) {
                // JsonNull is not a primitive, so an explicit null moves on to the next key.
                val v = get(k)?.takeIf { it.isJsonPrimitive }?.asString
                if (v != null) return v
            }
            return null
        }
        /** Null when no key holds a primitive, or when that primitive can't be read as a long. */
        private fun JsonObject.readLong(vararg keys: String): Long? {
            for (k in keys) {
                val v = get(k)?.takeIf { it.isJsonPrimitive } ?: continue
                // The first primitive decides the result; a non-numeric value returns null without
                // trying later keys.
                return try { v.asLong } catch (_: Exception) { null }
            }
            return null
        }
        /** Null when no key holds a primitive; false when that primitive can't be read as a boolean. */
        private fun JsonObject.readBoolean(vararg keys: String): Boolean? {
            for (k in keys) {
                val v = get(k)?.takeIf { it.isJsonPrimitive } ?: continue
                return try { v.asBoolean } catch (_: Exception) { false }
            }
            return null
        }
    }
}
