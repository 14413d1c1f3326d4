/*
 * Compiles a set of Tailwind source files to CSS by running JavaScript in a hidden WebView.
 * compileCss prepares esbuild through BundlerWebView, then hands the files to a generated page.
 * The page reads them through the TwBridge interface and reports back through done(), which
 * completes a shared CompletableDeferred. compileCss waits up to 90 seconds for that result, then
 * destroys the WebView whatever the outcome.
 */
package com.dorletec.generator

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File

/**
 * Compiles Tailwind stylesheets into CSS on the device, inside a WebView that
 * loads the bundled tailwind_compiler.js asset together with esbuild (JS + WASM)
 * from the bundler's work directory.
 */
class TailwindCompiler(private val context: Context) {

    /**
     * Holds the CSS text keyed by whatever names the page's css object uses, plus the page's probe
     * string, which is empty when the page sends none.
     */
    data class Result(val css: Map<String, String>, val probe: String)

    /**
     * Set by loadBridgePage and cleared in compileCss's finally block; both touch it only on the
     * main thread.
     */
    private var webView: WebView? = null

    /**
     * Files: path -> content, handed to the page as JSON. Fails if the page
     * reports an error or does not answer within 90 seconds.
     */
    suspend fun compileCss(files: Map<String, String>, onProgress: (String) -> Unit): Result {
        val bundler = BundlerWebView(context)
        bundler.prepare(onProgress)
        val work = bundler.workDir()
        val esbuildPath = File(work, "browser.min.js").absolutePath.replace("\\", "/")
        val esbuildWasmPath = File(work, "esbuild.wasm").absolutePath.replace("\\", "/")

        // Copying into a LinkedHashMap keeps the caller's iteration order in the JSON sent to the
        // page.
        val payload = JSONObject(LinkedHashMap(files)).toString()
        val deferred = CompletableDeferred<Result>()
        onProgress("Preparing your app's styles...")
        // A WebView must be created and driven on the main thread, so the page is loaded there.
        withContext(Dispatchers.Main) {
            loadBridgePage(payload, esbuildPath, esbuildWasmPath, deferred)
        }
        return try {
            withTimeout(90_000) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            // A timeout is rethrown as a plain IllegalStateException, so callers do not mistake it
            // for cancellation.
            throw IllegalStateException("Preparing the app's styles timed out after 90 seconds.")
        } finally {
            // NonCancellable lets the teardown still run on Main when the awaiting coroutine was
            // cancelled or timed out.
            withContext(NonCancellable + Dispatchers.Main) {
                webView?.destroy()
                webView = null
            }
        }
    }

    private fun loadBridgePage(payload: String, esbuildJs: String, esbuildWasm: String, deferred: CompletableDeferred<Result>) {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        // The handler owns the payload and deferred; the page reaches it by the name TwBridge.
        webView.addJavascriptInterface(BridgeHandler(payload, deferred), "TwBridge")
        this.webView = webView
        // The page reads the files through TwBridge.files() and reports the result via TwBridge.done().
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"></head><body>\n" +
            "<script src=\"file://${esbuildJs}\"></script>\n" +
            "<script src=\"file:///android_asset/tailwind_compiler.js\"></script>\n" +
            "<script>\n" +
            "(async function () {\n" +
            "  try {\n" +
            "    var bytes = await new Promise(function (res, rej) { var x = new XMLHttpRequest(); x.open('GET', 'file://${esbuildWasm}', true); x.responseType = 'arraybuffer';\n" +
            "      x.onload = function () { (x.status === 0 || x.status === 200) ? res(x.response) : rej(new Error('esbuild.wasm ' + x.status)); }; x.onerror = function () { rej(new Error('esbuild.wasm could not be read')); }; x.send(); });\n" +
            "    await esbuild.initialize({ wasmModule: await WebAssembly.compile(bytes), worker: false });\n" +
            "    var r = await window.AppMintTailwind.build(JSON.parse(TwBridge.files()), esbuild);\n" +
            "    TwBridge.done(JSON.stringify(r));\n" +
            "  } catch (e) { TwBridge.done(JSON.stringify({ error: String((e && e.message) || e) })); }\n" +
            "})();\n" +
            "</script></body></html>"
        webView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null)
    }

    /**
     * Only the first completion of the deferred takes effect; any later done() call does not
     * change the result.
     */
    class BridgeHandler(private val payload: String, private val deferred: CompletableDeferred<Result>) {
        @JavascriptInterface
        fun files(): String = payload

        @JavascriptInterface
        fun done(json: String) {
            try {
                val o = JSONObject(json)
                // A page-side failure arrives as {error: message} and fails compileCss with that
                // message.
                if (o.has("error")) {
                    deferred.completeExceptionally(IllegalStateException(o.getString("error")))
                    return
                }
                val cssObj = o.getJSONObject("css")
                val css = cssObj.keys().asSequence().associateWith { key -> cssObj.getString(key) }
                deferred.complete(Result(css, o.optString("probe")))
            } catch (e: Exception) {
                // Malformed JSON or a missing css object also fails the deferred, so compileCss
                // fails rather than waiting out the timeout.
                deferred.completeExceptionally(e)
            }
        }
    }

    companion object
}
