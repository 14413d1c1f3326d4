package com.dorletec.generator

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.core.BridgeAuditor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream

/*
 * MainActivity's scan of the picked project: a ZIP is scanned for its files, sounds, music and the
 * platform capabilities its code needs (ZipScanTask); a single HTML file for its capabilities
 * (ConfigReaderCoroutine) and the local files it links that are not packed with it
 * (LoadSourceCoroutine).
 */

private val AUDIO = setOf("mp3", "ogg", "wav", "m4a", "aac")
private val TEXT = setOf("html", "htm", "js", "mjs", "cjs", "jsx", "ts", "tsx")
/** A push sound is at most 1 MiB (ImportSoundTask's cap); any audio file can be background music. */
private const val SOUND_MAX = 1_048_576L
private const val TEXT_MAX = 2L * 1024 * 1024

private fun ext(name: String) = name.substringAfterLast('.', "").lowercase(Locale.ROOT)

fun MainActivity.setPreviewEnabled(enabled: Boolean) = runOnUiThread { findViewById<View>(R.id.btn_preview_zip).isEnabled = enabled }
fun MainActivity.setSoundEnabled(enabled: Boolean) = runOnUiThread { findViewById<View>(R.id.btn_zip_sound).isEnabled = enabled }
fun MainActivity.setMusicEnabled(enabled: Boolean) = runOnUiThread { findViewById<View>(R.id.btn_zip_music).isEnabled = enabled }
fun MainActivity.applyCapabilities(needs: BridgeAuditor.Needed) = runOnUiThread { forms.applyCapabilities(needs) }

/**
 * Lists the entries of [zip] into scanFiles / soundEntries / musicEntries, applies the capabilities
 * its HTML and scripts need, and turns on the preview (an index.html), sound and music controls.
 */
fun MainActivity.loadZipScan(zip: File) {
    val texts = LinkedHashMap<String, String>()
    ZipInputStream(zip.inputStream().buffered()).use { zin ->
        while (true) {
            val entry = zin.nextEntry ?: break
            if (entry.isDirectory) continue
            val name = entry.name
            scanFiles.add(name)
            when (ext(name)) {
                in AUDIO -> {
                    musicEntries.add(name)
                    if (zin.skip(SOUND_MAX + 1) <= SOUND_MAX) soundEntries.add(name)
                }
                in TEXT -> {
                    val bytes = zin.readNBytes(TEXT_MAX.toInt() + 1)
                    if (bytes.size <= TEXT_MAX) texts[name] = String(bytes, Charsets.UTF_8)
                }
            }
        }
    }
    applyCapabilities(BridgeAuditor.detectCapabilities(texts))
    setPreviewEnabled(scanFiles.any { it.substringAfterLast('/') == "index.html" })
    setSoundEnabled(soundEntries.isNotEmpty())
    setMusicEnabled(musicEntries.isNotEmpty())
}

/** The local files (relative src/href) the HTML [file] links. */
fun MainActivity.Companion.analyzeSourceFile(activity: MainActivity, file: File): List<String> = localAssetsOf(file.readText())

/** The local files the HTML page at [url] (the picked file's address) links; none when it can't be read. */
fun MainActivity.Companion.analyzeSourceHtml(activity: MainActivity, url: String): List<String> =
    readLimitedText(activity, Uri.parse(url), TEXT_MAX)?.let(::localAssetsOf).orEmpty()

private fun localAssetsOf(html: String): List<String> =
    Regex("\\b(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)", RegexOption.IGNORE_CASE).findAll(html)
        .map { it.groupValues[1].trim() }
        .filter { it.isNotEmpty() && LocalAssetFilter(it) && !Regex("^(mailto|tel|javascript|blob|about):", RegexOption.IGNORE_CASE).containsMatchIn(it) }
        .distinct().toList()

/** Scans the file just picked (off the main thread); a failure shows its message. */
internal fun MainActivity.scanPicked(uri: Uri) {
    val activity = this
    val html = sourceType() == MainActivity.SOURCE_HTML
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            if (!html) {
                ZipScanTask(activity, uri).run()
                withContext(Dispatchers.Main) { findViewById<TextView>(R.id.tv_source_notes).text = "" }
            } else {
                setPreviewEnabled(true); setSoundEnabled(false); setMusicEnabled(false)
                ConfigReaderCoroutine(null, MainActivity.readConfigPath(activity)).invoke(this)?.let { applyCapabilities(it) }
                val local = LoadSourceCoroutine(null, activity, uri.toString()).run()
                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.tv_source_notes).text =
                        if (local.isEmpty()) "" else getString(R.string.forms_local_files_not_packed, local.joinToString(", "))
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showError(e) }
        }
    }
}

/** Opens the picked ZIP in the offline preview. */
/** Lets the user pick one of [entries] of the picked ZIP, copies it out and hands the copy to [use]. */
internal fun MainActivity.pickZipEntry(entries: List<String>, use: suspend (File) -> Unit) {
    val zip = selectedUri() ?: return
    AlertDialog.Builder(this).setItems(entries.map { it.substringAfterLast('/') }.toTypedArray()) { _, which ->
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val out = File(File(filesDir, "zip_media/${System.currentTimeMillis()}").apply { mkdirs() }, entries[which].substringAfterLast('/'))
                contentResolver.openInputStream(zip)?.use { input ->
                    ZipInputStream(input.buffered()).use { zin ->
                        while (true) {
                            val e = zin.nextEntry ?: throw java.io.FileNotFoundException(entries[which])
                            if (e.name == entries[which]) { out.outputStream().use { zin.copyTo(it) }; break }
                        }
                    }
                } ?: throw java.io.FileNotFoundException(zip.toString())
                use(out)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showError(e) }
            }
        }
    }.show()
}
