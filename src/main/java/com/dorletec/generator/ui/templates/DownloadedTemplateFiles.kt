package com.dorletec.generator.ui.templates

import android.content.res.AssetManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** Template files of a downloaded copy on disk; shared files are opened from
 *  the APK's bundled "templates/shared/" assets. */
class DownloadedTemplateFiles(
    private val assets: AssetManager?,
    val copy: TemplateRemoteStore.Copy,
) : TemplateFiles(copy.id) {

    override fun open(rel: String): InputStream {
        // Paths not in shared are read from the downloaded copy.
        val shared = shared[rel]
            ?: return openOwn(rel)
        // shared files only exist as bundled assets
        val assets = assets
            ?: throw IOException("no bundled shared copy for $rel")
        return assets.open("templates/shared/$shared")
    }

    override fun openOwn(rel: String): InputStream {
        // Only paths listed in the copy's files map are opened. Any other name throws instead of
        // touching the directory.
        if (rel !in copy.files) throw IOException("$rel is not in ${copy.id}")
        return FileInputStream(File(copy.dir, rel))
    }

    override val dir: File get() = copy.dir

    /**
     * Sorted so the listing order is stable across calls.
     */
    private val list: List<String> by lazy { copy.files.keys.sorted() }

    override fun own(): List<String> = list
}
