/*
 * Builds an APK off the main thread, choosing a signed or unsigned exporter from the stored sign
 * key, and feeds progress back to the dialog's bar and status text. Back on the caller's context,
 * it records the APK path and opens the share flow before the toast.
 */
package com.dorletec.generator

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.core.ResourceIds
import kotlinx.coroutines.withContext

/**
 * Runs the APK build on the IO dispatcher, then dismisses the dialog, shares the
 * APK through its FileProvider URI and posts the confirmation toast. Any failure
 * dismisses the dialog and shows the error message.
 */
class ApkShareCoroutine(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val apkName: String,
    private val progressBar: ProgressBar,
    private val statusView: TextView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val apkFile = withContext(Dispatchers.IO) {
                val signKey = MainActivity.readSignKey(activity, apkName)
                // Signing needs a stored key with both a non-empty alias and a non-empty password,
                // so a key with an empty password falls back to the unsigned builder.
                val builder: ApkExporter = if (signKey != null && signKey.alias.isNotEmpty() && signKey.password.isNotEmpty()) {
                    SignedApkBuilder(activity, signKey)
                } else {
                    UnsignedApkBuilder(activity)
                }
                // The callback runs on the IO thread, so the view updates are posted to the UI
                // thread.
                builder.build(apkName) { progress, message ->
                    activity.runOnUiThread {
                        progressBar.progress = progress
                        statusView.text = message
                    }
                }
            }

            dialog.dismiss()

            // The authority must match a FileProvider declared for this package; otherwise
            // getUriForFile throws and the catch below reports the error.
            val apkUri: Uri =
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
            MainActivity.rememberApkPath(activity, apkName)
            MainActivity.shareApk(activity, apkUri)

            Toast.makeText(
                activity,
                activity.getString(ResourceIds.apkShared),
                Toast.LENGTH_SHORT
            ).show()
        } catch (builderError: Exception) {
            dialog.dismiss()
            Toast.makeText(
                activity,
                activity.getString(ResourceIds.apkBuildFailed, builderError.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
