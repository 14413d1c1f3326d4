/*
 * Checks that an APK, read as a zip archive, contains assets/config.json, and throws
 * IllegalStateException if it does not.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ApkConfigChecker {
    @Throws(IOException::class)
    fun checkConfigPresent(apkFile: File) {
        // The archive is closed even when the check throws, and an unreadable file raises
        // IOException here.
        ZipFile(apkFile).use { zipFile ->
            if (zipFile.getEntry("assets/config.json") == null) {
                throw IllegalStateException("assets/config.json is missing from the generated APK! App will crash. Please report this bug.")
            }
        }
    }
}
