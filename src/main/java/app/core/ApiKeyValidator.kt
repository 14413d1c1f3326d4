/*
 * Checks credentials and URLs for several outside services, such as payment gateways, an email
 * sender, a chat bot, messaging and automation webhooks, by making small network calls and turning
 * each reply into a ValidationResult. Each suspend check first runs a local format test and
 * returns at once on a bad shape. Only after that does it move to the IO dispatcher's network call
 * through fetchGet or fetchPost, which both go through send. The Google service-account helpers
 * instead return (value, reason) pairs: parseServiceAccountJson reads the key file, and its
 * ServiceAccount is then handed to signInServiceAccount. No state is shared between calls.
 */
package app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no fields that change, so any check can run at the same time as another; each network call
 * blocks its thread, which is why the suspend checks wrap it in withContext(Dispatchers.IO).
 */
object ApiKeyValidator {

    /** Check a Resend sending key without actually sending an email: POST an empty body with the
     *  bearer token. A valid key is NOT rejected at auth (you get 422 “validation error”); an invalid
     *  one gets 401/403. */
    suspend fun verifyResendKeyOnline(key: String): ValidationResult = withContext(Dispatchers.IO) {
        // The prefix test is local, so a mistyped key fails without any network call.
        if (!key.startsWith("re_")) return@withContext ValidationResult(false, message = "Resend keys start with re_…")
        try {
            val (code, body) = fetchPost(
                "https://api.resend.com/emails", "{}", mapOf("Authorization" to "Bearer $key"))
            when {
                // This branch must come before the 400..499 one, since 401 and 403 fall in that
                // range too; a 401 reply lands here and is reported as rejected, while a 422 falls
                // through to the next branch and counts as valid.
                code == 401 || code == 403 ->
                    ValidationResult(false, message = runCatching { JSONObject(body).optString("message") }
                        .getOrNull().orEmpty().ifBlank { "Resend rejected the key (HTTP $code)." })
                // 400–499 (e.g. 422 empty-body validation) means the key was accepted → it's valid.
                code in 400..499 -> ValidationResult(true)
                // A 2xx is counted as valid as well, though the empty JSON body is not expected to
                // send anything.
                code in 200..299 -> ValidationResult(true)
                else -> ValidationResult(false, message = "Resend returned HTTP $code — try again in a moment.")
            }
        } catch (e: Exception) {
            // Covers timeouts, DNS failures and any other exception from send.
            ValidationResult(false, message = "Could not reach Resend: ${e.message}")
        }
    }

    /** Verify a Telegram bot token with the getMe method (needs internet). */
    suspend fun verifyBotTokenOnline(token: String): ValidationResult = withContext(Dispatchers.IO) {
        // The token must be digits, a colon, then at least 30 letters, digits, underscores or
        // hyphens; a token with only 29 characters after the colon is rejected here without a
        // network call.
        if (!Regex("^\\d+:[A-Za-z0-9_-]{30,}\$").matches(token))
            return@withContext ValidationResult(false, message = "Token should look like 123456789:AA… (from @BotFather).")
        try {
            // The token is part of the URL path, so no Authorization header is sent.
            val (code, body) = fetchGet("https://api.telegram.org/bot$token/getMe")
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Success needs all three: a 2xx status, a body that parses as JSON and a true "ok"
            // field.
            if (code in 200..299 && json != null && json.optBoolean("ok")) {
                // The bot's username goes into detail, or null when it is blank.
                ValidationResult(true, json.getJSONObject("result").optString("username").takeIf { it.isNotBlank() })
            } else {
                // Uses Telegram's "description" text when the body parsed and has one, otherwise a
                // message built from the status code.
                ValidationResult(false, message = json?.optString("description").orEmpty()
                    .ifBlank { "Telegram rejected the token (HTTP $code)." })
            }
        } catch (e: Exception) {
            ValidationResult(false, message = "Could not reach Telegram: ${e.message}")
        }
    }

    /** Fire a test event at an automation webhook URL (Zapier/Make) and report the result.
     *  Needs internet. */
    suspend fun sendWebhookTest(url: String, secret: String): ValidationResult = withContext(Dispatchers.IO) {
        // Reuses the URL check so that a malformed or non-https URL fails before any request, and
        // its detail, the host, is kept for the success text.
        val base = validateWebhookUrl(url)
        if (!base.ok) return@withContext base
        try {
            val body = JSONObject()
                .put("event", "appmint.test")
                .put("data", JSONObject().put("message", "Test event from AppMint — your webhook is connected."))
                .put("sentAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date()))
                .toString()
            // The secret header is sent only when a secret was entered; a blank secret sends no
            // header at all.
            val headers = if (secret.isNotBlank()) mapOf("X-AppMint-Secret" to secret) else emptyMap()
            // The URL is trimmed here as validateWebhookUrl trimmed it, so stray spaces from
            // pasting do not break the request.
            val (code, reply) = fetchPost(url.trim(), body, headers)
            if (code in 200..299) {
                // base.detail holds the host name from validateWebhookUrl.
                ValidationResult(true, detail = "${base.detail} — test event delivered; check your scenario's history.")
            } else {
                // 410 / "no scenario listening" = the Make scenario isn't listening.
                val hint = when {
                    // The branches are tried in order, so a 404 whose body mentions "unsubscribe"
                    // gets the Zap-off hint before the generic 404 hint, and any status whose body
                    // says "no scenario listening" gets the Make hint.
                    code == 410 || reply.contains("no scenario listening", ignoreCase = true) ->
                        "Your Make scenario isn't listening. Open it and either click 'Run once' (to capture this test) or switch the scenario ON, then try again."
                    code == 404 && reply.contains("unsubscribe", ignoreCase = true) ->
                        "Your Zap is switched OFF — Zapier rejects events for an unpublished Zap. Open the Zap, click 'Test trigger' to catch this event, then Publish it."
                    code == 404 ->
                        "That hook URL isn't registered. Re-copy it from the trigger step — and make sure the Zap/scenario is turned on."
                    code == 401 || code == 403 ->
                        "The endpoint refused the request. If it checks a secret, make sure the one here matches what it expects."
                    else ->
                        "In Zapier the Zap must be ON (or the hook in test mode); in Make the scenario must be running."
                }
                // The status code is always shown together with the chosen hint.
                ValidationResult(false, message = "The webhook answered HTTP $code. $hint")
            }
        } catch (e: Exception) {
            // Only exceptions thrown while building or sending the request land here; HTTP error
            // statuses are handled above.
            ValidationResult(false, message = "Could not reach the webhook URL: ${e.message}")
        }
    }

    /** Verify WhatsApp Cloud API credentials by reading the phone number's display number from Meta
     *  (read-only — sends nothing). Also reads the token's expiry and warns when it is a
     *  TEMPORARY token. */
    suspend fun verifyWhatsAppCredentialsOnline(phoneNumberId: String, accessToken: String): ValidationResult =
        withContext(Dispatchers.IO) {
            // Both tests are needed: all{} returns true on an empty string, so the isBlank test is
            // what rejects an empty id.
            if (phoneNumberId.isBlank() || !phoneNumberId.all { it.isDigit() }) {
                return@withContext ValidationResult(false, message =
                    "Phone Number ID is the numeric id from Meta's API Setup page (not the phone number).")
            }
            try {
                // This read needs a valid token with access to the given number, so a 2xx already
                // proves both values.
                val (code, body) = fetchGet(
                    "https://graph.facebook.com/v25.0/$phoneNumberId?fields=display_phone_number",
                    headers = mapOf("Authorization" to "Bearer $accessToken"),
                )
                if (code in 200..299) {
                    // A body that fails to parse gives null here rather than failing the whole
                    // check.
                    val display = runCatching { JSONObject(body).optString("display_phone_number") }.getOrNull()
                    // Best-effort expiry check: if /debug_token itself fails, the endpoint check above
                    // has already proven the credentials — don't second-guess it.
                    val expiryNote = runCatching {
                        // The token is sent both as the input_token query value and as the bearer
                        // header, so it inspects itself.
                        val (dcode, dbody) = fetchGet(
                            "https://graph.facebook.com/debug_token?input_token=$accessToken",
                            headers = mapOf("Authorization" to "Bearer $accessToken"),
                        )
                        // A non-2xx reply to the expiry lookup gives no note and does not change
                        // the success result.
                        if (dcode !in 200..299) null
                        else {
                            // A missing expires_at reads as 0, which gives no note.
                            val expiresAt = JSONObject(dbody).getJSONObject("data").optLong("expires_at", 0L)
                            if (expiresAt > 0L) {
                                // expires_at is in seconds and is scaled to milliseconds before
                                // subtracting; for example 7,200 s ahead gives 7,200,000 /
                                // 3,600,000 = 2 h, integer division turns 5,399 s into 1 h, and a
                                // time already past is raised to 0.
                                val hoursLeft = (((expiresAt * 1000) - System.currentTimeMillis()) / 3_600_000)
                                    .coerceAtLeast(0L)
                                "TEMPORARY token — expires in ~${hoursLeft}h, then every send fails. " +
                                    "For production, paste a permanent System User token (guide step 7)."
                            } else null
                        }
                    }.getOrNull()
                    // The display number and the expiry note are joined with " · "; if neither
                    // exists, the joined string is empty and detail becomes null.
                    ValidationResult(true,
                        detail = listOfNotNull(display?.takeIf { it.isNotBlank() }, expiryNote)
                            .joinToString(" · ").takeIf { it.isNotBlank() })
                } else {
                    // Meta's error text sits under error.message; if it is missing or the body is
                    // not JSON, a message with the status code is used.
                    val msg = runCatching { JSONObject(body).getJSONObject("error").optString("message") }
                        .getOrNull().orEmpty().ifBlank { "Meta rejected the credentials (HTTP $code)." }
                    ValidationResult(false, message = msg)
                }
            } catch (e: Exception) {
                ValidationResult(false, message = "Could not reach Meta: ${e.message}")
            }
        }

    /** Outcome of a key check: [ok], a success [detail] and a failure [message]. */
    data class ValidationResult(val ok: Boolean, val detail: String? = null, val message: String? = null) {
        /**
         * isOk and error only mirror ok and message, so callers may read either name.
         */
        val isOk: Boolean get() = ok
        val error: String? get() = message
    }

    /** Verify a Paystack secret key by reading the account balance (read-only). */
    suspend fun verifyApiKeyOnline(secretKey: String): ValidationResult = withContext(Dispatchers.IO) {
        // Both test and live keys pass this test; anything else fails without a network call.
        if (!secretKey.startsWith("sk_test_") && !secretKey.startsWith("sk_live_"))
            return@withContext ValidationResult(false, message = "Paystack secret keys start with sk_test_ or sk_live_.")
        try {
            // The balance read changes nothing, so a 2xx proves the key without side effects.
            val (code, body) = fetchGet("https://api.paystack.co/balance", mapOf("Authorization" to "Bearer $secretKey"))
            if (code in 200..299) ValidationResult(true)
            else ValidationResult(false, message = runCatching { JSONObject(body).optString("message") }.getOrNull().orEmpty()
                .ifBlank { "Paystack rejected the key (HTTP $code)." })
        } catch (e: Exception) {
            ValidationResult(false, message = "Could not reach Paystack: ${e.message}")
        }
    }

    /** Verify a Razorpay key id + secret pair by listing one payment (Basic auth, read-only). */
    suspend fun verifyRazorpayOnline(keyId: String, keySecret: String): ValidationResult = withContext(Dispatchers.IO) {
        // The key id must have a test or live prefix and the secret must not be blank; either
        // failure returns before any request.
        if (!keyId.startsWith("rzp_test_") && !keyId.startsWith("rzp_live_"))
            return@withContext ValidationResult(false, message = "Razorpay key ids start with rzp_test_ or rzp_live_.")
        if (keySecret.isBlank()) return@withContext ValidationResult(false, message = "Paste the key secret too.")
        try {
            // Razorpay takes id and secret as HTTP Basic credentials; count=1 keeps the listing
            // small.
            val (code, body) = fetchGet("https://api.razorpay.com/v1/payments?count=1", mapOf("Authorization" to basic(keyId, keySecret)))
            if (code in 200..299) ValidationResult(true)
            else ValidationResult(false, message = runCatching { JSONObject(body).getJSONObject("error").optString("description") }
                .getOrNull().orEmpty().ifBlank { "Razorpay rejected the keys (HTTP $code)." })
        } catch (e: Exception) {
            ValidationResult(false, message = "Could not reach Razorpay: ${e.message}")
        }
    }

    /** Verify a PayPal REST app (client id + secret) by asking for an OAuth token, sandbox or [live]. */
    suspend fun verifyOAuthClientOnline(clientId: String, secret: String, live: Boolean): ValidationResult = withContext(Dispatchers.IO) {
        if (clientId.isBlank() || secret.isBlank()) return@withContext ValidationResult(false, message = "Paste both the Client ID and the Secret.")
        // The live flag picks the host, so sandbox credentials checked against the live host (or
        // the other way round) are rejected by PayPal.
        val host = if (live) "https://api-m.paypal.com" else "https://api-m.sandbox.paypal.com"
        try {
            // The form-encoded Content-Type given here stops send from adding its JSON default.
            val (code, body) = fetchPost("$host/v1/oauth2/token", "grant_type=client_credentials",
                mapOf("Authorization" to basic(clientId, secret), "Content-Type" to "application/x-www-form-urlencoded"))
            // detail records which environment accepted the credentials.
            if (code in 200..299) ValidationResult(true, detail = if (live) "live" else "sandbox")
            else ValidationResult(false, message = runCatching { JSONObject(body).optString("error_description") }.getOrNull().orEmpty()
                .ifBlank { "PayPal rejected the credentials (HTTP $code)." })
        } catch (e: Exception) {
            ValidationResult(false, message = "Could not reach PayPal: ${e.message}")
        }
    }

    /** Verify PayFast merchant credentials with the signed API ping; when PayFast's API can't be reached
     *  the credentials pass unverified (see [PAYFAST_UNVERIFIED]). */
    suspend fun verifyPayFastOnline(merchantId: String, passphrase: String, live: Boolean): ValidationResult = withContext(Dispatchers.IO) {
        // A blank or non-numeric id returns before anything is signed or sent.
        if (merchantId.isBlank() || !merchantId.all { it.isDigit() })
            return@withContext ValidationResult(false, message = "The Merchant ID is the number on PayFast → Settings → Integration.")
        // No time zone is set, so the timestamp uses the device's default zone; the same string is
        // used in the signature and in the header, so they always agree.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        // sortedMapOf orders the keys alphabetically (merchant-id, passphrase, timestamp,
        // version), and the string to sign is built in that order as key=value pairs joined by &,
        // with each value URL-encoded.
        val params = sortedMapOf("merchant-id" to merchantId, "passphrase" to passphrase, "timestamp" to timestamp, "version" to "v1")
        // The passphrase takes part only in this digest; it is never sent as a header itself.
        val signature = java.security.MessageDigest.getInstance("MD5")
            .digest(params.entries.joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
            .joinToString("") { "%02x".format(it) }
        try {
            // The sandbox is chosen by adding testing=true to the same ping URL.
            val (code, body) = fetchGet("https://api.payfast.co.za/ping" + if (live) "" else "?testing=true",
                mapOf("merchant-id" to merchantId, "version" to "v1", "timestamp" to timestamp, "signature" to signature))
            if (code in 200..299) ValidationResult(true)
            else ValidationResult(false, message = runCatching { JSONObject(body).optJSONObject("data")?.optString("message") }.getOrNull().orEmpty()
                .ifBlank { "PayFast rejected the credentials (HTTP $code)." })
        } catch (e: java.io.IOException) {
            // Only I/O failures are treated as unreachable and pass with the unverified note; any
            // other exception is not caught here and reaches the caller.
            ValidationResult(true, detail = PAYFAST_UNVERIFIED)
        }
    }

    /**
     * Used as the success detail when PayFast cannot be reached, so the caller gets ok = true
     * along with this warning text.
     */
    private const val PAYFAST_UNVERIFIED = "saved, but NOT verified — PayFast's API is not reachable from this network (they restrict it by region). " +
        "Your first sandbox payment will confirm them; if it never completes, re-check the Merchant ID and that the passphrase matches " +
        "PayFast → Settings → Integration exactly."

    /**
     * Builds an HTTP Basic header by base64-encoding "user:password" with the standard encoder.
     */
    private fun basic(user: String, password: String) =
        "Basic " + java.util.Base64.getEncoder().encodeToString("$user:$password".toByteArray())

    /** A Google service account: its email and its PEM private key. */
    data class ServiceAccount(val email: String, val privateKey: String)

    /** GET [url] (key-check hosts routed through [ApiConfig.keyCheckUrl]); returns (status, body). */
    fun fetchGet(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> = send(url, "GET", null, headers)

    /** POST [body] (JSON unless a Content-Type header says otherwise); returns (status, body). */
    fun fetchPost(url: String, body: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> =
        send(url, "POST", body, headers)

    /**
     * Every request from this object goes through here, so the timeouts, the Accept header and the
     * reading of error bodies are the same for each service.
     */
    private fun send(url: String, method: String, body: String?, headers: Map<String, String>): Pair<Int, String> {
        // The URL is first passed through ApiConfig.keyCheckUrl, and the value it returns is the
        // address actually opened.
        val c = java.net.URL(ApiConfig.keyCheckUrl(url)).openConnection() as java.net.HttpURLConnection
        try {
            c.requestMethod = method
            // Connecting may take up to 15 s and each read up to 20 s; a timeout throws and ends
            // up in the calling check's catch block.
            c.connectTimeout = 15_000
            c.readTimeout = 20_000
            c.setRequestProperty("Accept", "application/json")
            // JSON is the default Content-Type only for requests with a body and only when the
            // caller gave none, in any letter case.
            if (body != null && headers.keys.none { it.equals("Content-Type", true) }) c.setRequestProperty("Content-Type", "application/json")
            // Caller headers are set after the defaults, so a caller's Accept replaces the JSON
            // default.
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                // The body is written as UTF-8 bytes, and use closes the stream before the status
                // is read.
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode is what sends the request and waits for the status.
            val code = c.responseCode
            // Non-2xx replies are read from errorStream, because inputStream throws for them; if
            // no stream exists the body becomes an empty string.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // The connection is released in finally, so it is freed even when writing or reading
            // throws.
            c.disconnect()
        }
    }

    /** An automation webhook URL must be an https URL with a host; [ValidationResult.detail] names the host. */
    fun validateWebhookUrl(url: String): ValidationResult {
        // A string that is not a valid URI gives null here instead of throwing.
        val u = runCatching { java.net.URI(url.trim()) }.getOrNull()
        // A string without a scheme, such as a bare host and path, parses with a null host and is
        // rejected here.
        if (u == null || u.host.isNullOrBlank()) return ValidationResult(false, message = "Paste the full webhook URL (https://…).")
        // Plain http fails even with a valid host; the scheme test ignores letter case.
        if (!u.scheme.equals("https", true)) return ValidationResult(false, message = "The webhook URL must start with https://.")
        return ValidationResult(true, detail = u.host)
    }

    /** Reads `client_email` and `private_key` from a service-account JSON key file: (account, null) or (null, reason). */
    fun parseServiceAccountJson(json: String): Pair<ServiceAccount?, String?> {
        // Text that is not a JSON object returns the not-a-key-file reason.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null to "That file is not a JSON key file."
        val email = o.optString("client_email")
        val key = o.optString("private_key")
        // Both fields must be present, and the key must contain the PEM marker text "PRIVATE KEY";
        // otherwise the reason names the missing fields.
        return if (email.isBlank() || !key.contains("PRIVATE KEY"))
            null to "No client_email / private_key in this JSON — download a service-account key (Keys → Add key → JSON)."
        else ServiceAccount(email, key) to null
    }

    /** Trades a signed JWT of [sa] for an access token with [scope]; returns (token, null) or (null, reason). */
    fun signInServiceAccount(sa: ServiceAccount, scope: String): Pair<String?, String?> {
        val tokenUrl = "https://oauth2.googleapis.com/token"
        return try {
            // Removes the PEM header and footer lines and all whitespace, leaving only the base64
            // of the PKCS#8 key.
            val pem = sa.privateKey.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), "")
            val key = java.security.KeyFactory.getInstance("RSA")
                .generatePrivate(java.security.spec.PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(pem)))
            // JWT parts use URL-safe base64 without padding, so the assertion can go into the form
            // body without further encoding.
            val enc = java.util.Base64.getUrlEncoder().withoutPadding()
            // JWT times are in whole seconds, not milliseconds.
            val now = System.currentTimeMillis() / 1000
            val header = enc.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray())
            val claims = enc.encodeToString(JSONObject().put("iss", sa.email).put("scope", scope).put("aud", tokenUrl)
                .put("iat", now).put("exp", now + 3600).toString().toByteArray())
            val sig = java.security.Signature.getInstance("SHA256withRSA").apply {
                // The header and claims joined by a dot are what gets signed; the signature is
                // then appended as the third part.
                initSign(key); update("$header.$claims".toByteArray())
            }.sign()
            val assertion = "$header.$claims.${enc.encodeToString(sig)}"
            // Only the grant type is URL-encoded; the assertion is added as it is, since base64url
            // text is already safe in a form body.
            val (code, body) = fetchPost(tokenUrl,
                "grant_type=" + java.net.URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") + "&assertion=" + assertion,
                mapOf("Content-Type" to "application/x-www-form-urlencoded"))
            val json = runCatching { JSONObject(body) }.getOrNull()
            val token = json?.optString("access_token")?.takeIf { it.isNotBlank() }
            // Both a 2xx status and a non-blank access_token are needed; a 2xx without a token
            // still returns a failure reason.
            if (code in 200..299 && token != null) token to null
            else null to (json?.optString("error_description")?.takeIf { it.isNotBlank() }
                ?: "Google refused the service account (HTTP $code).")
        } catch (e: java.security.GeneralSecurityException) {
            // Security exceptions here come from parsing or using the private key, so the reason
            // names the key.
            null to "The service-account private key could not be read: ${e.message}"
        } catch (e: IllegalArgumentException) {
            // A failed base64 decode of the PEM body throws IllegalArgumentException, which is
            // reported as an unreadable key as well.
            null to "The service-account private key could not be read: ${e.message}"
        } catch (e: Exception) {
            // This catch comes after the specific ones, so only the remaining failures, such as
            // network errors, are reported as unreachable.
            null to "Could not reach Google: ${e.message}"
        }
    }
}
