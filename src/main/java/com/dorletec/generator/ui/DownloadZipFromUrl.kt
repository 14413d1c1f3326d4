/*
 * Downloads a project's zip on the IO dispatcher, stores it as zip_projects/<id>.zip, syncs the
 * project with its resolved config, saves it and reloads the list. The progress dialog is
 * dismissed on success and on failure, where a toast shows the error. Cancellation is rethrown
 * untouched.
 */
package com.dorletec.generator.ui

import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import app.core.ResourceIds

import com.dorletec.generator.data.ZipProject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun ZipApkUpdaterActivity.downloadZipFromUrl(
    progressDialog: AlertDialog,
    project: ZipProject,
    url: String,
    progressBar: ProgressBar,
    progressText: TextView
) {
    try {
        val tempZipFile = withContext(Dispatchers.IO) {
            downloadZipFile(url, progressBar, progressText)
        }

        // If a later step fails, the catch block calls dismissSafely a second time.
        progressDialog.dismissSafely(this)

        val targetDir = File(filesDir, "zip_projects")
        targetDir.mkdirs()
        val targetFile = File(targetDir, "${project.id}.zip")
        // Overwrite replaces any earlier zip stored for the same project id.
        tempZipFile.copyTo(targetFile, overwrite = true)
        tempZipFile.delete()

        // Prefer the config merged with the zip's metadata, otherwise keep the stored one
        val fallbackConfig = deserializeConfig(project)
        val resolvedConfig = fallbackConfig?.let { mergeConfigWithZipMetadata(it, targetFile) }
            ?: fallbackConfig

        val updatedProject = syncProjectWithConfig(
            project,
            resolvedConfig,
            targetFile.absolutePath
        )
        localStorageManager.saveZipProject(updatedProject)

        Toast.makeText(this, getString(ResourceIds.projectUpdated, project.appName), Toast.LENGTH_SHORT).show()
        loadProjects()
    } catch (e: CancellationException) {
        // This must come before the generic catch, which would otherwise swallow cancellation and
        // show a failure toast.
        throw e
    } catch (e: Exception) {
        progressDialog.dismissSafely(this)
        Toast.makeText(this, getString(ResourceIds.downloadFailed, e.message.orEmpty()), Toast.LENGTH_LONG).show()
    }
}
