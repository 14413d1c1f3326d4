package com.dorletec.generator

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Persistent cache for the build's compiled outputs. Keyed by a digest of the
 * INPUT (file contents + pipeline flags + cache version), not the outcome.
 * Self-verifying: a corrupt or stale entry just misses and is deleted.
 */
internal object BuildOutputCache {
    private const val ROOT = "build_output_cache"
    private const val MANIFEST = "manifest.json"
    private const val SCHEMA_VERSION: Byte = 20 // bump to invalidate every cache entry

    data class Entry(
        val files: Map<String, ByteArray>,
        val smoked: Boolean,
        val rootId: String,
        /** assets/app tree rel path -> cached blob File (in the cache dir). */
        val assetFiles: Map<String, File>,
    )

    fun computeDigest(
        textFiles: Map<String, String>,
        assetDigest: String,
        sandboxPipeline: Boolean,
        devMode: Boolean,
    ): String {
        val md = MessageDigest.getInstance("SHA-256")
        for (path in textFiles.keys.sorted()) {
            md.update(path.toByteArray()); md.update(0)
            md.update(textFiles.getValue(path).toByteArray()); md.update(0)
        }
        md.update(assetDigest.toByteArray())
        md.update(if (sandboxPipeline) 1 else 0)
        md.update(if (devMode) 1 else 0)
        md.update(SCHEMA_VERSION)
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Cached outputs for [key], or null (cold cache, schema bump, corrupt entry). */
    fun loadCache(context: Context, key: String): Entry? {
        val dir = File(File(context.filesDir, ROOT), key)
        val manifest = File(dir, MANIFEST)
        if (!manifest.isFile) return null
        return try {
            val m = JSONObject(manifest.readText())
            val files = m.getJSONObject("files").let { fs ->
                buildMap {
                    for (k in fs.keys()) {
                        val f = File(dir, fs.getString(k))
                        check(f.isFile) { "missing blob for $k" }
                        put(k, f.readBytes())
                    }
                }
            }
            val assetFiles = m.optJSONObject("assets")?.let { fs ->
                buildMap {
                    for (k in fs.keys()) {
                        val f = File(dir, fs.getString(k))
                        check(f.isFile) { "missing blob for $k" }
                        put(k, f)
                    }
                }
            } ?: emptyMap()
            manifest.setLastModified(System.currentTimeMillis()) // LRU touch
            Entry(files, m.optBoolean("smoked", false), m.optString("rootId", "root"), assetFiles)
        } catch (e: Exception) {
            dir.deleteRecursively()
            null
        }
    }

    /** Flips the cached entry's smoke verdict to true. */
    fun markSmoked(context: Context, key: String) {
        try {
            val manifest = File(File(File(context.filesDir, ROOT), key), MANIFEST)
            if (!manifest.isFile) return
            manifest.writeText(JSONObject(manifest.readText()).put("smoked", true).toString())
        } catch (e: Exception) {
        }
    }

    /**
     * Store [files] (and [assetFiles] — src rel path -> file) under [key] (best
     * effort), LRU-pruning older cache dirs. Returns the cached asset blobs,
     * or null when the cache write itself failed.
     */
    fun saveCache(
        context: Context,
        key: String,
        files: Map<String, ByteArray>,
        smoked: Boolean,
        rootId: String,
        assetFiles: Map<String, File>,
    ): Map<String, File>? = try {
        val dir = File(File(context.filesDir, ROOT), key).apply { deleteRecursively(); mkdirs() }
        var n = 0
        val map = JSONObject()
        for ((path, bytes) in files) {
            val name = "f${n++}"; File(dir, name).writeBytes(bytes); map.put(path, name)
        }

        val assetMap = JSONObject()
        val cachedAssets = buildMap {
            for ((relPath, file) in assetFiles) {
                val name = "f${n++}"
                val dest = File(dir, name)
                file.copyTo(dest, overwrite = true)
                assetMap.put(relPath, name)
                put(relPath, dest)
            }
        }

        val manifest = JSONObject().put("smoked", smoked).put("rootId", rootId).put("files", map).put("assets", assetMap)
        File(dir, MANIFEST).writeText(manifest.toString())
        pruneOldCaches(context)
        cachedAssets
    } catch (e: Exception) {
        null
    }

    private fun pruneOldCaches(context: Context) {
        // Keep the 4 most recently used entries.
        File(context.filesDir, ROOT).listFiles { d -> d.isDirectory }
            ?.sortedByDescending { d -> File(d, MANIFEST).lastModified() }
            ?.drop(4)
            ?.forEach {
                it.deleteRecursively()
            }
    }
}
