package com.dorletec.generator.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import app.core.HostTestSupport
import com.dorletec.generator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PreviewTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private fun zip(name: String, entries: Map<String, String>): File = File(ctx.cacheDir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (path, text) -> z.putNextEntry(ZipEntry(path)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }

    private fun preview(zip: File, session: String? = null): PreviewActivity =
        Robolectric.buildActivity(PreviewActivity::class.java, Intent(ctx, PreviewActivity::class.java)
            .putExtra("appMode", "offline").putExtra("zipUri", Uri.fromFile(zip).toString()).putExtra("appName", "Shop")
            .apply { if (session != null) putExtra("aiSessionId", session) }).setup().get()

    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun aBuiltSiteIsServedOfflineFromItsStagedRootWithAppRoutesFallingBackToIndex() {
        val activity = preview(zip("site.zip", mapOf("shop/index.html" to "<h1>Shop</h1>", "shop/app.js" to "go()")))
        HostTestSupport.waitFor("the offline page") { shadowOf(activity.webView).lastLoadedUrl != null }

        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("<h1>Shop</h1>", File(activity.offlineRoot, "index.html").readText())
        val client = shadowOf(activity.webView).webViewClient
        // A route of the app (no such file) gets the root page; a real file is served itself.
        val route = client.shouldInterceptRequest(activity.webView, mainFrame("https://appassets.androidplatform.net/assets/www/cart/"))!!
        assertEquals("<h1>Shop</h1>", route.data.readBytes().decodeToString())
        // A main-frame path outside /assets/ is sent under it.
        val moved = client.shouldInterceptRequest(activity.webView, mainFrame("https://appassets.androidplatform.net/cart?id=2"))!!
        assertTrue(moved.data.readBytes().decodeToString().contains("https://appassets.androidplatform.net/assets/www/cart?id=2"))
        // Messaging links leave the preview; pages stay in it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrame("https://wa.me/123")))
        assertEquals("https://wa.me/123", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, mainFrame("https://shop.example/about")))
    }

    @Test
    fun reloadOnTheRecoveryCardTakesTheCardAway() {
        val activity = preview(zip("down.zip", mapOf("index.html" to "<h1>Shop</h1>")))
        HostTestSupport.waitFor("the offline page") { shadowOf(activity.webView).lastLoadedUrl != null }
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, mainFrame("https://appassets.androidplatform.net/assets/www/index.html"), null)
        val reload = ctx.getString(R.string.preview_reload)
        HostTestSupport.viewWithText(activity.window.decorView, reload).performClick()
        assertFalse(HostTestSupport.texts(activity.window.decorView).contains(reload))
    }

    @Test
    fun aProjectThatNeedsACompilerGoesBackToItsAiSessionToBeFixed() {
        val activity = preview(zip("app.zip", mapOf("app/package.json" to "{}", "app/index.html" to "<div id=root></div>",
            "app/src/main.jsx" to "import React from 'react'")), session = "s1")
        HostTestSupport.waitFor("the result") { activity.isFinishing }

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("autoFix", false))
        assertTrue(result.resultIntent.getStringExtra("fixError")!!.contains("src/main.jsx needs a compiler (jsx)"))
    }

    @Test
    fun aPlainModuleProjectIsBuiltWithRelativeLinksAndAnEmptyZipGetsANotice() {
        val built = preview(zip("vanilla.zip", mapOf("package.json" to "{}",
            "index.html" to "<script type=module src=\"/src/main.js\"></script>", "src/main.js" to "import './util.js'",
            "src/util.js" to "export const x = 1")))
        HostTestSupport.waitFor("the built page") { shadowOf(built.webView).lastLoadedUrl != null }
        assertEquals("<script type=module src=\"./src/main.js\"></script>", File(built.offlineRoot, "index.html").readText())
        assertFalse(File(built.offlineRoot, "package.json").exists())

        val empty = preview(zip("empty.zip", mapOf("readme.txt" to "hi")))
        HostTestSupport.waitFor("the notice") { HostTestSupport.texts(empty.window.decorView).contains("No preview for this project") }
        assertNull(empty.offlineRoot)
    }
}
