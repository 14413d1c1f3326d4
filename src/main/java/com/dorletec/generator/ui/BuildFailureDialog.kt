package com.dorletec.generator.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.core.BuildLogger
import app.core.RemoteUpdateException
import com.dorletec.generator.R

/** The dialog a failed APK build ends with: what went wrong, and for a remote-update failure, how to go on. */
object BuildFailureDialog {

    /** The error's summary with OK; nothing is shown once the activity's window is gone. */
    fun show(activity: Activity, e: Throwable): AlertDialog? {
        if (!canShowWindowNow(activity)) return null
        return AlertDialog.Builder(activity)
            .setTitle(R.string.build_failed_title)
            .setMessage(activity.getString(R.string.build_failed_message, BuildLogger.errorSummary(e)))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** A remote-update failure: retry as it is, or turn remote update off and build again. */
    fun showRemoteUpdateFailure(activity: Activity, e: RemoteUpdateException, onRetry: () -> Unit, onDisableAndRetry: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.build_failed_title)
            .setMessage(activity.getString(R.string.remoteUpdateFailed, e.code, e.message))
            .setPositiveButton(R.string.build_failed_retry) { _, _ -> onRetry() }
            .setNeutralButton(R.string.build_failed_without_remote_update) { _, _ -> onDisableAndRetry() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
