package com.dorletec.generator

import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import java.security.MessageDigest

/**
 * A tiny hidden browser used purely to run esbuild-wasm.
 */
class BundlerWebView(private val context: Context) {

    /** The front-end framework a project is built with. */
    enum class Framework { REACT, VUE, SVELTE }

    /** A bundling run's result: the bundled JS and CSS, or the errors that stopped it. */
    data class BuildOutput(
        val bundledJs: String,
        val bundledCss: String,
        val errors: List<String>,
        val warnings: List<String>,
        val repairedFiles: Map<String, String> = emptyMap(),
        val firstErrorText: String = "",
    )

    /** Where the esbuild-wasm runtime (browser.min.js, esbuild.wasm) is kept. */
    fun workDir(): File = File(context.filesDir, "esbuild").apply { mkdirs() }

    /** Makes the esbuild-wasm runtime ready in [workDir]. */
    suspend fun prepare(onProgress: (String) -> Unit) =
        ensureEsbuildCached(onProgress, File(workDir(), "browser.min.js"), File(workDir(), "esbuild.wasm"))

    /** Downloads the esbuild-wasm runtime into [jsFile] and [wasmFile] unless already present. */
    suspend fun ensureEsbuildCached(progress: (String) -> Unit, jsFile: File, wasmFile: File) {
        withContext(Dispatchers.IO) {
            progress("Setting up cloud environment (one-time)...")
            if (!jsFile.exists()) {
                download("https://cdn.jsdelivr.net/npm/esbuild-wasm@0.25.0/lib/browser.min.js", jsFile, "")
            }
            if (!wasmFile.exists()) {
                download("https://cdn.jsdelivr.net/npm/esbuild-wasm@0.25.0/esbuild.wasm", wasmFile, "")
            }
            Log.d("BundlerWebView", "esbuild-wasm cached: js=${jsFile.length()}, wasm=${wasmFile.length()}")
        }
    }

    /** Fetches [url] into [dest]; an empty [expectedSha256] skips verification. */
    private fun download(url: String, dest: File, expectedSha256: String) {
        dest.parentFile?.mkdirs()
        val tmp = File(dest.path + ".part")
        URL(url).openStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
        if (expectedSha256.isNotEmpty()) {
            val actual = MessageDigest.getInstance("SHA-256").digest(tmp.readBytes())
                .joinToString("") { "%02x".format(it) }
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                tmp.delete()
                error("checksum mismatch for $url")
            }
        }
        check(tmp.renameTo(dest)) { "could not move download to ${dest.path}" }
    }

    /** Swallows the page's console output. */
    private class ConsoleLogChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            return true
        }
    }
}
