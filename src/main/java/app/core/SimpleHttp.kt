/*
 * Each GET opens its own HttpURLConnection and reads the body fully into memory, returning the
 * status code with the raw bytes. Client keeps no state between calls.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Minimal blocking HTTP GET with a time and size bound. */
object SimpleHttp {

    class Response(private val code: Int, private val body: ByteArray) {
        fun code(): Int = code
        fun body(): ByteArray = body
    }

    class Client {
        /** Reads at most [maxBodyBytes] of the body; redirects are followed. Throws on I/O failure. */
        fun get(url: String, timeoutMillis: Int = 10_000, maxBodyBytes: Int = 1_000_000): Response {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
            }
            try {
                val code = conn.responseCode
                // Error statuses read errorStream, so a 4xx or 5xx body is still returned;
                // errorStream may be null, which gives an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val out = ByteArrayOutputStream()
                stream?.use { input ->
                    val buf = ByteArray(8192)
                    while (out.size() < maxBodyBytes) {
                        // Each read asks only for what is left under the cap, so the body never
                        // exceeds it: with a 1,000,000 byte cap and 995,000 bytes read, the next
                        // read asks for 5,000. A longer body is cut off without any sign in the
                        // Response.
                        val n = input.read(buf, 0, minOf(buf.size, maxBodyBytes - out.size()))
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                }
                return Response(code, out.toByteArray())
            } finally {
                // Runs even when responseCode or a read throws, so the connection is always let
                // go.
                conn.disconnect()
            }
        }
    }
}
