/*
 * Looks for the entry's APK off the main thread, then closes the progress dialog. If a file turns
 * up, the project is recovered from it. Otherwise a dialog names the expected file and lets the
 * user pick an APK by hand.
 */
package com.dorletec.generator.ui

import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.data.AppProjectIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.core.R

internal suspend fun UpdateAppActivity.findAndRecover(progress: AlertDialog, entry: AppProjectIndex.Entry) {
    val found = withContext(Dispatchers.IO) { findAndRecoverApk(entry) }
    dismissSafely(progress, this)
    // The search can outlast the activity, so nothing more is shown once it is finishing or
    // destroyed.
    if (isFinishing || isDestroyed) return
    if (found == null) {
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle(getString(R.string.apk_not_found_title))
            .setMessage(
                getString(
                    R.string.apk_not_found_message,
                    entry.apkLocations().first().path().substringAfterLast('/')
                )
            )
            .setPositiveButton(getString(R.string.pick_apk)) { _, _ -> pickApk(entry) }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
        return
    }
    recover(found, entry, entry.apkLocations().first().path())
}
