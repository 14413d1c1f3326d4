package com.dorletec.generator.ui

import android.content.Intent
import android.net.Uri
import app.core.AiKeyStore
import app.core.HostTestSupport
import org.junit.After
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

/** The offline preview injects the ready backend configs into the staged index.html. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OfflinePreviewConfigTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After fun reset() { AiKeyStore.getInstance(ctx).setSupabaseEnabled(false) }

    @Test
    fun theStagedIndexGetsTheSupabaseConfig() {
        AiKeyStore.getInstance(ctx).apply { setSupabaseEnabled(true); setSupabaseUrl("https://demo.supabase.co"); setSupabaseAnonKey("anon-1") }
        val zip = File(ctx.cacheDir, "site.zip")
        ZipOutputStream(zip.outputStream()).use { z -> z.putNextEntry(ZipEntry("index.html")); z.write("<html><head></head><body>Hi</body></html>".toByteArray()); z.closeEntry() }
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, Intent(ctx, PreviewActivity::class.java)
            .putExtra("appMode", "offline").putExtra("zipUri", Uri.fromFile(zip).toString()).putExtra("appName", "Shop")).setup().get()
        HostTestSupport.waitFor("the offline page") { shadowOf(activity.webView).lastLoadedUrl != null }
        val html = File(activity.offlineRoot, "index.html").readText()
        assertTrue(html, html.startsWith("<html><head><script>window.supabaseConfig = {\"url\":\"https:\\/\\/demo.supabase.co\",\"anonKey\":\"anon-1\""))
    }
}
