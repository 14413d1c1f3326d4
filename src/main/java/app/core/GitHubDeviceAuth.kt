package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** GitHub's OAuth device flow: a user code to enter on GitHub, then a polled access token. */
object GitHubDeviceAuth {

    data class DeviceCode(
        val deviceCode: String,
        val userCode: String,
        val verificationUri: String,
        val intervalSeconds: Int,
        val expiresInSeconds: Int,
    )

    /** The device flow needs an OAuth app client id. */
    fun isConfigured(): Boolean = ApiConfig.githubClientId.isNotBlank()

    suspend fun requestDeviceCode(): DeviceCode = withContext(Dispatchers.IO) {
        val j = post("/login/device/code", "client_id" to ApiConfig.githubClientId, "scope" to "repo")
        j.optString("error").takeIf { it.isNotBlank() }?.let { throw IllegalStateException(j.optString("error_description", it)) }
        DeviceCode(
            deviceCode = j.getString("device_code"),
            userCode = j.getString("user_code"),
            verificationUri = j.optString("verification_uri", "${ApiConfig.githubWebUrl}/login/device"),
            intervalSeconds = j.optInt("interval", 5),
            expiresInSeconds = j.optInt("expires_in", 900),
        )
    }

    /** Polls until the user approves (token), denies or the code expires (exception). */
    suspend fun pollForAccessToken(code: DeviceCode): String = withContext(Dispatchers.IO) {
        var interval = code.intervalSeconds.coerceAtLeast(1)
        val deadline = System.currentTimeMillis() + code.expiresInSeconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            val j = post(
                "/login/oauth/access_token",
                "client_id" to ApiConfig.githubClientId,
                "device_code" to code.deviceCode,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
            )
            val token = j.optString("access_token")
            if (token.isNotBlank()) return@withContext token
            when (val err = j.optString("error")) {
                "authorization_pending" -> {}
                "slow_down" -> interval += 5
                else -> throw IllegalStateException(j.optString("error_description").ifBlank { "GitHub sign-in failed ($err)." })
            }
            delay(interval * 1000L)
        }
        throw IllegalStateException("The GitHub code expired. Please try again.")
    }

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = (URL(ApiConfig.githubWebUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        return JSONObject(text.ifBlank { "{}" })
    }
}
