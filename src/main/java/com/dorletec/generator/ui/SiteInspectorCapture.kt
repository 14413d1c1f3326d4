package com.dorletec.generator.ui

import android.util.Base64
import app.core.ResourceIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads a Site-Inspector capture file off the main thread and, if it could
 * be read, attaches it base64-encoded as a screenshot and adds the info
 * bubble.
 */
internal class SiteInspectorCapture(
    private val activity: AiAppCreationActivity,
    private val path: String,
) {
    suspend fun run() {
        // Any read failure becomes null and returns without changing the attachment, mode or
        // bubbles.
        val bytes = withContext(Dispatchers.IO) {
            try {
                File(path).readBytes()
            } catch (e: Exception) {
                null
            }
        } ?: return
        // NO_WRAP keeps the base64 text on one line, with no line breaks inside it.
        activity.attachedImageBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        activity.attachedImageName = "website capture"
        activity.startMode = "screenshot"
        activity.addInfoBubble(activity.getString(ResourceIds.site_inspector_capture_attached))
    }
}
