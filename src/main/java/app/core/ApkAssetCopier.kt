/*
 * Copies each non-directory entry under assets/ from an APK zip into a ZipOutputStream, renamed
 * under base/assets/, and can also read a single asset's bytes. The set of names that copyAssets
 * returns is what verifyCopiedAssets checks against the APK, so copyAssets has to run first on the
 * same file. Each method opens and closes its own ZipFile, but the output stream is left open for
 * the caller.
 */
package app.core

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ApkAssetCopier {

    /**
     * Names are relative to assets/ and are checked against the copied set, not against the APK.
     */
    val requiredAssets = listOf("config.json", "native-bridge.js")

    private fun isAssetEntry(entry: ZipEntry) = !entry.isDirectory && entry.name.startsWith("assets/")

    private fun assetName(entry: ZipEntry) = entry.name.removePrefix("assets/")

    @Throws(IOException::class)
    fun copyAssets(apk: File, zos: ZipOutputStream): Set<String> {
        val copied = mutableSetOf<String>()
        ZipFile(apk).use { zip ->
            for (entry in zip.entries()) {
                if (!isAssetEntry(entry)) continue
                val name = assetName(entry)
                // For example, assets/web/index.html is written as base/assets/web/index.html, and
                // the returned name is web/index.html.
                val target = ZipEntry("base/assets/$name")
                // A stored entry needs its sizes and CRC before it is written
                if (entry.method == ZipEntry.STORED) {
                    target.method = ZipEntry.STORED
                    target.size = entry.size
                    // Stored data is not compressed, so its compressed size is the same as its raw
                    // size.
                    target.compressedSize = entry.size
                    target.crc = entry.crc
                }
                zos.putNextEntry(target)
                // Only the entry's input stream is closed here, so zos stays open for the next
                // entry.
                zip.getInputStream(entry).use { it.copyTo(zos) }
                zos.closeEntry()
                copied.add(name)
            }
        }
        return copied
    }

    @Throws(IOException::class)
    fun readAsset(apk: File, assetPath: String): ByteArray? {
        ZipFile(apk).use { zip ->
            val entry = zip.getEntry("assets/$assetPath") ?: return null
            return zip.getInputStream(entry).use { it.readBytes() }
        }
    }

    @Throws(IOException::class, BundleValidationException::class)
    fun verifyCopiedAssets(apk: File, copied: Set<String>) {
        val source = ZipFile(apk).use { zip ->
            zip.entries().asSequence().filter(::isAssetEntry).map(::assetName).toSet()
        }
        // This is a set difference of the APK's asset names minus the copied ones, and the message
        // lists at most five of them.
        val lost = source - copied
        if (lost.isNotEmpty()) {
            throw BundleValidationException(
                "The App Bundle is missing ${lost.size} file(s) the APK has " +
                "(${lost.take(5)}). Please report this bug.")
        }
        // Every required asset has to have been copied as well
        val missing = requiredAssets.filter { it !in copied }.firstOrNull()
        if (missing != null) {
            throw BundleValidationException(
                "The App Bundle has no assets/$missing — the app would close on " +
                "launch after installing from Play. Please report this bug.")
        }
    }
}
