/*
 * Shows download progress in the given views: a percentage plus sizes when the total size is
 * known, or only a byte count when it is not.
 */
package com.dorletec.generator.ui

import android.widget.ProgressBar
import android.widget.TextView

import app.core.ResourceIds

internal fun ZipApkUpdaterActivity.updateDownloadProgress(
    totalSize: Long,
    downloadedSize: Long,
    progressBar: ProgressBar,
    progressText: TextView
) {
    if (totalSize > 0) {
        // Multiplying before dividing keeps integer precision, so 512 KB of 2048 KB gives 25.
        val progress = (downloadedSize * 100 / totalSize).toInt()
        progressBar.progress = progress
        progressText.text = getString(
            ResourceIds.downloadProgressWithTotal,
            formatFileSize(downloadedSize),
            formatFileSize(totalSize),
            progress
        )
    } else {
        // Total size unknown: only show the downloaded amount
        progressText.text = getString(ResourceIds.downloadProgressBytes, formatFileSize(downloadedSize))
    }
}
