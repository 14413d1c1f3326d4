/*
 * Parses a JSON template catalog into validated entries and provides the hashing helpers used to
 * check template files. parse checks the schema number and base URL, then hands each template
 * object to entry(), which drops any that fails a check. For each entry, stagedShas merges its own
 * and shared file paths into one path-to-sha256 map, which templateHash folds into a single bundle
 * digest in the same hex form as Entry.hash. blobUrl builds download addresses from the stored
 * base, which parse makes sure ends in a slash.
 */
package com.dorletec.generator.ui.templates

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

/**
 * The template catalog manifest. Every field is validated on the way in;
 * entries that fail validation are dropped.
 */
data class TemplateManifest(val base: String, val templates: List<Entry>) {
    /** URL of a blob file, addressed by its sha256. */
    fun blobUrl(sha256: String) = "${base}blobs/$sha256"

    /**
     * entry() rejects any path that appears in both files and shared, so the two maps merged in
     * stagedShas never share a key.
     */
    data class Entry(
        val id: String,
        val title: String,
        val category: String,
        /** Bundle-level sha256. */
        val hash: String,
        val files: List<FileRef>,
        /** Files that name the `from` path they are cataloged under. */
        val shared: List<SharedRef>,
    ) {
        /** path -> sha256 across both groups. */
        fun stagedShas(): Map<String, String> = files.associate { it.path to it.sha256 } +
            shared.associate { it.path to it.sha256 }
    }
    data class FileRef(val path: String, val size: Long, val sha256: String)
    /** A shared file's `path`, together with the `from` path it is cataloged under. */
    data class SharedRef(val path: String, val from: String, val size: Long, val sha256: String)

    companion object {
        const val URL = "https://catalog.example/t/v1/index.json"
        const val SCHEMA = 1
        private val SHA = Regex("^[0-9a-f]{64}$")

        fun parse(json: String): TemplateManifest? {
            // Malformed JSON or a root that is not an object yields null instead of throwing.
            val root = try { JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject } catch (e: Exception) { return null } ?: return null
            // A missing, non-numeric or different schema value rejects the whole manifest.
            if (root.get("schema")?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asInt else null } != SCHEMA) return null
            val base = root.str("base")?.takeIf { it.startsWith("https://") || it.startsWith("http://") } ?: return null
            val arr = root.get("templates")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
            // Non-object items and invalid entries are skipped; distinctBy keeps the first entry
            // seen for each id.
            val entries = arr.mapNotNull { if (it.isJsonObject) entry(it.asJsonObject) else null }.distinctBy { it.id }
            return TemplateManifest(if (base.endsWith("/")) base else "$base/", entries)
        }

        private fun entry(o: JsonObject): Entry? {
            // The id must pass TemplateCatalog.isValidId and must not be "shared".
            val id = o.str("id")?.takeIf { TemplateCatalog.isValidId(it) && it != "shared" } ?: return null
            val hash = o.str("hash")?.takeIf(::isSha) ?: return null
            // mapNotNull is inline, so each return null inside the lambda exits entry() itself:
            // one bad file element, or a missing files array, drops the whole template.
            val files = (o.get("files") as? JsonArray)?.mapNotNull { e ->
                val f = e as? JsonObject ?: return null
                FileRef(
                    f.str("path")?.takeIf(::isSafePath) ?: return null,
                    f.num("size") ?: return null,
                    f.str("sha256")?.takeIf(::isSha) ?: return null,
                )
            } ?: return null
            // Shared files are optional and default to empty, but one malformed element still
            // drops the template.
            val shared = (o.get("shared") as? JsonArray)?.mapNotNull { e ->
                val f = e as? JsonObject ?: return null
                SharedRef(
                    f.str("path")?.takeIf(::isSafePath) ?: return null,
                    f.str("from")?.takeIf(::isSafePath) ?: return null,
                    f.num("size") ?: return null,
                    f.str("sha256")?.takeIf(::isSha) ?: return null,
                )
            } ?: emptyList()
            // index.html may come from either list.
            val names = (files.map(FileRef::path) + shared.map(SharedRef::path))
            if ("index.html" !in names) return null
            // template.json must be one of the template's own files, not a shared one.
            if ("template.json" !in files.map(FileRef::path)) return null
            // Any path listed twice, even across the two lists, rejects the entry.
            if (names.size != names.toSet().size) return null
            return Entry(id, o.str("title").orEmpty(), o.str("category").orEmpty(), hash, files, shared)
        }

        private fun JsonObject.str(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        /**
         * A non-numeric or negative size gives null.
         */
        private fun JsonObject.num(key: String): Long? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong?.takeIf { it >= 0 }

        /** Relative, traversal-free paths only. */
        fun isSafePath(p: String): Boolean =
            p.isNotEmpty() && p.length <= 300 && !p.startsWith("/") && '\\' !in p && '\u0000' !in p &&
                p.split('/').none { it.isEmpty() || it == "." || it == ".." }
        /**
         * Exactly 64 lowercase hex digits, so an uppercase digest fails.
         */
        fun isSha(s: String): Boolean = s.matches(SHA)

        /**
         * Writes each byte as two lowercase digits, high nibble first; 0xAB becomes "ab".
         */
        fun hex(d: ByteArray): String {
            val sb = StringBuilder(d.size * 2)
            for (b in d) {
                val v = b.toInt() and 0xff
                sb.append("0123456789abcdef"[v ushr 4]); sb.append("0123456789abcdef"[v and 0xf])
            }
            return sb.toString()
        }

        /**
         * Yields 64 lowercase hex characters, the form isSha accepts; templateHash feeds it one
         * "path\tsha\n" line per file sorted by path, so map iteration order cannot change the
         * digest.
         */
        fun sha256Hex(bytes: ByteArray): String {
            val d = MessageDigest.getInstance("SHA-256").digest(bytes)
            return hex(d)
        }

        /** Bundle-level hash over a path-sorted staged set. */
        fun templateHash(staged: Map<String, String>): String =
            sha256Hex(staged.entries.sortedBy { it.key }
                .joinToString("") { "${it.key}\t${it.value}\n" }
                .toByteArray(Charsets.UTF_8))
    }
}
