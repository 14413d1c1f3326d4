package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import app.core.AiKeyStore
import app.core.AndroidLikeHttp
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import app.core.HostTestSupport.shownDialogTexts
import app.core.HostTestSupport.tapInDialog
import com.dorletec.generator.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.SiteHostingStandIn

/** The studio's hosted-sites list: redeploy the project to a site, unpublish a site. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StudioSitesTest {
    private val host = SiteHostingStandIn().apply { start() }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        AndroidLikeHttp.install()
        ApiConfig.sitesBaseUrl = host.url
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
        ctx.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", "dev-sites-1").commit()
        host.sites["app-1"] = SiteHostingStandIn.Site("dev-sites-1", "app-1", "shop", "Shop").apply { files["index.html"] = "old".toByteArray() }
    }

    @After fun stop() = host.close()

    private fun sitesList(): AiAppCreationActivity {
        val s = Robolectric.buildActivity(AiAppCreationActivity::class.java, Intent(ctx, AiAppCreationActivity::class.java)).setup().get()
        AiAppCreationActivity::class.java.getDeclaredField("files").apply { isAccessible = true }
            .set(s, mapOf("index.html" to "<html><body>New shop</body></html>"))
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        viewWithText(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Hosted sites").performClick()
        waitFor("site list") { "Open shop.apphost.example" in shownDialogTexts() }
        return s
    }


    @Test
    fun redeployPublishesTheProjectAgainAtTheSameAddress() {
        sitesList()
        assertTrue(shownDialogTexts().contains("Shop"))
        tapInDialog("Redeploy")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("redeployed") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Redeployed") }
        assertEquals("<html><body>New shop</body></html>", String(host.sites.getValue("app-1").files.getValue("index.html")))
    }

    @Test
    fun downloadCodeZipsTheSitesProjectButTheCopyToDownloadsStopsHere() {
        val s = sitesList()
        tapInDialog("Download code")
        waitFor("download") { ShadowToast.getTextOfLatestToast().orEmpty().let { it.endsWith("saved to Downloads.") || it == "Download failed." } }
        // The project is zipped; the copy into shared storage (MediaStore) fails under Robolectric.
        val zip = java.util.zip.ZipFile(java.io.File(s.getExternalFilesDir(null), "site_code_shop.zip"))
        assertTrue(zip.entries().toList().map { it.name }.toString(), zip.getEntry("index.html") != null)
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unpublishTakesTheSiteDownButTheClientReadsItsAnswerAsAFailure() {
        sitesList()
        tapInDialog("Unpublish")
        waitFor("gone at the host") { host.sites.isEmpty() }
        // unpublishSite reads the answer's success flag under a blanked key, so the toast reports a failure.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Could not unpublish" }
    }
}
