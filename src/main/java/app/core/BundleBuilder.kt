package app.core

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/**
 * Reads a built app bundle (site at the archive root) into the files to host, plus its
 * manifest.json. Returns the in-memory files and (none here) on-disk assets.
 */
class BundleBuilder(@Suppress("unused") private val context: Context) {
    fun build(zip: File, appId: String, appName: String, localized: Boolean): Pair<Map<String, ByteArray>, Map<String, File>> {
        val files = LinkedHashMap<String, ByteArray>()
        ZipFile(zip).use { z ->
            z.entries().asSequence().filterNot { it.isDirectory }.forEach { e ->
                val path = e.name.replace('\\', '/').removePrefix("/")
                if (path.isEmpty() || path.contains("..") || path == "manifest.json") return@forEach
                files[path] = z.getInputStream(e).use { it.readBytes() }
            }
        }
        files["manifest.json"] = HostingBundleScan.manifest(files.mapValues { it.value.size.toLong() }, appId, appName, localized)
        return files to emptyMap()
    }
}
