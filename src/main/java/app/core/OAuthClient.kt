package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Supabase OAuth (PKCE) through the app's backend ([ApiConfig.getBaseUrl]): the backend holds the
 * OAuth app, receives Supabase's code and sends the browser back to `freewebtoapk://supabase-oauth?state=…`;
 * the app then trades the state plus its PKCE verifier for tokens, kept in [AiKeyStore].
 */
class OAuthClient(private val keyStore: AiKeyStore) {
    constructor(context: Context) : this(AiKeyStore.getInstance(context))

    /** The browser intent that opens the authorize page; remembers state and verifier for the callback. */
    fun buildIntent(): Intent {
        val state = randomToken(24)
        val verifier = randomToken(48)
        keyStore.setOauthPending(state, verifier)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val uri = Uri.parse(base() + "/supabase/oauth/authorize").buildUpon()
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .build()
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Trades the returned [state] (which must match the pending one) and the verifier for tokens. */
    suspend fun exchangeCode(state: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val pending = keyStore.pendingOauthState
            val verifier = keyStore.pendingVerifier
            if (pending == null || verifier == null || pending != state) error("sign-in was not started on this device (state mismatch)")
            val tokens = post("/supabase/oauth/exchange", JSONObject().put("state", state).put("code_verifier", verifier))
            save(tokens)
            keyStore.clearOauthPending()
        }
    }

    /** Refreshes the access token when it expires within a minute; a failed refresh throws. */
    suspend fun ensureFreshToken() = withContext(Dispatchers.IO) {
        if (keyStore.getValidAccessToken() != null) return@withContext
        val refresh = keyStore.oauthRefreshToken ?: return@withContext
        save(post("/supabase/oauth/refresh", JSONObject().put("refresh_token", refresh)))
    }

    /** As [ensureFreshToken], but a failed refresh leaves the stored tokens as they are. */
    suspend fun refreshIfNeeded() {
        runCatching { ensureFreshToken() }
    }

    private fun save(tokens: JSONObject) {
        val access = tokens.optString("access_token")
        if (access.isBlank()) error("no access token in the answer")
        val expiresIn = tokens.optLong("expires_in", 3600L)
        keyStore.saveOauthTokens(access, tokens.optString("refresh_token"), System.currentTimeMillis() + expiresIn * 1000)
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val c = URL(base() + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) error(json.optString("error").ifBlank { "HTTP $code" })
            return json
        } finally {
            c.disconnect()
        }
    }

    private fun base() = ApiConfig.getBaseUrl().trimEnd('/')

    private fun randomToken(bytes: Int) = b64(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        const val REDIRECT_URI = "freewebtoapk://supabase-oauth"
    }
}
