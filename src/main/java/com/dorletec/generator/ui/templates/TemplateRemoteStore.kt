package com.dorletec.generator.ui.templates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException

/**
 * The on-disk home of installed remote templates:
 *   `<root>/<id>/<manifest hash>/`   one complete copy, named like the release it came from
 *   `<root>/<id>/.part-<hash>-<ms>/` download in progress; ignored, and deleted by [cleanup]
 * A copy is only picked through [current], never by "the newest folder".
 *
 * Each copy carries a [MARKER] file in it: which files, which hashes, which shared files
 * came from the APK-bundled copy. A folder without a readable marker is not a copy.
 *
 * Nothing here is synchronized.
 */
class TemplateRemoteStore(val root: File) {

    companion object {
        const val MARKER = ".appmint-verified.json"
        private const val PART_PREFIX = ".part-"
    }

    data class Copy(
        val id: String,
        /** the manifest hash == the folder name */
        val hash: String,
        val dir: File,
        val installedAt: Long,
        /** file path → sha256, exactly what went through verification */
        val files: Map<String, String>,
        val sizes: Map<String, Long>,
        /** shared paths verified against the APK-bundled copy, not downloaded */
        val bundledShared: List<String>,
    )

    /**
     * Deletes every `.part-*` folder of [id] and every other entry except [keep] and those
     * [held] claims; removes the id folder once it is empty.
     */
    fun cleanup(id: String, keep: String?, held: (File) -> Boolean) {
        File(root, id).listFiles()?.forEach { child ->
            when {
                // `.part-*` entries are deleted even when [held] would claim them.
                child.name.startsWith(PART_PREFIX) -> child.deleteRecursively()
                // With a null [keep], only entries claimed by [held] survive. Plain files are
                // removed too, not just folders.
                child.name != keep && !held(child) -> child.deleteRecursively()
            }
        }
        /**
         * [isDirectory] is checked first, so a missing id folder is left alone.
         */
        File(root, id).run { if (isDirectory && list().isNullOrEmpty()) delete() }
    }

    /** Complete copies only — `.part-*` is invisible here by construction (not a sha name). */
    fun complete(id: String): List<Copy> {
        val dirs = File(root, id).listFiles()
            ?.filter { it.isDirectory && TemplateManifest.isSha(it.name) }.orEmpty()
        return dirs.mapNotNull { readMarker(id, it) }
    }

    private fun readMarker(id: String, dir: File): Copy? {
        val marker = dir.resolve(MARKER)
        if (!marker.isFile) return null
        return try {
            val obj = JsonParser.parseString(marker.readText()).asJsonObject
            // The marker must name this id and this exact folder, so a marker copied into another
            // hash folder is rejected.
            if (obj.get("id")?.asString != id || obj.get("hash")?.asString != dir.name) return null
            val files = linkedMapOf<String, String>()
            val sizes = hashMapOf<String, Long>()
            obj.getAsJsonArray("files").forEach { e ->
                val o = e.asJsonObject
                val path = o.get("path").asString
                // The forEach lambda is inline, so this returns null from readMarker: one unsafe
                // path discards the whole copy.
                if (!TemplateManifest.isSafePath(path)) return null
                files[path] = o.get("sha256").asString
                sizes[path] = o.get("size").asLong
            }
            // Every recorded file must be present at its recorded size; a copy with a file
            // gone is not usable.
            if (files.keys.any { p -> File(dir, p).let { !it.isFile || it.length() != sizes[p] } }) return null
            Copy(
                id = id, hash = dir.name, dir = dir,
                installedAt = obj.get("installedAt")?.asLong ?: 0L,
                files = files, sizes = sizes,
                bundledShared = obj.getAsJsonArray("bundledShared")?.map { it.asString }.orEmpty(),
            )
        } catch (_: Exception) {
            // A missing field, a wrong type or bad JSON all end up here, so a broken marker hides
            // the copy instead of throwing.
            null
        }
    }

    /** Exactly one current copy per template: the newest by installedAt, ties going to the
     *  first listed. A torn update leaves nothing here by construction — `.part-*` and
     *  markerless folders are excluded in [complete]. */
    fun current(id: String): Copy? {
        if (!TemplateCatalog.isValidId(id)) return null
        // A marker without installedAt counts as 0, so that copy loses to any stamped one.
        return complete(id).maxByOrNull { it.installedAt }
    }

    fun ids(): List<String> =
        root.listFiles()?.filter { it.isDirectory && TemplateCatalog.isValidId(it.name) }
            .orEmpty().map { it.name }.filter { current(it) != null }.sorted()

    /**
     * Make the release whose hash is [TemplateManifest.Entry.hash] live, or return the copy
     * that already is:
     *
     *  1. shared files count as bundled only if every shared reference maps to the APK copy
     *     and [bundledSharedSha] matches its sha256; otherwise they are downloaded too.
     *  2. each file comes from [reuse] if its sha256 matches, else from [fetch]; size and
     *     sha256 must match the manifest.
     *  3. everything written is re-hashed on disk, the template hash is checked and
     *     template.json must pass [TemplateCatalog.parse].
     *  4. the marker is written into the `.part-*` folder, last.
     *  5. `.part-*` is renamed to `<hash>`. Only now can the copy be picked; on any failure
     *     the `.part-*` folder is deleted.
     */
    fun install(
        manifest: TemplateManifest,
        entry: TemplateManifest.Entry,
        bundledSharedSha: (String) -> String?,
        reuse: (String) -> ByteArray?,
        fetch: (String) -> ByteArray,
        now: Long = System.currentTimeMillis(),
    ): Copy {
        require(TemplateCatalog.isValidId(entry.id)) { "bad template id" }
        val idDir = File(root, entry.id)
        // The release is already live: hand back that copy.
        current(entry.id)?.takeIf { it.hash == entry.hash }?.let { return it }
        if (!idDir.isDirectory && !idDir.mkdirs()) throw IOException("cannot create ${idDir.name}")
        val part = File(idDir, ".part-${entry.hash}-$now")
        part.deleteRecursively() // a crashed attempt can leave this very name behind
        if (!part.mkdirs()) throw IOException("cannot create download folder")
        try {
            // Shared files are taken from the APK-bundled copy only if every shared reference
            // matches it, path mapping and hash; otherwise all of them are downloaded.
            val allTracked = entry.shared.all {
                // All or nothing: one shared entry with the wrong mapping or hash sends every
                // shared file to download. An empty shared list counts as tracked.
                TemplateShared.FILES[it.path] == it.from && bundledSharedSha(it.from) == it.sha256
            }
            val toDownload = entry.files.map { Triple(it.path, it.size, it.sha256) } +
                if (allTracked) emptyList()
                else entry.shared.map { Triple(it.path, it.size, it.sha256) }
            val prefix = part.canonicalPath + File.separator
            val files = linkedMapOf<String, String>()
            val sizes = mutableMapOf<String, Long>()

            for ((path, size, sha) in toDownload) {
                // Reused bytes are re-hashed, so a stale cache entry falls through to fetch.
                val bytes = reuse(sha)?.takeIf { TemplateManifest.sha256Hex(it) == sha }
                    ?: fetch(manifest.blobUrl(sha))
                if (bytes.size.toLong() != size) throw IOException("$path: ${bytes.size} bytes, manifest says $size")
                if (TemplateManifest.sha256Hex(bytes) != sha) throw IOException("$path: sha256 mismatch")
                val dest = File(part, path)
                // Canonical paths resolve "..", and the trailing separator stops a sibling such as
                // ".part-x2" from passing as inside ".part-x".
                if (!dest.canonicalPath.startsWith(prefix)) throw IOException("$path leaves the folder")
                dest.parentFile?.takeIf { !it.isDirectory }?.let { if (!it.mkdirs()) throw IOException("cannot create folder for $path") }
                dest.writeBytes(bytes)
                files[path] = sha
                sizes[path] = size
            }

            // Re-hash what is actually on disk, then check the template hash and template.json.
            val onDisk = linkedMapOf<String, String>()
            for ((path, sha) in files) {
                val f = File(part, path)
                if (f.length() != sizes[path] || TemplateManifest.sha256Hex(f.readBytes()) != sha) {
                    throw IOException("$path changed on disk")
                }
                onDisk[path] = sha
            }
            // Bundled shared files are not in this folder; their manifest hashes still count
            // toward the template hash.
            if (allTracked) entry.shared.forEach { onDisk[it.path] = it.sha256 }
            if (TemplateManifest.templateHash(onDisk) != entry.hash) throw IOException("template hash mismatch")
            // If template.json was not written, readText throws an IOException, and the part
            // folder is removed below.
            TemplateCatalog.parse(entry.id, part.resolve("template.json").readText())
                ?: throw IOException("template.json is not valid")

            // A crash before this point leaves a folder that readMarker rejects.
            part.resolve(MARKER).writeText(JsonObject().apply {
                addProperty("id", entry.id); addProperty("hash", entry.hash); addProperty("installedAt", now)
                add("files", JsonArray().also { ja ->
                    files.forEach { (p, s) ->
                        ja.add(JsonObject().apply { addProperty("path", p); addProperty("size", sizes[p]); addProperty("sha256", s) })
                    }
                })
                add("bundledShared", JsonArray().also { if (allTracked) entry.shared.forEach { s -> it.add(s.path) } })
            }.toString())

            val dest = File(idDir, entry.hash)
            // A leftover folder with this hash that is not the live copy is replaced.
            if (dest.exists() && !dest.deleteRecursively()) throw IOException("cannot replace ${dest.name}")
            if (!part.renameTo(dest)) throw IOException("cannot switch to ${dest.name}")
            return readMarker(entry.id, dest)?.copy(installedAt = now)
                ?: throw IOException("switched copy is not readable")
        } finally {
            // After a successful rename the part folder is gone, so this deletes only on failure.
            if (part.exists()) part.deleteRecursively()
        }
    }
}
