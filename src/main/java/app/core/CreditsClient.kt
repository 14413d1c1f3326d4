/*
 * Talks to a credits backend over HttpURLConnection on the IO dispatcher. verifyPurchase posts a
 * purchase for checking and returns the new balance, fetchBalance reads the current balance, and
 * migrateCredits moves credits from one user id to another. Each call builds its URL from baseUrl
 * and sends a Gson-built JSON body where it has one. Each call turns a non-200 status or an
 * exception into null or false instead of throwing. Only verifyPurchase records failure text, in
 * lastError, which a caller can read once the call returns.
 */
package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CreditsClient {

    /**
     * A getter, so the config is read again on every request rather than once when the object is
     * created.
     */
    private val baseUrl: String get() = ApiConfig.instance.getBaseUrl()

    /** Текст ошибки последнего verifyPurchase; null после успешной проверки. */
    @Volatile var lastError: String? = null
        /**
         * Only verifyPurchase writes this; fetchBalance and migrateCredits leave it unchanged.
         */
        private set

    /**
     * Привязать покупку к аккаунту: отправляет userId, productId и purchaseToken
     * на проверку.
     *
     * Возвращает новый остаток или null при неудаче (сетевая ошибка или ответ не 200).
     */
    suspend fun verifyPurchase(userId: String, productId: String, purchaseToken: String): Int? = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/ai/credits/verify")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
            }
            val payload = JsonObject().apply {
                addProperty("userId", userId)
                addProperty("productId", productId)
                addProperty("purchaseToken", purchaseToken)
            }.toString()
            c.outputStream.use { it.write(payload.toByteArray()) }
            val ok = try {
                if (c.responseCode == 200) {
                    // Cleared before the body is parsed, so a 200 with an unparsable body ends in
                    // the outer catch and leaves lastError as "network: ...".
                    lastError = null
                    val body = c.inputStream.bufferedReader().use { it.readText() }
                    val obj = JsonParser.parseString(body).asJsonObject
                    // A missing or JSON-null creditsRemaining returns null, the same as a failure,
                    // but with lastError left null.
                    obj.get("creditsRemaining")?.takeIf { !it.isJsonNull }?.asInt
                } else {
                    val err = try {
                        c.errorStream?.bufferedReader()?.use { it.readText() }
                    } catch (_: Exception) { null }
                    // Из тела ошибки собираем одну строку вида «reason: detail».
                    val parsed = try {
                        // A missing error stream gives "", which Gson parses to JsonNull;
                        // asJsonObject then throws, so the result falls back to the empty string,
                        // as it does for any non-object body.
                        val o = JsonParser.parseString(err ?: "").asJsonObject
                        val reason = o.get("reason")?.takeIf { !it.isJsonNull }?.asString
                        val detail = o.get("detail")
                        // Example: {"reason":"expired","detail":{"code":3}} gives expired:
                        // {"code":3}. detail is written as raw JSON, so a string detail keeps its
                        // quotes.
                        listOfNotNull(reason, detail?.toString()).joinToString(": ")
                    } catch (_: Exception) { "" }
                    // If nothing usable was parsed, the raw error body is stored instead, which
                    // may itself be null.
                    lastError = parsed.ifBlank { err }
                    c.responseCode
                    null
                }
            } finally { c.disconnect() }
            ok
        } catch (e: Exception) {
            // Also reached by connect, write and parse failures, so the "network" prefix does not
            // always mean a network fault.
            lastError = "network: ${e.message}"
            null
        }
    }

    /** Текущий остаток кредитов или null при ошибке. */
    suspend fun fetchBalance(userId: String): Int? = withContext(Dispatchers.IO) {
        try {
            // userId goes into the query string, so it is URL-encoded first.
            val url = URL("$baseUrl/ai/balance?userId=${URLEncoder.encode(userId, "UTF-8")}")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
            }
            try {
                if (c.responseCode == 200) {
                    val body = c.inputStream.bufferedReader().use { it.readText() }
                    val obj = JsonParser.parseString(body).asJsonObject
                    obj.get("creditsRemaining")?.takeIf { !it.isJsonNull }?.asInt
                } else null
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
    }

    /**
     * Перенос кредитов с fromUserId на toUserId. Пустые или совпадающие ID —
     * запрос не отправляется, возвращается true.
     */
    suspend fun migrateCredits(fromUserId: String, toUserId: String): Boolean = withContext(Dispatchers.IO) {
        // Blank or identical ids count as success, and no request is sent.
        if (fromUserId.isBlank() || toUserId.isBlank() || fromUserId == toUserId) return@withContext true
        try {
            val url = URL("$baseUrl/ai/credits/migrate")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
            }
            val payload = JsonObject().apply {
                addProperty("fromUserId", fromUserId)
                addProperty("toUserId", toUserId)
            }.toString()
            c.outputStream.use { it.write(payload.toByteArray()) }
            try {
                if (c.responseCode == 200) {
                    val body = c.inputStream.bufferedReader().use { it.readText() }
                    // Only an "ok" field equal to true counts; a 200 reply without that field
                    // returns false.
                    JsonParser.parseString(body).asJsonObject.get("ok")?.asBoolean == true
                } else false
            } finally { c.disconnect() }
        } catch (e: Exception) { false }
    }
}
