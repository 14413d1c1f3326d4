/*
 * Generates a keystore and a key info text file in a fresh cache staging folder, publishes both
 * through DownloadPublisher, and returns the keystore's published Uri as a Result. Any exception,
 * including a null Uri for the keystore, becomes a failure instead of propagating.
 */
package com.dorletec.generator

import android.net.Uri
import android.content.Context
import app.core.ApkSigner
import kotlinx.coroutines.CoroutineScope
import app.core.DownloadPublisher
import java.io.File

class SignKeyExportCoroutine(
    private val activity: Context,
    private val alias: String,
    private val password: CharArray,
    private val fileName: String,
    private val usePerPackageKey: Boolean,
    private val baseName: String
) : suspend (CoroutineScope) -> Result<Uri> {
    override suspend fun invoke(scope: CoroutineScope): Result<Uri> {
        // Clearing the folder first keeps files left from an earlier run out of the new export.
        val outDir = File(activity.cacheDir, "signkey_export").apply {
            deleteRecursively()
            mkdirs()
        }
        return try {
            val signer = ApkSigner(activity)
            val keyFile = signer.generateKeystore(alias, outDir, password, fileName, usePerPackageKey)
            val infoFile = signer.writeKeyInfo(outDir, fileName, alias, usePerPackageKey)

            val publisher = DownloadPublisher(activity)
            val uri = publisher.publish(keyFile, fileName, "application/x-pkcs12")
                ?: throw java.io.IOException("Downloads")
            // This publish result is not checked, so only the keystore's Uri decides success.
            publisher.publish(infoFile, "${baseName}_signkey_info.txt", "text/plain")
            Result.success(uri)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // The password is wiped and the staging folder removed whatever the outcome.
            password.fill('\u0000')
            outDir.deleteRecursively()
        }
    }
}
