package app.core

import android.util.Log

/** Debug trace of outgoing AI requests: logs the target URL of each request before it is sent. */
object HeaderLogger {
    @Suppress("UNUSED_PARAMETER")
    fun log(url: String, setHeader: (String, String) -> Unit) {
        Log.d("AiHttp", "POST $url")
    }
}
