package com.dorletec.generator.ui

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.core.AppMintPushClient
import app.core.AppMintPushClient.PushApp
import app.core.ResourceIds
import app.core.ThemeRes

/** Stores the picked key file for [app] and marks the app as having credentials. */
internal suspend fun PushNotificationsActivity.applyKeyPick(app: PushApp, uri: Uri) {
    // The button is re-enabled in finally whether the upload succeeds or fails.
    try {
        AppMintPushClient.uploadCredentials(this, app.packageName, uri)
        toast(getString(ResourceIds.push_key_stored), true)
        // Mark the app as having a stored key and re-select its updated entry.
        apps = apps.map { if (it.packageName == app.packageName) it.copy(hasCredentials = true) else it }
        // first throws if app is not in apps, and the catch below reports that like an upload
        // failure.
        selectedApp = apps.first { it.packageName == app.packageName }
        syncKeyStatus()
    } catch (e: Exception) {
        // Refresh the key status on failure too, so the screen matches what is actually stored.
        syncKeyStatus()
        AlertDialog.Builder(this, ThemeRes.dialogTheme)
            .setTitle(getString(ResourceIds.push_key_error_title)).setMessage(e.message ?: getString(ResourceIds.push_key_default_error))
            .setPositiveButton(getString(ResourceIds.ok_button_label), null).show()
    } finally {
        keyButton.isEnabled = true
    }
}
