/*
 * Streams an HTTP GET response into a file under the app's zip_downloads directory and reports
 * progress to the given views after every chunk it reads. The blocking reads run on whatever
 * dispatcher the caller supplies, while each progress update switches to the main dispatcher. The
 * connection is disconnected however the download ends.
 */
package com.dorletec.generator.ui

import android.widget.ProgressBar
import android.widget.TextView

import app.core.AppDirs
import app.core.ResourceIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun ZipApkUpdaterActivity.downloadZipFile(
    url: String,
    progressBar: ProgressBar,
    progressText: TextView
): File {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
    connection.apply {
        connectTimeout = 30000
        readTimeout = 60000
        requestMethod = "GET"
        setRequestProperty("User-Agent", "DorleTec/1.0")
    }

    // Any status other than 200 aborts with a localized message that carries the code.
    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw Exception(getString(ResourceIds.downloadHttpError, connection.responseCode))
    }

    val totalSize = connection.contentLength.toLong()
    var downloadedSize = 0L
    // For example, .../app.zip?v=2 yields app.zip, while any name not ending in .zip becomes
    // downloaded.zip.
    val fileName = url.substringAfterLast('/').substringBefore('?')
        .takeIf { it.endsWith(".zip", ignoreCase = true) } ?: "downloaded.zip"
    val outputFile = File(AppDirs.subDir(filesDir, "zip_downloads"), fileName)

    connection.inputStream.use { input ->
        FileOutputStream(outputFile).use { output ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                downloadedSize += bytesRead
                // A val copy gives the main-thread block a fixed value to report.
                val progressSize = downloadedSize
                withContext(Dispatchers.Main) {
                    updateDownloadProgress(totalSize, progressSize, progressBar, progressText)
                }
            }
        }
    }

    return outputFile
    } finally {
        connection.disconnect()
    }
}
