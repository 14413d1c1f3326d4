package app.core

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/**
 * Reads a web project whose site sits in a folder of the archive (dist/, build/, public/ or one
 * top folder): the shallowest folder holding index.html becomes the site root.
 */
class WebContainerBuilder(@Suppress("unused") private val context: Context) {

    class Result(val files: Map<String, ByteArray>, val assets: Map<String, File>)

    fun build(zip: File): Result {
        val paths = HostingBundleScan.entryPaths(zip)
        val index = paths.filter { it == "index.html" || it.endsWith("/index.html") }
            .filterNot { it.contains("node_modules/") }
            .minByOrNull { it.count { c -> c == '/' } }
            ?: throw SiteHostingClient.HostingException("This project has no index.html to serve.")
        val root = index.removeSuffix("index.html")
        val files = LinkedHashMap<String, ByteArray>()
        ZipFile(zip).use { z ->
            z.entries().asSequence().filterNot { it.isDirectory }.forEach { e ->
                val path = e.name.replace('\\', '/').removePrefix("/")
                if (!path.startsWith(root) || path.contains("..")) return@forEach
                val rel = path.removePrefix(root)
                if (rel.isEmpty() || rel == "manifest.json") return@forEach
                files[rel] = z.getInputStream(e).use { it.readBytes() }
            }
        }
        files["manifest.json"] = HostingBundleScan.manifest(files.mapValues { it.value.size.toLong() }, "", "", false)
        return Result(files, emptyMap())
    }
}
