/*
 * Wraps a JSON-over-HTTP diamond balance service for one device. Each request method sends
 * deviceId, in the JSON body or the query string, through the injected Transport, usually via
 * sendWithRetry. It then maps the status code and the parsed body into a result value. Earn, spend
 * and no-ad calls turn thrown transport errors into failure results, while refund and fetchState
 * let them propagate. Retry waits go through the injectable pause function, so callers can replace
 * real sleeping. HttpTransport is the concrete Transport built on HttpURLConnection.
 */
package app.core

import java.io.BufferedReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

import org.json.JSONObject

class RewardsStore(
    private val deviceId: String,
    private val transport: Transport,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
) {
    data class HttpResponse(val code: Int, val body: String) {
        override fun toString() = "Response(code=$code, body=$body)"
    }
    fun interface Transport { fun send(method: String, path: String, body: JSONObject?): HttpResponse }

    fun earnReward(rewardId: String): EarnResult {
        val r = try {
            sendWithRetry("POST", "/diamonds/earn",
                JSONObject().put("deviceId", deviceId).put("rewardId", rewardId), resendable = true)
        } catch (e: Exception) {
            // Any exception left after retrying becomes EarnFailed, classified by toFailureKind,
            // with "network error" when the exception has no message.
            return EarnResult.EarnFailed(e.message ?: "network error", toFailureKind(e))
        }
        // A body that is not JSON parses to an empty object, so the opt defaults apply: for
        // example, a 200 with an HTML body yields Earned(0, 0, null).
        val b = parseJson(r.body)
        return when {
            r.code in 200..299 -> EarnResult.Earned(
                b.optInt("balance", 0), b.optInt("earnedToday", 0), parseFreeBalance(b))
            // A 429 means CapReached only when error is "earn_cap", with a cap of 10 if earnCap is
            // absent. Any other 429 falls through to EarnFailed with SERVER.
            r.code == 429 && b.optString("error") == "earn_cap" ->
                EarnResult.CapReached(b.optInt("earnCap", 10))
            else -> EarnResult.EarnFailed(errorMessage(r), ErrorKind.SERVER)
        }
    }

    fun spend(reason: String, txId: String): SpendResult {
        val r = try {
            sendWithRetry("POST", "/diamonds/spend",
                JSONObject().put("deviceId", deviceId).put("reason", reason).put("txId", txId),
                resendable = true)
        } catch (e: Exception) {
            return SpendResult.SpendFailed(e.message ?: "network error", toFailureKind(e))
        }
        val b = parseJson(r.body)
        return when {
            // ok defaults to true, so a 2xx body without ok counts as spent. Only an explicit
            // ok=false turns a 2xx into SpendFailed.
            r.code in 200..299 && b.optBoolean("ok", true) ->
                SpendResult.Spent(b.optInt("balance", 0), txId, b.optBoolean("free", false),
                    parseFreeBalance(b))
            r.code == 402 && b.optString("error") == "no_diamonds" ->
                SpendResult.Insufficient(b.optInt("balance", 0))
            else -> SpendResult.SpendFailed(errorMessage(r), ErrorKind.SERVER)
        }
    }

    /**
     * No-ad request; only connection-formation failures are retried. A denial is returned as a value.
     */
    fun requestNoAd(event: String): NoAdResult {
        val r = try {
            // Not resendable, so only DNS or connection-setup failures are retried. A timeout or
            // reset, after which the server may already have acted, is thrown at once.
            sendWithRetry("POST", "/diamonds/noad",
                JSONObject().put("deviceId", deviceId).put("event", event), resendable = false)
        } catch (e: Exception) {
            return NoAdResult.Denied(e.message ?: "network error")
        }
        val b = parseJson(r.body)
        return when {
            r.code in 200..299 && b.optBoolean("granted", false) ->
                NoAdResult.Granted(b.optInt("balance", 0), parseFreeBalance(b))
            // A 2xx without granted=true is a denial, and a blank or missing reason becomes
            // "unknown".
            r.code in 200..299 -> NoAdResult.Denied(b.optString("reason").ifBlank { "unknown" })
            else -> NoAdResult.Denied(errorMessage(r))
        }
    }

    fun refund(txId: String, why: String?): Int {
        // Sent once, without sendWithRetry, so a transport exception reaches the caller directly.
        val r = transport.send("POST", "/diamonds/refund",
            JSONObject().put("deviceId", deviceId).put("txId", txId)
                .also { if (!why.isNullOrBlank()) it.put("why", why.take(1200)) })
        if (r.code !in 200..299) throw IllegalStateException(errorMessage(r))
        return parseJson(r.body).optInt("balance", 0)
    }

    fun fetchState(): DiamondState {
        // URLEncoder applies form encoding, so a space in deviceId becomes "+".
        val path = "/diamonds?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
        val r = sendWithRetry("GET", path, null, resendable = true)
        if (r.code !in 200..299) throw IllegalStateException(errorMessage(r))
        val b = parseJson(r.body)
        val rulesJson = b.optJSONObject("rules")
        // Each key under rules maps to its int value, or to 1 when that value is not numeric. A
        // missing rules object gives an empty map.
        val rules = rulesJson?.keys()?.asSequence()?.associateWith { rulesJson.optInt(it, 1) } ?: emptyMap()
        return DiamondState(b.optInt("balance", 0), b.optInt("earnedToday", 0),
            b.optInt("earnCap", 10), rules, parseFreeBalance(b), b.optInt("freePerDay", 1))
    }

    // For example, a 429 with body {"error":"earn_cap"} gives "earn_cap (HTTP 429)", while an
    // empty body on a 500 gives "HTTP 500".
    fun errorMessage(r: HttpResponse): String {
        val error = parseJson(r.body).optString("error").ifBlank { null }
        return if (error != null) "$error (HTTP ${r.code})" else "HTTP ${r.code}"
    }

    /** Parses a response body, falling back to an empty object when it is not valid JSON. */
    fun parseJson(body: String): JSONObject = runCatching { JSONObject(body) }.getOrDefault(JSONObject())

    /**
     * Up to three attempts. A request that is not resendable is only retried on connection-formation
     * failures.
     */
    fun sendWithRetry(method: String, path: String, body: JSONObject?, resendable: Boolean): HttpResponse {
        var last: Exception? = null
        // Only thrown exceptions are retried; any HTTP response, including a 5xx, is returned on
        // the first attempt.
        for (attempt in 0 until 3) {
            try {
                return transport.send(method, path, body)
            } catch (e: Exception) {
                last = e
                if (!resendable && !isTransient(e)) throw e
                // Waits 1000 ms after the first failure and 3000 ms after the second; after the
                // third there is no wait and the loop ends.
                if (attempt < 2) pause(retryDelaysMs[attempt])
            }
        }
        // last is non-null here, because the loop ends only after a third caught exception.
        throw last!!
    }

    fun parseFreeBalance(json: JSONObject): BalanceBreakdown? {
        // Returns null only when both fields are absent; if just one is present, the missing
        // amounts default to 0.
        if (!json.has("freeBalance") && !json.has("earnedBalance")) return null
        return BalanceBreakdown(json.optInt("earnedBalance", 0), json.optInt("freeBalance", 0),
            json.optLong("freeExpiresAt", 0L))
    }

    companion object {
        @JvmField
        val retryDelaysMs = longArrayOf(1_000, 3_000)

        /** Whether a failed request that is not resendable may still be retried. */
        fun isTransient(e: Throwable): Boolean = e is UnknownHostException ||
            e is ConnectException || e is NoRouteToHostException

        fun toFailureKind(e: Throwable): ErrorKind = when {
            e is UnknownHostException -> ErrorKind.DNS
            // ConnectException and NoRouteToHostException subclass SocketException, so they must
            // be tested before the general SocketException branch.
            e is ConnectException || e is NoRouteToHostException -> ErrorKind.CONNECT
            e is SocketTimeoutException -> ErrorKind.TIMEOUT
            e is SocketException -> ErrorKind.CONNECT
            else -> ErrorKind.OTHER
        }
    }

    class HttpTransport(private val baseUrl: String) : Transport {
        override fun send(method: String, path: String, body: JSONObject?): HttpResponse {
            val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connecting and reading may each take up to 15 seconds before a
                // SocketTimeoutException.
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Client-Version", "303")
            }
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // Non-2xx bodies are read from errorStream, which can be null, and that case
                // becomes an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                return HttpResponse(code, text)
            } finally {
                // Disconnects in finally, so the connection is released even when writing or
                // reading throws.
                conn.disconnect()
            }
        }
    }
}
