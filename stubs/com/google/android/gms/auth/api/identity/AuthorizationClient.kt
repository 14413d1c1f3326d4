// Stand-in for Google Play services' authorization API (play-services-auth; see
// AuthorizationRequest.kt): com.google.android.gms.auth.api.identity.AuthorizationClient.
//
// A plain consent: the device has one Google account, the one the token endpoint
// ([Identity.tokenEndpoint], Google's https://oauth2.googleapis.com/token) signs in. A request for
// scopes the user already allowed answers with an access token from that endpoint; otherwise it
// answers with a consent intent. Returning that intent as the result (RESULT_OK) allows the scopes;
// any other result is a cancelled consent. Allowed scopes and the last token (until it expires)
// are kept in the app's private storage, as Play services keeps them on the device: with the
// endpoint out of reach, a token that has not expired is handed back again.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AuthorizationClient internal constructor(private val context: Context) {

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.call(worker) {
        val scopes = request.requestedScopes.map { it.scopeUri }.toSortedSet()
        val token = fetchToken(scopes, request.account?.name)
        if (allowed().containsAll(scopes)) {
            AuthorizationResult(token, null)
        } else {
            val consent = Intent(ACTION_CONSENT).setPackage(context.packageName)
                .putExtra(EXTRA_SCOPES, scopes.toTypedArray())
                .putExtra(EXTRA_TOKEN, token)
            AuthorizationResult(null, PendingIntent.getActivity(context, 0, consent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    /** The consent screen's result: the token when the user allowed access. */
    @Throws(ApiException::class)
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val token = data?.takeIf { it.action == ACTION_CONSENT }?.getStringExtra(EXTRA_TOKEN)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED, "Consent was cancelled"))
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().toSet()
        prefs().edit().putStringSet(KEY_ALLOWED, allowed() + scopes).apply()
        return AuthorizationResult(token, null)
    }

    private fun prefs() = context.getSharedPreferences("gms_identity_stand_in", Context.MODE_PRIVATE)

    private fun allowed(): Set<String> = prefs().getStringSet(KEY_ALLOWED, emptySet()).orEmpty()

    /** POSTs to the token endpoint; a refusal fails the task, and so does an unreachable endpoint without a live token. */
    private fun fetchToken(scopes: Set<String>, loginHint: String?): String {
        val body = "scope=" + URLEncoder.encode(scopes.joinToString(" "), "UTF-8") +
            (loginHint?.let { "&login_hint=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        val c = URL(Identity.tokenEndpoint).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
            if (c.responseCode != 200) {
                throw ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Token endpoint: HTTP ${c.responseCode}"))
            }
            val json = JsonParser.parseString(c.inputStream.bufferedReader().use { it.readText() }).asJsonObject
            val token = json.get("access_token").asString
            prefs().edit().putString(KEY_TOKEN, token)
                .putLong(KEY_EXPIRES, System.currentTimeMillis() + json.get("expires_in").asLong * 1000).apply()
            return token
        } catch (e: java.io.IOException) {
            return prefs().getString(KEY_TOKEN, null)?.takeIf { prefs().getLong(KEY_EXPIRES, 0) > System.currentTimeMillis() }
                ?: throw ApiException(Status(CommonStatusCodes.NETWORK_ERROR, e.message))
        } finally {
            c.disconnect()
        }
    }

    private companion object {
        const val ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT"
        const val EXTRA_SCOPES = "scopes"
        const val EXTRA_TOKEN = "access_token"
        const val KEY_ALLOWED = "allowed_scopes"
        const val KEY_TOKEN = "token"
        const val KEY_EXPIRES = "token_expires"
        val worker = Executors.newCachedThreadPool { r -> Thread(r, "identity-stand-in").apply { isDaemon = true } }
    }
}
