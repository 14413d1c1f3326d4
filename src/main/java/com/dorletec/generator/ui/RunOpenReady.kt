package com.dorletec.generator.ui

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.dorletec.generator.data.AppProjectIndex

/**
 * Resolves the APK of a ready record in the background, then opens the update wizard on it
 * unless the activity is already going away.
 */
internal suspend fun UpdateAppActivity.runOpenReady(
    progress: AlertDialog,
    ref: AppProjectIndex.RecordRef,
    entry: AppProjectIndex.Entry,
) {
    // The work runs off the main thread; the activity can finish while it is suspended here.
    val apk = withContext(Dispatchers.IO) { openReadyApk(ref, entry) }
    // Dismissed before the finishing check so the dialog is closed even when the activity is going
    // away.
    dismissSafely(progress, this@runOpenReady)
    // The wizard is only started on an activity that is still alive.
    if (isFinishing || isDestroyed) return
    startWizard(ref, apk)
}
