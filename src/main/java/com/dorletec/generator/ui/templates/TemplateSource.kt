package com.dorletec.generator.ui.templates

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap

/**
 * How a template's files are found: a downloaded copy when one is installed, else the copy bundled
 * in the app's `assets/`. Template reads go through [resolve]/[open].
 */
object TemplateSource {

    /**
     * Subdir of the app's files dir that holds downloaded templates; see store.
     */
    const val REMOTE_DIR = "templates-remote"

    /**
     * Dir path → number of open holders. Kept in memory only.
     */
    private val held = Collections.synchronizedMap(HashMap<String, Int>())

    /**
     * A template's files: the downloaded copy when one is installed, else the bundled copy.
     * Null for an invalid id, the shared dir, or a template that is neither downloaded nor bundled.
     */
    fun resolve(ctx: Context, id: String): TemplateFiles? {
        // The shared dir sits beside the templates but is not one, so it never resolves.
        if (!TemplateCatalog.isValidId(id) || id == TemplateShared.DIR) return null
        // The application context's assets, so the snapshot does not keep an activity alive.
        val app = ctx.applicationContext
        val assets = app.assets
        val downloaded = store(ctx).current(id)?.let { DownloadedTemplateFiles(assets, it) }
        val bundled = if (isBundled(ctx, id)) BundledTemplateFiles(assets, id) else null
        return pick(downloaded, bundled)
    }

    fun store(ctx: Context): TemplateRemoteStore =
        TemplateRemoteStore(File(ctx.applicationContext.filesDir, REMOTE_DIR))

    /** [resolve]'s choice: the downloaded copy when present, else the bundled one. */
    fun <T> pick(downloaded: T?, bundled: T?): T? = downloaded ?: bundled

    /**
     * [resolve] plus the parsed template.json. Null when the files are missing, incomplete or unparsable.
     */
    fun open(ctx: Context, id: String): Pair<TemplateInfo, TemplateFiles>? {
        try {
            val files = resolve(ctx, id)
            // The chosen copy must have both files at the top level. A downloaded copy missing
            // either gives null; there is no fallback to the bundled copy.
            if (files == null || !files.hasTopLevel("index.html") || !files.hasTopLevel("template.json")) return null
            val info = TemplateCatalog.parse(id, files.readText("template.json")) ?: return null
            return info to files
        } catch (e: Exception) {
            e.message
            // Any failure while reading or parsing gives null, the same as a missing template.
            return null
        }
    }

    /** True when the id ships bundled in this build with an index.html. */
    fun isBundled(ctx: Context, id: String): Boolean = try {
        // A dir without index.html counts as not bundled. A null listing also gives false.
        ctx.assets.list("templates/$id")?.contains("index.html") == true
    } catch (e: IOException) {
        false
    }

    /**
     * Marks [files] (a snapshot from [resolve]) as open; [release] must follow.
     * A snapshot without a dir is a no-op.
     */
    fun hold(files: TemplateFiles) {
        val dir = files.dir ?: return
        // Counted per absolute path, so snapshots of the same dir share one count and each hold
        // needs its own release.
        synchronized(held) { held[dir.absolutePath] = (held[dir.absolutePath] ?: 0) + 1 }
    }

    fun release(files: TemplateFiles) {
        val dir = files.dir ?: return
        synchronized(held) {
            // An extra release stops at zero and drops the entry instead of going negative.
            val n = (held[dir.absolutePath] ?: 0) - 1
            if (n <= 0) held.remove(dir.absolutePath) else held[dir.absolutePath] = n
        }
    }

    /**
     * True while any holder has this dir open. Checked under the same monitor as [hold]/[release].
     */
    fun isHeld(dir: File): Boolean = synchronized(held) { held.containsKey(dir.absolutePath) }
}
