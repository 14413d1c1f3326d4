package app.core

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

/** File-extension lookup for picked documents. */
object UriExtensions {
    /**
     * The provider's MIME type decides first (image/png → "png"); otherwise the extension of the
     * last path segment; "" when neither gives one.
     */
    fun extensionOf(context: Context, uri: Uri): String {
        val fromType = runCatching { context.contentResolver.getType(uri) }.getOrNull()
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromType.isNullOrBlank()) return fromType.lowercase()
        val last = uri.lastPathSegment ?: return ""
        val dot = last.lastIndexOf('.')
        return if (dot in 0 until last.length - 1) last.substring(dot + 1).lowercase() else ""
    }
}
