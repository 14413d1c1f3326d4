package app.core

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.util.concurrent.TimeUnit

/**
 * Android's HttpURLConnection is built on OkHttp and accepts PATCH (GitHub's ref update); the
 * JDK's does not. Tests route http:// through this OkHttp-backed connection so the app's own
 * HTTP code runs as it does on a device.
 */
object AndroidLikeHttp {
    /**
     * A single client is shared by every connection, with a 30-second read timeout.
     */
    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    fun install() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so a system property marks
        // that it has already been installed.
        if (System.getProperty("host.androidLikeHttp") != null) return
        System.setProperty("host.androidLikeHttp", "1")
        URL.setURLStreamHandlerFactory(URLStreamHandlerFactory { protocol ->
            if (protocol != "http") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = Conn(u)
            }
        })
    }

    private class Conn(u: URL) : HttpURLConnection(u) {
        private val headers = LinkedHashMap<String, String>()
        private val body = ByteArrayOutputStream()
        private var response: Response? = null
        private var bytes: ByteArray = ByteArray(0)

        /**
         * Writes the method field directly, skipping the JDK's check that would reject PATCH.
         */
        override fun setRequestMethod(method: String) { this.method = method }
        override fun setRequestProperty(key: String, value: String) { headers[key] = value }
        /**
         * Adding replaces any earlier value, so each header carries a single value.
         */
        override fun addRequestProperty(key: String, value: String) { headers[key] = value }
        override fun getOutputStream(): OutputStream = body
        override fun usingProxy() = false
        override fun disconnect() { response?.close() }
        override fun connect() {
            // Only the first call runs the request; later calls reuse the stored response.
            if (response != null) return
            val type = headers["Content-Type"]?.toMediaTypeOrNull()
            // GET and HEAD are sent without a body, since OkHttp does not allow one for them.
            val reqBody = if (method == "GET" || method == "HEAD") null else body.toByteArray().toRequestBody(type)
            val r = client.newCall(Request.Builder().url(url).headers(headers.toHeaders()).method(method, reqBody).build()).execute()
            // The body is read fully here, and the code and message are copied into the inherited
            // fields so that the base class getters see them.
            bytes = r.body?.bytes() ?: ByteArray(0)
            response = r
            responseCode = r.code
            responseMessage = r.message
        }
        override fun getResponseCode(): Int { connect(); return response!!.code }
        override fun getInputStream(): InputStream {
            connect()
            // Like the JDK's connection, a status of 400 or more throws here, and the body stays
            // readable through getErrorStream.
            if (response!!.code >= 400) throw java.io.IOException("HTTP ${response!!.code}")
            return bytes.inputStream()
        }
        override fun getErrorStream(): InputStream? { connect(); return if (response!!.code >= 400) bytes.inputStream() else null }
        override fun getHeaderField(name: String): String? { connect(); return response!!.header(name) }
    }
}
