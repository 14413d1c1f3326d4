package com.dorletec.generator.ui

import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.data.AppProjectIndex
import kotlinx.coroutines.withContext
import app.core.R
import app.core.lx1

/**
 * The lookup result drives both branches: no APK offers a manual pick, a found APK goes straight
 * to recovery.
 */
internal suspend fun UpdateAppActivity.findAndRecover(progress: AlertDialog, entry: AppProjectIndex.Entry) {
    val found = withContext(lx1.b()) { findAndRecoverApk(entry) }
    dismissSafely(progress, this)
    // The activity may have closed during the lookup, so no dialog or recovery runs after that.
    if (isFinishing || isDestroyed) return
    if (found == null) {
        AlertDialog.Builder(this, R.style.DialogTheme)
            .w(getString(R.string.apk_not_found_title))
            .i(
                getString(
                    R.string.apk_not_found_message,
                    entry.apkLocations().first().path().substringAfterLast('/')
                )
            )
            .s(getString(R.string.pick_apk)) { _, _ -> pickApk(entry) }
            .l(getString(R.string.cancel), null)
            .y()
        return
    }
    recover(found, entry, entry.apkLocations().first().path())
}
