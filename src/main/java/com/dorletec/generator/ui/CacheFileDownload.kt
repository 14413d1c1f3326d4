/*
 * Downloads the prompt's imageUrl over HTTP into a new file in the activity's cache directory and
 * returns it; ShareMediaTask runs it on the IO dispatcher. Any status other than 200 throws, and a
 * failed copy deletes the partial file before rethrowing.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.PromptsChallengeManager

import java.io.File
import java.io.FileOutputStream

internal class CacheFileDownload(
    private val prompt: PromptsChallengeManager.Prompt,
    private val isVideo: Boolean,
    private val activity: PromptsChallengeActivity
) {

    public suspend fun download(): File {
        val url = java.net.URL(prompt.imageUrl)
        val connection = url.openConnection() as java.net.HttpURLConnection
        // Both timeouts are in milliseconds, so connecting and each read wait at most 15 seconds.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.connect()

        if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) {
            throw Exception("HTTP Error Code: ${connection.responseCode}")
        }

        val inputStream = connection.getInputStream()
        val extension = if (isVideo) ".mp4" else ".jpg"
        // The timestamp keeps file names distinct across calls, and the extension follows isVideo,
        // as does the MIME type set when sharing.
        val tempMedia = File(activity.cacheDir, "AppMint_AI_Share_${System.currentTimeMillis()}$extension")
        val outputStream = try {
            FileOutputStream(tempMedia)
        } catch (e: Exception) {
            inputStream.close()
            connection.disconnect()
            throw e
        }

        val buffer = ByteArray(4096)
        var bytesRead: Int
        try {
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            // Closing inside the try means a failed flush or close also counts as a failed
            // download.
            outputStream.close()
        } catch (e: Exception) {
            // The partial file is removed so a failed copy leaves nothing in the cache.
            runCatching { outputStream.close() }
            tempMedia.delete()
            throw e
        } finally {
            runCatching { inputStream.close() }
            connection.disconnect()
        }
        return tempMedia
    }
}
