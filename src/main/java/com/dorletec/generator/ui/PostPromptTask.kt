/*
 * Uploads any selected visual first, then posts the prompt through the manager with the selected
 * type and the media URL. The progress dialog is dismissed on every outcome. Only success reloads
 * the prompts tab and closes the dialog, while failure or an exception just shows a toast.
 */
package com.dorletec.generator.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.widget.Toast

import app.core.ResourceIds

import kotlin.jvm.internal.Ref

internal class PostPromptTask(
    private val activity: PromptsChallengeActivity,
    private val appName: String,
    private val promptText: String,
    private val selectedType: Ref.ObjectRef<String>,
    private val progressDialog: ProgressDialog,
    private val dialog: Dialog
) {

    public suspend fun invoke() {
        try {
            // Stays empty when no visual is selected, so the post goes out with no media.
            var mediaUrl = ""
            activity.selectedVisualUri?.let { uri ->
                mediaUrl = activity.compressAndUploadImage(uri)
            }
            // selectedType is read at call time, so its latest value is used.
            val success = activity.manager.postPrompt(appName, promptText, selectedType.element, mediaUrl)
            progressDialog.dismiss()
            if (success) {
                Toast.makeText(activity, activity.getString(ResourceIds.postSuccessMessage), Toast.LENGTH_SHORT).show()
                activity.loadPromptsTab()
                dialog.dismiss()
            } else {
                Toast.makeText(activity, activity.getString(ResourceIds.postFailedMessage), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            progressDialog.dismiss()
            Toast.makeText(activity, activity.getString(ResourceIds.postErrorMessage, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
