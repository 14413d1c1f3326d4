package com.dorletec.generator.ui

import android.net.Uri
import android.widget.Toast
import app.core.ResourceIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports a website project's generated code as a zip and reports the outcome in a toast. */
class SiteCodeExporter(
    private val activity: AiAppCreationActivity,
    private val slug: String,
    private val files: Map<String, String>,
) {

    suspend fun run() {
        // Toasts here and below need a looper thread, so run() must start on the main thread.
        Toast.makeText(activity, activity.getString(ResourceIds.site_code_download_starting), Toast.LENGTH_SHORT).show()
        val uri: Uri? = try {
            // Only zipping and publishing move to IO; the toasts stay on the caller's context.
            withContext(Dispatchers.IO) {
                SiteCodeBundleUri(activity, files, slug).run()
            }
        } catch (e: Exception) {
            null // a failed export is reported below like a missing uri
        }
        if (uri != null) {
            Toast.makeText(activity, activity.getString(ResourceIds.site_code_downloaded_format, slug), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, activity.getString(ResourceIds.download_failed), Toast.LENGTH_LONG).show()
        }
    }
}
