package app.core

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale

/** File extensions of picked files. */
object UriExtensions {
    /**
     * The extension (without dot, lower case) of the file at [uri]: from the provider's MIME type,
     * else from the last path segment, else "bin".
     */
    fun extensionOf(context: Context, uri: Uri): String {
        val fromMime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromMime.isNullOrBlank()) return fromMime.lowercase(Locale.ROOT)
        val segment = uri.lastPathSegment.orEmpty()
        val ext = segment.substringAfterLast('.', "")
        return if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() }) ext.lowercase(Locale.ROOT) else "bin"
    }
}
