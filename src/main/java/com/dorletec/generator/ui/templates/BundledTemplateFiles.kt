package com.dorletec.generator.ui.templates

import android.content.res.AssetManager
import java.io.File
import java.io.InputStream

/** Template bundled in the APK, read from the assets under templates/<id>;
 *  shared files are opened from templates/shared/ when available. */
class BundledTemplateFiles(
    private val assets: AssetManager,
    id: String,
) : TemplateFiles(id) {

    /**
     * Own files live under this template's asset folder.
     */
    private val root = "templates/$id"

    override fun open(rel: String): InputStream {
        val shared = shared[rel]
        // A path listed in shared is read from the common shared assets instead of this template's
        // folder.
        if (shared != null) assets.open("templates/shared/$shared")?.let { return it }
        return openOwn(rel)
    }

    override fun openOwn(rel: String): InputStream = assets.open("$root/$rel")

    /** Bundled templates have no directory on disk. */
    override val dir: File? get() = null

    /**
     * Computed once, on first use, from the asset listing.
     */
    private val top: Set<String> by lazy { assets.list(root)?.toSet().orEmpty() }

    override fun hasTopLevel(name: String): Boolean = name in top

    private val list: List<String> by lazy {
        TemplateStaging.collectFiles(root) { assets.list(it) }
    }

    override fun own(): List<String> = list
}
