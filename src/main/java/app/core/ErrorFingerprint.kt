package app.core

import java.security.MessageDigest

/** Groups runtime error reports and spots the ones caused by outdated devices. */
object ErrorFingerprint {

    /** The same error with different numbers, ids or quoted values gets the same signature. */
    fun signatureOf(message: String): String {
        val normalized = message.lowercase()
            .replace(Regex("\"[^\"]*\"|'[^']*'"), "'_'")
            .replace(Regex("https?://\\S+"), "url")
            .replace(Regex("\\d+"), "#")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(200)
        return MessageDigest.getInstance("SHA-1").digest(normalized.toByteArray())
            .joinToString("") { String.format("%02x", it) }.take(12)
    }

    /** Errors an old WebView raises on modern syntax or APIs: the device, not the app, is at fault. */
    fun isDeviceFloor(text: String): Boolean {
        val t = text.lowercase()
        return DEVICE_FLOOR_MARKERS.any { it in t }
    }

    private val DEVICE_FLOOR_MARKERS = listOf(
        "unexpected token '?'",
        "unexpected token '.'",
        "structuredclone is not defined",
        ".at is not a function",
        "replaceall is not a function",
        "resizeobserver is not defined",
    )
}
