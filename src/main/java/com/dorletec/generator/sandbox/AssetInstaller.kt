package com.dorletec.generator.sandbox

import android.content.Context
import app.core.AssetStreams
import app.core.R
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
Extracts bundled zip assets into a directory on disk.

  - SHA-256 checksum is verified before extraction.
  - Versioning uses a marker file (`.{markerName}.version`); extraction only
    happens on first install or when the version changes.
  - Failures are reported with a message via `SandboxResult.Failure`.
 */
object AssetInstaller {

    data class InstallResult(
        /** The directory the asset was extracted into. */
        val extractedInto: File,
        /** True when this call actually (re)extracted — false on a no-op cache hit. */
        val wasFreshInstall: Boolean,
    )

    /**
     * Installs a bundled zip asset into [destDirParent], gated by SHA-256
     * checksum and a versioning marker file.
     *
     * - No-ops cheaply returning `wasFreshInstall=false` when [version] matches
     *   the on-disk version marker.
     * - On version mismatch or first install: verifies [expectedSha256],
     *   extracts [assetPath] into [destDirParent], then writes a new version
     *   marker.
     */
    fun installAsset(
        context: Context,
        assetPath: String,
        expectedSha256: String,
        destDirParent: File,
        markerName: String,
        version: String,
    ): SandboxResult<InstallResult> {
        val versionMarker = File(destDirParent, ".$markerName.version")
        /**
         * The marker text is trimmed, so a trailing newline still matches. On a match, the
         * checksum and extraction are skipped, and files already on disk are not rechecked.
         */
        if (versionMarker.exists() && versionMarker.readText().trim() == version) {
            return SandboxResult.Success(InstallResult(extractedInto = destDirParent, wasFreshInstall = false))
        }

        return try {
            // The whole asset is hashed before anything on disk changes. On a mismatch, the
            // existing files and marker stay as they were.
            val checksumError = verifyChecksum(context, assetPath, expectedSha256)
            if (checksumError != null) {
                return SandboxResult.Failure(context.getString(R.string.sandbox_checksum_mismatch, checksumError))
            }

            // The marker is removed before extraction. If extraction fails partway, no marker is
            // left, so the next call extracts again.
            versionMarker.delete()
            destDirParent.mkdirs()

            val error = extractZip(context, assetPath, destDirParent)
            if (error != null) {
                return SandboxResult.Failure(error)
            }

            // The marker is written only after every entry has been extracted.
            versionMarker.writeText(version)
            destDirParent.absolutePath
            SandboxResult.Success(InstallResult(extractedInto = destDirParent, wasFreshInstall = true))
        } catch (e: Exception) {
            SandboxResult.Failure(
                message = "Asset install failed for $markerName: ${e.message}",
                cause = e,
            )
        }
    }

    /** Returns null on match, or an error message naming both digests on mismatch. */
    fun verifyChecksum(context: Context, assetPath: String, expected: String): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        AssetStreams.openAsset(context, assetPath).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte. The comparison ignores case, so an uppercase expected
        // digest also matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return if (actual.equals(expected, ignoreCase = true)) null
        else "Checksum mismatch for asset $assetPath: expected $expected got $actual"
    }

    private fun extractZip(context: Context, assetPath: String, destDir: File): String? {
        AssetStreams.openAsset(context, assetPath).use { input ->
            ZipInputStream(input).use { zipStream ->
                var entry = zipStream.nextEntry
                while (entry != null) {
                    val outFile = File(destDir, entry.name)
                    // Zip-slip guard: refuse any entry that escapes destDir.
                    val canonicalDest = destDir.canonicalPath
                    val canonicalOut = outFile.canonicalPath
                    // The separator is appended so that a sibling such as "dest2" can't pass the
                    // prefix test for "dest". An entry resolving to destDir itself is allowed.
                    if (!canonicalOut.startsWith(canonicalDest + File.separator) && canonicalOut != canonicalDest) {
                        // Entries already written before this one stay on disk. Since no marker
                        // exists, the next call retries.
                        return "Refusing zip-slip entry outside destination: ${entry.name}"
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        outFile.outputStream().use { out -> zipStream.copyTo(out) }
                    }
                    // This closes the current entry before nextEntry moves to the following one.
                    zipStream.closeEntry()
                    entry = zipStream.nextEntry
                }
            }
        }
        return null
    }
}
