package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Verifies a Mercado Pago access token by listing the payment methods; any 2xx
 * counts as valid, otherwise the API's message (or the HTTP status) is reported.
 */
suspend fun checkMercadoPagoKey(token: String): ApiKeyValidator.ValidationResult = withContext(Dispatchers.IO) {
    try {
        val (status, body) = ApiKeyValidator.fetchGet(
            "https://api.mercadopago.com/v1/payment_methods",
            mapOf("Authorization" to "Bearer $token"),
        )
        // Any 2xx counts as valid; the payment methods list itself is ignored.
        if (status in 200..299) {
            ApiKeyValidator.ValidationResult(true, null, null)
        } else {
            // A body that is not JSON, or a blank "message", falls back to the HTTP status text.
            val why = runCatching { JSONObject(body).optString("message") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "Mercado Pago rejected the token (HTTP $status)."
            ApiKeyValidator.ValidationResult(false, null, why)
        }
    } catch (e: Exception) {
        // Exceptions are reported as unreachable, not as a rejected token.
        ApiKeyValidator.ValidationResult(false, null, "Could not reach Mercado Pago: ${e.message}")
    }
}
