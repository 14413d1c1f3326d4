package app.core

import java.util.Locale

/** Size limits of the site hosting publisher and their display. */
object HostingLimits {
    /** Largest local build archive the publisher reads. */
    const val LOCAL_BUILD_MAX_BYTES: Long = 50L * 1024 * 1024

    /** 512 → "512 B", 2048 → "2.0 KB", 9437184 → "9.0 MB". */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
