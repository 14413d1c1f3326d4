package app.core

import java.io.File
import java.util.zip.ZipFile

/** Tells a built app bundle (its site at the archive root) from other web archives. */
object HostingBundleScan {
    /** Normalized file paths of [zip], skipping directories and unsafe paths. */
    fun entryPaths(zip: File): List<String> = ZipFile(zip).use { z ->
        z.entries().asSequence().filterNot { it.isDirectory }
            .map { it.name.replace('\\', '/').removePrefix("/") }
            .filter { it.isNotEmpty() && !it.contains("..") }
            .toList()
    }

    /** A built bundle serves index.html from its root. */
    fun looksLikeAppBundle(zip: File): Boolean = runCatching { "index.html" in entryPaths(zip) }.getOrDefault(false)

    /** manifest.json of a hosted bundle: app, name and each file's size. */
    fun manifest(files: Map<String, Long>, appId: String, appName: String, localized: Boolean): ByteArray =
        org.json.JSONObject()
            .put("appId", appId)
            .put("appName", appName)
            .put("localized", localized)
            .put("files", org.json.JSONObject().apply { files.forEach { (p, s) -> put(p, s) } })
            .toString().toByteArray(Charsets.UTF_8)
}
