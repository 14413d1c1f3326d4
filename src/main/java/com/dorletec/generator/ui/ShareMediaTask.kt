/*
 * Downloads a prompt's media into the cache through CacheFileDownload on the IO dispatcher, then
 * offers it in the system share chooser as a FileProvider content URI, with the share text
 * attached. The progress dialog is dismissed on success and on failure, and any exception shows a
 * toast with its message.
 */
package com.dorletec.generator.ui

import android.app.ProgressDialog
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import com.dorletec.generator.data.PromptsChallengeManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.core.ResourceIds

internal class ShareMediaTask(
    private val progress: ProgressDialog,
    private val activity: PromptsChallengeActivity,
    private val prompt: PromptsChallengeManager.Prompt,
    private val isVideo: Boolean
) {

    public suspend fun invoke() {
        try {
            // Download the media into the cache directory off the main thread
            val file = withContext(Dispatchers.IO) {
                CacheFileDownload(prompt, isVideo, activity).download()
            }

            progress.dismiss()
            // The authority must match a declared FileProvider for packageName.fileprovider, or
            // getUriForFile throws and the error toast is shown.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = if (isVideo) "video/mp4" else "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, activity.getString(ResourceIds.shareText))
                // Lets the receiving app read the content URI without the file itself being
                // exposed.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(ResourceIds.shareChooserTitle)))
        } catch (e: Exception) {
            progress.dismiss()
            Toast.makeText(activity, activity.getString(ResourceIds.shareErrorMessage, e.message), Toast.LENGTH_SHORT).show()
        }
    }
}
