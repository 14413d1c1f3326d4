package com.dorletec.generator.ui

import android.content.Context
import app.core.DeviceIdentity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Support backend client for AI answers and the human team chat, built on
 * HttpURLConnection. The device is identified by the shared DeviceIdentity id.
 *
 * Every method is blocking (run it off the main thread) and throws
 * [SupportApiException] on failure. For HTTP errors the backend's `error` text,
 * when there is one, is in [SupportApiException.errorCode].
 */
object SupportApi {

    const val BASE_URL = "https://backend.example/api/support"

    data class Source(val title: String, val url: String)
    data class AiAnswer(
        val id: String,
        val answer: String,
        val answered: Boolean,
        val confidence: Double,
        val sources: List<Source>,
        val suggestTeam: Boolean,
        /** Credits left after this turn, null when the response carries no balance. */
        val diamondBalance: Int? = null,
        /** True when the backend reports that a credit was charged. */
        val diamondCharged: Boolean = false,
    )
    data class HistoryItem(val id: String, val question: String, val answer: String, val at: Long?, val helpful: Boolean?)
    data class TeamMessage(val id: String, val fromTeam: Boolean, val text: String, val at: Long?)
    data class TeamThread(val threadId: String?, val closed: Boolean, val messages: List<TeamMessage>, val unread: Int)

    /**
     * [status] is the HTTP status (0 = network error before any response, -1 =
     * unreadable response). [errorCode] is the backend's `error` field when it
     * sent one.
     */
    class SupportApiException(val status: Int, message: String, val errorCode: String? = null) : Exception(message) {
        /** Decided by [SupportChatGate] from [status] and [errorCode]. */
        val isNoDiamonds: Boolean get() = SupportChatGate.isNoDiamonds(status, errorCode)
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun request(ctx: Context, method: String, pathQuery: String, json: JSONObject?, extraHeaders: Map<String, String> = emptyMap()): JSONObject {
        // A malformed URL or a failing openConnection is reported as status 0, like a network
        // error.
        val conn = try {
            (URL(BASE_URL + pathQuery).openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw SupportApiException(0, e.message ?: "network error")
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-AppMint-Version", "303")
            // These are applied after Accept and the version header, so a caller can override
            // them. Content-Type is set later and wins when a body is sent.
            extraHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (json != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The stream is closed before responseCode is read, which ends the body. The bytes
                // are UTF-8 to match the declared charset.
                conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. Connect or read timeouts and I/O failures
            // surface here and are mapped to status 0 below.
            val status = conn.responseCode
            // For non-2xx codes getInputStream throws, so the body is read from errorStream. That
            // stream may be null, which leaves raw empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                // The error body may be empty or not JSON, and a blank `error` counts as absent.
                // Either way errorCode becomes null instead of the parse failure escaping.
                val msg = runCatching { JSONObject(raw).optString("error").takeIf { it.isNotBlank() } }.getOrNull()
                throw SupportApiException(status, "HTTP $status", msg)
            }
            // An empty 2xx body becomes an empty object, so callers fall back to their opt*
            // defaults. Only a non-empty body that fails to parse gives status -1.
            return try { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
            catch (e: Exception) { throw SupportApiException(-1, "unreadable response") }
        } catch (e: SupportApiException) {
            // Rethrown untouched so the generic catch below does not rewrap it as status 0 and
            // lose the HTTP status and errorCode.
            throw e
        } catch (e: Exception) {
            throw SupportApiException(0, e.message ?: "network error")
        } finally {
            // Runs on every path, including after a thrown SupportApiException.
            conn.disconnect()
        }
    }

    /**
     * AI answer for a question. Asks with diamond credits (`X-Diamonds: 1`) and
     * surfaces the balance in the result. The plan rides along as `X-Plan` via
     * [SupportChatGate.planHeader]. Callers can branch on
     * [SupportApiException.isNoDiamonds] when the request fails.
     */
    fun ask(
        ctx: Context,
        question: String,
        lang: String,
        screen: String?,
        adFree: Boolean = false,
    ): AiAnswer {
        val body = JSONObject().apply {
            put("deviceId", DeviceIdentity.getOrCreateDeviceId(ctx))
            put("question", question)
            put("lang", lang)
            if (!screen.isNullOrBlank()) put("screen", screen)
            put("source", "app")
        }
        val headers = buildMap {
            put("X-Diamonds", "1")
            // null = no plan header at all
            SupportChatGate.planHeader(adFree)?.let { put("X-Plan", it) }
        }
        val out = request(ctx, "POST", "/ai", body, headers)
        // The balance is kept only when `balance` is present in `diamonds`. A missing `diamonds`
        // object gives null balance and charged false.
        val dq = out.optJSONObject("diamonds")
        val sources = out.optJSONArray("sources")
        val sourceCount = sources?.length() ?: 0
        val srcList = buildList {
            for (i in 0 until sourceCount) {
                // A missing `sources` array gives zero iterations, and entries that are not
                // objects are skipped.
                val s = sources?.optJSONObject(i) ?: continue
                val url = s.optString("url")
                // Sources without a url are dropped, and a blank title falls back to the url.
                if (url.isNotBlank()) add(Source(s.optString("title").ifBlank { url }, url))
            }
        }
        val answer = out.optString("answer")
        // A missing `answered` counts as answered, and a missing `confidence` is 0.0.
        return AiAnswer(
            id = out.optString("id"),
            answer = answer,
            answered = out.optBoolean("answered", true),
            confidence = out.optDouble("confidence", 0.0),
            sources = srcList,
            suggestTeam = out.optBoolean("suggestTeam", false),
            diamondBalance = if (dq != null && dq.has("balance")) dq.optInt("balance") else null,
            diamondCharged = dq?.optBoolean("charged", false) ?: false,
        )
    }

    /** Sends whether an answer was helpful. */
    fun feedback(ctx: Context, id: String, helpful: Boolean) {
        request(ctx, "POST", "/ai/feedback", JSONObject().apply {
            put("id", id)
            put("helpful", helpful)
            put("deviceId", DeviceIdentity.getOrCreateDeviceId(ctx))
        })
    }

    /** Past Q→A pairs the server remembered for this device. */
    fun history(ctx: Context, limit: Int = 30): List<HistoryItem> {
        // The device id is form-encoded for the query string, so a space becomes "+".
        val detail = request(ctx, "GET", "/ai/history?deviceId=${enc(DeviceIdentity.getOrCreateDeviceId(ctx))}&limit=$limit", null)
        val arr = detail.optJSONArray("items") ?: return emptyList()
        // Non-object items are skipped. `helpful` is null both when absent and when JSON null.
        val items = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
            HistoryItem(o.optString("id"), o.optString("question"), o.optString("answer"), SupportChatGate.parseTime(o.opt("at")), if (o.has("helpful") && !o.isNull("helpful")) o.optBoolean("helpful") else null)
        } }
        // Keep the server's order when any item lacks a time; otherwise oldest first.
        return if (items.any { it.at == null }) items else items.sortedBy { it.at }
    }

    /** Marks the team's replies as read for this device. */
    fun markTeamRead(ctx: Context) {
        request(ctx, "POST", "/team/read", JSONObject().apply { put("deviceId", DeviceIdentity.getOrCreateDeviceId(ctx)) })
    }

    /** Sends a message to the support team on this device's thread. */
    fun sendTeam(ctx: Context, text: String, name: String?, email: String?, screen: String?, lang: String) {
        request(ctx, "POST", "/team", JSONObject().apply {
            put("deviceId", DeviceIdentity.getOrCreateDeviceId(ctx))
            put("text", text)
            if (!name.isNullOrBlank()) put("name", name)
            if (!email.isNullOrBlank()) put("email", email)
            if (!screen.isNullOrBlank()) put("screen", screen)
            put("appVersion", "1.11.62 (303)")
            put("lang", lang)
        })
    }

    /**
     * The device's thread: id, closed state, messages and the unread-team-reply
     * count.
     */
    fun team(ctx: Context): TeamThread {
        val out = request(ctx, "GET", "/team?deviceId=${enc(DeviceIdentity.getOrCreateDeviceId(ctx))}", null)
        val arr = out.optJSONArray("messages")
        val msgs = buildList {
            for (i in 0 until (arr?.length() ?: 0)) {
                val m = arr?.optJSONObject(i) ?: continue
                // Any `from` value other than exactly "team", including a missing one, counts as
                // the device's own message.
                add(TeamMessage(
                    id = m.optString("id"),
                    fromTeam = m.optString("from") == "team",
                    text = m.optString("text"),
                    at = SupportChatGate.parseTime(m.opt("at")),
                ))
            }
        }
        // Both JSON null and a blank id give a null threadId. Only a `status` of exactly "closed"
        // marks the thread closed.
        return TeamThread(
            threadId = if (out.isNull("threadId")) null else out.optString("threadId").takeIf { it.isNotBlank() },
            closed = out.optString("status") == "closed",
            messages = msgs,
            unread = out.optInt("unread", 0),
        )
    }
}
