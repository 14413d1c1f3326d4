package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Verifies a Flutterwave secret key by listing transactions; any 2xx counts as
 * valid, otherwise the API's message (or the HTTP status) is reported.
 */
suspend fun checkFlutterwaveKey(token: String): ApiKeyValidator.ValidationResult = withContext(Dispatchers.IO) {
    try {
        val (status, body) = ApiKeyValidator.fetchGet(
            "https://api.flutterwave.com/v3/transactions?page=1",
            mapOf("Authorization" to "Bearer $token"),
        )
        // Any 2xx counts as valid; the response body is never read on success.
        if (status in 200..299) {
            ApiKeyValidator.ValidationResult(true, null, null)
        } else {
            // A body that is not JSON, or a blank "message", falls back to the HTTP status text.
            val why = runCatching { JSONObject(body).optString("message") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "Flutterwave rejected the key (HTTP $status)."
            ApiKeyValidator.ValidationResult(false, null, why)
        }
    } catch (e: Exception) {
        // Exceptions are reported as unreachable, not as an invalid key.
        ApiKeyValidator.ValidationResult(false, null, "Could not reach Flutterwave: ${e.message}")
    }
}
