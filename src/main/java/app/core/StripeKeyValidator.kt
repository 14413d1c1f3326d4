package app.core

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Validates a Stripe publishable+secret key pair.
 *
 * Two-stage check:
 *   1. Format — both keys must look like real Stripe keys, and their modes
 *      (test/live) must match. Instant, offline.
 *   2. Live validation — the secret key is sent to `GET /v1/account`; Stripe
 *      returns the account it authenticates, which proves the key is real and
 *      which account it belongs to.
 */
object StripeKeyValidator {

    /**
     * The suffix must be one or more ASCII letters or digits, so "pk_test_" alone fails.
     */
    private val PUBLISHABLE_KEY_PATTERN = Regex("^pk_(test|live)_[A-Za-z0-9]+$")
    private val SECRET_KEY_PATTERN = Regex("^sk_(test|live)_[A-Za-z0-9]+$")

    data class FormatResult(
        val ok: Boolean,
        val mode: String? = null, // "test" or "live"
        val error: String? = null,
    )

    /** Both checks at once — the format of each key plus agreement between them. */
    fun validateKeyPair(publishableKey: String, secretKey: String): FormatResult {
        // The publishable key is checked first, so when both keys are malformed only its error is
        // reported.
        if (!PUBLISHABLE_KEY_PATTERN.matches(publishableKey)) {
            return FormatResult(false, error = "Publishable key must look like pk_test_… or pk_live_…")
        }
        if (!SECRET_KEY_PATTERN.matches(secretKey)) {
            return FormatResult(false, error = "Secret key must look like sk_test_… or sk_live_…")
        }
        // Both regexes have passed, so each mode here is "test" or "live", never null.
        val pkMode = keyMode(publishableKey)
        val skMode = keyMode(secretKey)
        // For example, pk_test_ with sk_live_ is rejected even though each key is well formed.
        if (pkMode != skMode) {
            return FormatResult(
                false,
                error = "Keys are mismatched — publishable is $pkMode, secret is $skMode. Both must be the same mode.",
            )
        }
        return FormatResult(true, mode = pkMode)
    }

    fun keyMode(key: String): String? = when {
        key.startsWith("pk_test_") || key.startsWith("sk_test_") -> "test"
        key.startsWith("pk_live_") || key.startsWith("sk_live_") -> "live"
        else -> null
    }

    data class ValidateResult(
        val ok: Boolean,
        val accountId: String? = null,
        val country: String? = null,
        val error: String? = null,
    )

    /**
     * Live-validates a Stripe secret key via `GET /v1/account`. Returns the
     * authenticated account on success, or the Stripe error otherwise.
     */
    suspend fun validateSecretKey(secretKey: String): ValidateResult = withContext(AppDispatchers.io) {
        /**
         * A cheap prefix check, done before any network call; the full format is not rechecked
         * here.
         */
        if (!secretKey.startsWith("sk_")) {
            return@withContext ValidateResult(false, error = "Not a secret key.")
        }
        var conn: HttpURLConnection? = null
        try {
            conn = URL(ApiConfig.keyCheckUrl("https://api.stripe.com/v1/account")).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $secretKey")
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            val responseCode = conn.responseCode
            // errorStream can be null on an error response, hence the safe call below.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            // A missing stream gives an empty body; on a 2xx that fails JSON parsing and lands in
            // the catch.
            val body = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
            if (responseCode in 200..299) {
                val json = JSONObject(body)
                ValidateResult(
                    ok = true,
                    accountId = json.optString("id").takeIf { it.isNotBlank() },
                    country = json.optString("country").takeIf { it.isNotBlank() },
                )
            } else {
                // runCatching makes a non-JSON or oddly shaped error body fall back to the HTTP
                // code message.
                val parsed = runCatching { JSONObject(body).getJSONObject("error").optString("message") }.getOrNull()
                ValidateResult(false, error = parsed?.takeIf { it.isNotBlank() } ?: "Stripe rejected the key (HTTP $responseCode).")
            }
        } catch (e: Exception) {
            // Covers network failures and also a malformed 2xx body.
            ValidateResult(false, error = "Could not reach Stripe: ${e.message}")
        } finally {
            // Runs on every path, including thrown exceptions.
            conn?.disconnect()
        }
    }
}
