/*
 * Reports earn events to the control server as a JSON POST sent from a background daemon thread.
 * trackOnce sends an event only the first time its event:key pair is seen, remembering pairs in an
 * in-memory set, while sendEventInBackground sends every time it is called. postEvent skips the
 * request when the stored user id is blank and ignores any exception.
 */
package app.core

import android.content.Context
import com.dorletec.generator.data.LocalStorageManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object EarnEventTracker {
    private val API_BASE_URL get() = ApiConfig.controlBaseUrl
    private val sentEvents = mutableSetOf<String>()

    fun trackOnce(ctx: Context, event: String, key: String) {
        val dedupeKey = "$event:$key"
        // add returns false for a pair already in the set, so trackOnce(ctx, "share", "42") twice
        // posts once, under "share:42".
        if (sentEvents.add(dedupeKey)) {
            sendEventInBackground(ctx, event)
        }
    }

    fun sendEventInBackground(ctx: Context, event: String) {
        val context = ctx.applicationContext
        Thread {
            postEvent(context, event)
        }.apply {
            // A daemon thread does not keep the process's JVM alive while the request is pending.
            isDaemon = true
        }.start()
    }

    private fun postEvent(ctx: Context?, event: String) {
        try {
            val deviceId = LocalStorageManager(ctx!!).getAppMintUserId()
            if (deviceId.isBlank()) return

            // The body holds only the stored user id and the event name; the key passed to
            // trackOnce is not sent.
            val connection = URL("$API_BASE_URL/app/earn-event").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { outputStream ->
                val body = JSONObject()
                    .put("deviceId", deviceId)
                    .put("event", event)
                outputStream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            // Reading the response code completes the request
            connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
        }
    }
}
