package com.dorletec.generator.ui

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import app.core.ResourceIds
import kotlinx.coroutines.withContext
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.ProjectRestore

/**
 * Resolves the picked URI to a local APK file in the background, then hands it to
 * [UpdateAppActivity.recover] together with the first known APK location of [target].
 */
internal suspend fun UpdateAppActivity.runRecoverFromPicked(
    progress: AlertDialog,
    target: AppProjectIndex.Entry?,
    uri: Uri,
) {
    // Runs off the main thread; a null result means no local APK could be made from the URI.
    val extracted = withContext(Dispatchers.IO) {
        ProjectRestore.extractApk(this@runRecoverFromPicked, uri.toString())
    }
    // Dismissed before the finishing check so the dialog never outlives the work.
    dismissSafely(progress, this@runRecoverFromPicked)
    if (isFinishing || isDestroyed) return
    val apk = extracted ?: return showError(
        getString(ResourceIds.cloud_project_referenced_apk_missing),
    )
    // With no target, or no known APK location, an empty path is passed.
    recover(apk, target, target?.apkLocations()?.firstOrNull()?.path.orEmpty())
}
