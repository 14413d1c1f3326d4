package com.dorletec.generator

import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Tailwind compiled in a hidden WebView page: the test answers for the page through its TwBridge
 * (Robolectric runs no JavaScript), with esbuild-wasm already in the bundler's folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TailwindCompilerTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs a compile and answers the page's bridge with [reply]; returns the compile's outcome. */
    private fun compileAnswering(reply: String): Result<TailwindCompiler.Result> {
        val context = RuntimeEnvironment.getApplication()
        val work = BundlerWebView(context).workDir()
        File(work, "browser.min.js").writeText("/* esbuild */")
        File(work, "esbuild.wasm").writeBytes(byteArrayOf(0, 97, 115, 109))
        val compiler = TailwindCompiler(context)
        val field = TailwindCompiler::class.java.getDeclaredField("webView").apply { isAccessible = true }
        val job = GlobalScope.async(Dispatchers.IO) { runCatching { compiler.compileCss(mapOf("src/app.css" to "@tailwind base;")) {} } }
        val until = System.currentTimeMillis() + 10_000
        while (field.get(compiler) == null && System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
        val webView = field.get(compiler) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("TwBridge") as TailwindCompiler.BridgeHandler
        assertEquals("@tailwind base;", JSONObject(bridge.files()).getString("src/app.css"))
        bridge.done(reply)
        while (!job.isCompleted && System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
        // The page's WebView is gone whatever the outcome.
        assertNull(field.get(compiler))
        return job.getCompleted()
    }

    @Test
    fun thePagesCssComesBackPerFile() {
        val result = compileAnswering("{\"css\":{\"src/app.css\":\".p-4{padding:1rem}\"},\"probe\":\"ok\"}").getOrThrow()
        assertEquals(mapOf("src/app.css" to ".p-4{padding:1rem}"), result.css)
        assertEquals("ok", result.probe)
    }

    @Test
    fun aPageErrorOrABadAnswerFailsTheCompile() {
        assertEquals("unknown utility", compileAnswering("{\"error\":\"unknown utility\"}").exceptionOrNull()!!.message)
        assertTrue(compileAnswering("not json").exceptionOrNull() is org.json.JSONException)
        // A missing probe is an empty one.
        assertEquals("", compileAnswering("{\"css\":{}}").getOrThrow().probe)
    }
}
