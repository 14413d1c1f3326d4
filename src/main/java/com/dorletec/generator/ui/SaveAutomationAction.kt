/*
 * Sends the automation dialog's fields to the client, treating a null existing as a new automation
 * and anything else as an update. On success the dialog closes, a created or saved toast appears
 * and the automations reload. On failure an error dialog appears instead.
 */
package com.dorletec.generator.ui

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.core.AppMintPushClient
import app.core.ResourceIds
import app.core.ThemeRes
import com.google.gson.JsonObject

internal suspend fun saveAutomationAction(
    activity: PushNotificationsActivity,
    app: AppMintPushClient.PushApp,
    existing: AppMintPushClient.Automation?,
    etName: EditText,
    kind: String,
    trigger: JsonObject,
    message: JsonObject,
    aud: PushAudienceEditor,
    swOn: SwitchCompat,
    dialog: AlertDialog,
    save: Button,
) {
    try {
        AppMintPushClient.saveAutomation(
            activity, app.packageName, existing?.id.orEmpty(),
            etName.text.toString().trim(), kind, trigger, message,
            aud.value().payload, swOn.isChecked,
        )
        dialog.dismiss()
        activity.toast(activity.getString(
            if (existing == null) ResourceIds.push_auto_created else ResourceIds.push_auto_saved,
        ))
        activity.loadAutomations()
    } catch (e: Exception) {
        // The dialog is not dismissed on failure, so the user can correct the fields and press
        // save again.
        save.isEnabled = true
        AlertDialog.Builder(activity, ThemeRes.dialogTheme).setTitle(activity.getString(ResourceIds.error_ops)).setMessage(e.message ?: activity.getString(ResourceIds.push_save_failed)).setPositiveButton(activity.getString(ResourceIds.ok), null).show()
    }
}
