package com.dorletec.generator.ui

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import app.core.ResourceIds
import kotlinx.coroutines.withContext
import com.dorletec.generator.data.ApkProjectRecovery
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.ui.UpdateAppActivity.Outcome
import com.dorletec.generator.ui.UpdateAppActivity.WrongApp
import java.io.File

/** Works out the recovery outcome for [apk] in the background and shows it, or the error. */
internal suspend fun UpdateAppActivity.runRecover(
    progress: AlertDialog,
    apk: File,
    target: AppProjectIndex.Entry?,
    lastApkPath: String,
) {
    // recoverOutcome returns errors as a failed Result, so they reach onFailure below rather than
    // being thrown here.
    val result = withContext(Dispatchers.IO) { recoverOutcome(apk, target, lastApkPath) }
    dismissSafely(progress, this@runRecover)
    // If the activity finished meanwhile, nothing is shown, not even an error.
    if (isFinishing || isDestroyed) return
    // Existing only ever holds an entry with a recordRef, so the `!!` below holds. WrongApp is
    // only thrown with a non-null target.
    result.fold(
        onSuccess = { outcome ->
            when (outcome) {
                // Reload the entries, then report what was recovered.
                is Outcome.Recovered -> {
                    // Reloaded first so the list already holds the restored record when the report
                    // shows.
                    load()
                    showRecoveryReport(outcome.restored, apk)
                }

                // A ready project already exists: open it with this APK and its signing conflict.
                is Outcome.Existing ->
                    openExistingWithApk(outcome.entry.recordRef!!, apk, outcome.conflict)
            }
        },
        onFailure = { e ->
            val msg = when (e) {
                is WrongApp -> getString(ResourceIds.update_app_apk_wrong_app, e.pkg,
                    target?.packageName.orEmpty())
                // The exception's own message already explains the problem.
                is ApkProjectRecovery.NotAnAppMintApk -> e.message.orEmpty()
                else -> getString(ResourceIds.update_app_unreadable, e.message ?: e.javaClass.simpleName)
            }
            showError(msg)
        },
    )
}
