package com.dorletec.generator.ui.templates

import android.content.Context
import app.core.AppDirs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs a [TemplateFiles] tree into a zip with index.html at the root; template.json is left out
 * (see [packs]).
 */
object TemplateStaging {

    /** The staging dir name under the app's files dir. */
    const val STAGED_SUB = "templates"

    /**
     * Recursively lists a tree as relative paths. [list] returns the names under a path; a path with
     * no children (or a null result) is a leaf and is added unless it is the root. Sorted, so the
     * result is deterministic.
     */
    private fun walk(root: String, list: (String) -> Array<String>?, out: MutableList<String>, rel: String) {
        // The root is listed by its own path and every deeper path as root/rel.
        val kids = list(if (rel.isEmpty()) root else "$root/$rel").orEmpty()
        // An empty dir also lists nothing, so it is recorded as a leaf path.
        if (kids.isEmpty()) {
            // A root with no children gives an empty list rather than itself.
            if (rel.isNotEmpty()) out += rel
            return
        }
        // Example: root "t" holding index.html and js/a.js gives ["index.html", "js/a.js"].
        for (kid in kids.sorted()) walk(root, list, out, if (rel.isEmpty()) kid else "$rel/$kid")
    }

    /**
     * Every file under [root] as a relative path.
     */
    fun collectFiles(root: String, list: (String) -> Array<String>?): List<String> {
        val out = mutableListOf<String>()
        walk(root, list, out, "")
        return out
    }

    /** Whether a file goes into the zip: everything but template.json. */
    fun packs(rel: String): Boolean = rel != "template.json"

    /**
     * Writes the staged zip for [files] and returns it.
     */
    @Throws(IOException::class)
    fun stage(context: Context, files: TemplateFiles): File {
        val id = files.id
        require(TemplateCatalog.isValidId(id)) { "bad template id" }
        val zip = stagedFile(context.filesDir, id)
        // Written to a temp file and then swapped in, so a failed write never leaves a truncated zip.
        val tmp = File(zip.parentFile, "$id.zip.part")
        try {
            FileOutputStream(tmp).use { out -> writeZip(out, files.staged(), files::open) }
            // renameTo does not reliably replace an existing file, so the old zip is removed
            // first. Between the two steps no zip exists.
            if (zip.exists() && !zip.delete()) throw IOException("cannot replace ${zip.name}")
            if (!tmp.renameTo(zip)) throw IOException("cannot write ${zip.name}")
        } finally { if (tmp.exists()) tmp.delete() }
        return zip
    }

    /** The staged zip file for [id] under [filesDir]: `$STAGED_SUB/$id.zip`. */
    fun stagedFile(filesDir: File, id: String): File = File(AppDirs.subDir(filesDir, STAGED_SUB), "$id.zip")

    /**
     * Streams [files] into [out] as a zip, opening each one with [open]. Fails if there is no
     * index.html among the packed files.
     */
    @Throws(IOException::class)
    fun writeZip(out: OutputStream, files: List<String>, open: (String) -> InputStream) {
        // template.json is filtered out before the check, so index.html must be among the packed
        // files.
        val payload = files.filter(::packs)
        if ("index.html" !in payload) throw IOException("template has no index.html")
        ZipOutputStream(out).use { zip ->
            for (path in payload) {
                // Rejects absolute paths and empty or ".." segments.
                require(path.split('/').none { it == ".." || it.isEmpty() } && !path.startsWith("/")) { "bad path ${path}" }
                zip.putNextEntry(ZipEntry(path))
                // use closes only the input stream; the zip stream stays open for the next entry.
                open(path).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
