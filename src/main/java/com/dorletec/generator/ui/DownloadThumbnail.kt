package com.dorletec.generator.ui

import android.graphics.Bitmap
import com.dorletec.generator.StreamUtils
import java.net.HttpURLConnection
import java.net.URL

/** Fetches + decodes a thumbnail; null on any failure. */
internal suspend fun RemoteUpdateEditorActivity.downloadThumbnail(url: String): Bitmap? = try {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 8000
    conn.readTimeout = 15000
    // 12582912 bytes is 12 MiB. contentLengthLong is -1 when no length is declared, which passes
    // this check.
    val bytes = try {
        // Reject up front from the declared length (when present)...
        if (conn.contentLengthLong > 12582912L) {
            null
        } else {
            // ...and cap the actual read as well, since a server can omit or
            // misreport Content-Length.
            conn.inputStream.use {
                StreamUtils.readLimited(it, 12582912L)
            }
        }
    } finally {
        // Runs even when the read throws, so the connection is always released.
        conn.disconnect()
    }
    if (bytes == null) null else decodeThumbnail(bytes)
} catch (_: Throwable) {
    null
}
