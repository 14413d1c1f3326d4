package com.dorletec.generator.ui.templates

import android.content.Context
import com.dorletec.generator.data.LocalStorageManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Batches template view/play/use events in SharedPreferences and POSTs them to the event
 * endpoint on a background thread once ≥ [SEND_AT] events are queued. Failed sends keep
 * the queue for the next flush.
 */
object TemplateEvents {
    const val URL = "https://admin.appbuilder.example/templates/event"
    const val SOURCE = "app"
    private const val TAG = "TemplateEvents"
    private const val PREFS = "templates_events"
    private const val K_QUEUE = "queue"
    /** Maximum number of events sent in one request. */
    const val MAX_BATCH = 20
    private const val SEND_AT = 5
    private const val MAX_QUEUE = 200
    val EVENTS = setOf("view", "play", "use")
    /**
     * One thread runs queue updates and sends in order; daemon so pending work never keeps the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "template-events").apply { isDaemon = true } }
    private val lock = Any()
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Queue entries `[[id, event], …]`, tolerant of corruption (returns what parses). */
    private fun read(ctx: Context): MutableList<Pair<String, String>> = try {
        JsonParser.parseString(prefs(ctx).getString(K_QUEUE, "[]")).asJsonArray.mapNotNull { e ->
            val du = e.asJsonArray
            if (du.size() == 2) du.get(0).asString to du.get(1).asString else null
        }.toMutableList()
    } catch (_: Exception) { mutableListOf() }

    private fun write(ctx: Context, q: List<Pair<String, String>>) {
        prefs(ctx).edit().putString(
            K_QUEUE,
            JsonArray().apply { for ((id, ev) in q) add(JsonArray().also { it.add(id); it.add(ev) }) }.toString(),
        ).apply()
    }

    /** Record one event (no-op for an unknown event name or template id). Fire-and-forget. */
    fun record(ctx: Context, id: String, event: String) {
        if (event !in EVENTS || !TemplateCatalog.isValidId(id)) return
        val app = ctx.applicationContext
        // execute can throw once the executor rejects work; swallowing it keeps recording from
        // ever throwing to the caller.
        try {
            worker.execute {
                try {
                    val size = synchronized(lock) {
                        val q = read(app)
                        q.add(id to event)
                        // Over MAX_QUEUE (200) the oldest events are dropped first.
                        while (q.size > MAX_QUEUE) q.removeAt(0)
                        write(app, q)
                        q.size
                    }
                    // Every record at size 5 or more retries the send, so a failed send is retried
                    // on the next event.
                    if (size >= SEND_AT) sendNow(app)
                } catch (t: Throwable) { t.message }
            }
        } catch (_: Throwable) {}
    }

    /** Send whatever is queued now. Fire-and-forget. */
    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        try {
            worker.execute { try { sendNow(app) } catch (t: Throwable) { t.message } }
        } catch (_: Throwable) {}
    }

    /**
     * Hashes the raw install id into the `install` value sent with events.
     */
    fun installHash(rawInstallId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("templates:$rawInstallId".toByteArray())
        // 16 of the 32 digest bytes become 32 lowercase hex characters; the fixed prefix makes the
        // result differ from a plain SHA-256 of the id.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /** JSON body for [events]. Pure. */
    fun body(events: List<Pair<String, String>>, install: String): String {
        val eventsArray = JsonArray()
        for ((id, event) in events.take(MAX_BATCH)) {
            eventsArray.add(JsonObject().also { it.addProperty("id", id); it.addProperty("source", SOURCE); it.addProperty("event", event) })
        }
        return JsonObject().also {
            it.add("events", eventsArray)
            it.addProperty("install", install)
        }.toString()
    }

    private fun sendNow(ctx: Context) {
        // When disabled the queue is left untouched, not cleared.
        if (!TemplateSync.eventsEnabled(ctx)) return // events disabled
        val install = installHash(LocalStorageManager(ctx).getAppMintUserId())
        while (true) {
            // The batch is read without removing it, so a send that fails or dies midway resends
            // these events rather than losing them.
            val batch = synchronized(lock) { read(ctx).take(MAX_BATCH) }
            if (batch.isEmpty()) return
            val body = body(batch, install)
            val conn = (java.net.URL(TemplateSync.eventsUrl(ctx)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("content-type", "application/json")
            }
            val code = try {
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode
            } finally { conn.disconnect() }
            // Any other 2xx–4xx status drops the batch, so a request the server rejects is not
            // resent forever.
            val retryable = code == 429 || code >= 500
            if (code >= 200 && !retryable) {
                // Only the sent count comes off the head, capped at the current size; the loop
                // then sends the next batch.
                synchronized(lock) { val q = read(ctx); repeat(minOf(batch.size, q.size)) { q.removeAt(0) }; write(ctx, q) }
            } else return // retryable or invalid response: keep the queue
        }
    }
}
