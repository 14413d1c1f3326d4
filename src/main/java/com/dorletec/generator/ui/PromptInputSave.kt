/*
 * Saves the dialog's prompt text, either editing an existing prompt with its resolved image or
 * posting a new one, then closes the progress dialog and shows a toast with the outcome. On
 * success the prompts tab is reloaded and the input dialog closes; on a false result the input
 * dialog stays open. Any exception also closes the progress dialog and shows its message.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.widget.Toast
import app.core.ResourceIds
import kotlin.jvm.internal.Ref

internal suspend fun PromptsChallengeActivity.savePromptInput(
    isEdit: Boolean,
    promptId: String?,
    existingImageUrl: String,
    removeExistingImage: Ref.BooleanRef,
    progressDialog: ProgressDialog,
    dialog: AlertDialog,
    text: String
) {
    try {
        val success = if (isEdit) {
            // A newly picked visual wins over removing or keeping the existing one
            val finalImage = when {
                selectedVisualUri != null -> compressAndUploadImage(selectedVisualUri!!)
                removeExistingImage.element -> ""
                else -> existingImageUrl
            }
            // promptId must be non-null when editing, or the !! throws and the catch below handles
            // it.
            manager.editPrompt(promptId!!, text, finalImage)
        } else {
            manager.postPrompt("App", text, "app")
        }
        progressDialog.dismiss()
        if (success) {
            Toast.makeText(this, getString(if (isEdit) ResourceIds.promptUpdated else ResourceIds.promptAdded), Toast.LENGTH_SHORT).show()
            loadPromptsTab()
            dialog.dismiss()
        } else {
            Toast.makeText(this, getString(ResourceIds.promptSaveFailed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        progressDialog.dismiss()
        e.message
        Toast.makeText(this, getString(ResourceIds.promptSaveError, e.message), Toast.LENGTH_LONG).show()
    }
}
