package app.core

import java.net.HttpURLConnection
import java.net.URL

/** A transport failure of [SupabaseRemote.RemoteTransport]. */
class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** [SupabaseRemote.RemoteTransport] on HttpURLConnection (Supabase hosts routed through [ApiConfig.supabaseUrl]). */
object DefaultTransport : SupabaseRemote.RemoteTransport {
    override fun request(url: String, method: String, headers: Map<String, String>, body: ByteArray?): Pair<Int, String> =
        send(url, method, headers, body)

    override fun get(url: String): Pair<Int, String> = send(url, "GET", emptyMap(), null)

    private fun send(url: String, method: String, headers: Map<String, String>, body: ByteArray?): Pair<Int, String> {
        try {
            val c = URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
                if (body != null) {
                    c.doOutput = true
                    c.outputStream.use { it.write(body) }
                }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            throw TransportException(e.message ?: e.javaClass.simpleName, e)
        }
    }
}

/** Size messages for Remote Update bundles (45 MB cap). */
object BundleSizeFormat {
    const val MAX_BYTES = 45L * 1024 * 1024

    fun rejectionMessage(size: Long): String =
        "bundle too large: ${HostingLimits.formatBytes(size)} (limit ${HostingLimits.formatBytes(MAX_BYTES)})"

    /** The message for a picked pack over the cap; [size] null when only the read found it out. */
    fun tooLarge(size: Long?): String =
        if (size != null) rejectionMessage(size) else "bundle too large (limit ${HostingLimits.formatBytes(MAX_BYTES)})"

    /** A picked pack as a bundle zip: a zip stays as it is, a single page becomes the zip's index.html. */
    fun zip(bytes: ByteArray): ByteArray {
        if (bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() && bytes[2] == 3.toByte() && bytes[3] == 4.toByte()) return bytes
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("index.html"))
            z.write(bytes)
            z.closeEntry()
        }
        return out.toByteArray()
    }
}

/** Size messages for Remote Update images (4 MB cap). */
object ImageSizeFormat {
    const val MAX_BYTES = 4L * 1024 * 1024

    fun rejectionMessage(size: Long): String =
        "image too large: ${HostingLimits.formatBytes(size)} (limit ${HostingLimits.formatBytes(MAX_BYTES)})"
}
