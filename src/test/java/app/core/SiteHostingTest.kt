/*
 * Exercises publishing a site zip to SiteHostingStandIn through ImportDialog's publish sheet
 * opened on HomeActivity. setUp routes the sites and error-feed URLs to the local host, resets the
 * AiKeyStore singleton and seeds a stored device id. publish opens the sheet, waits for its
 * Publish button, types a name into its single EditText and taps Publish. Each test then waits on
 * dialog texts, toasts, or the host's recorded sites, files and request log. The cases cover
 * listing and unpublishing, a zip nested under a folder, a taken slug, the free quota and the
 * visitor error feed.
 */
package app.core

import android.content.Context
import android.widget.EditText
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.waitFor
import app.core.HostTestSupport.shownDialogTexts
import app.core.HostTestSupport.tapInDialog
import com.dorletec.generator.ui.HomeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.SiteHostingStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SiteHostingTest {

    /**
     * Created per test instance; stop closes it after each test.
     */
    private val host = SiteHostingStandIn().apply { start() }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        AndroidLikeHttp.install()
        ApiConfig.sitesBaseUrl = host.url
        ApiConfig.siteErrorsUrl = host.url
        // Keeps keys saved by another test from carrying into this one through the singleton.
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
        // DeviceIdentity's fresh id goes through a blanked format literal (""); an id stored earlier is read first.
        ctx.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", "dev-host-1").commit()
    }

    @After fun stop() = host.close()

    /**
     * Three entries, one in a subfolder, so a test can check that nested paths and bytes survive
     * the upload.
     */
    private fun siteZip(): File {
        val f = File.createTempFile("site", ".zip")
        ZipOutputStream(f.outputStream()).use { z ->
            mapOf("index.html" to "<html><head></head><body>Shop</body></html>", "app.js" to "console.log(1)", "css/site.css" to "body{}")
                .forEach { (p, t) -> z.putNextEntry(ZipEntry(p)); z.write(t.toByteArray()); z.closeEntry() }
        }
        return f
    }

    /** Opens the publish sheet and publishes under [name] (the field is normalized on send). */
    private fun publish(home: HomeActivity, zip: File, name: String, foreignImport: Boolean = false) {
        // app-123 is the key the host files the site under; the trailing nulls and the
        // foreignImport flag are passed as they are.
        ImportDialog.showImportDialog(home, zip, "app-123", "Shop", null, foreignImport, null, null)
        waitFor("form") { "Publish" in shownDialogTexts() }
        // The sheet is the last dialog still showing. Its only EditText is the name field, so
        // single() fails if the layout gains another field.
        val sheet = ShadowDialog.getShownDialogs().last { it.isShowing }
        allViews(sheet.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        tapInDialog("Publish")
    }

    @Test
    fun publishedZipIsListedAndCanBeUnpublished() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        publish(home, siteZip(), "shop")
        waitFor("published") { "Published" in shownDialogTexts() }

        // slugFromName maps each character through a blanked Regex, so "shop" is sent as "-s-h-o-p-".
        val slug = SiteHostingClient.slugFromName("shop")
        // Sites at the host are keyed by the app id passed to showImportDialog.
        val site = host.sites.getValue("app-123")
        assertEquals(slug, site.slug)
        // The published set holds the zip's three paths, folder kept, plus a manifest.json that
        // the zip lacks.
        assertEquals(setOf("index.html", "app.js", "css/site.css", "manifest.json"), site.files.keys)
        assertEquals("body{}", String(site.files.getValue("css/site.css")))
        // The sheet shows the public address, built from the slug and the host domain.
        assertTrue(shownDialogTexts().contains("$slug.apphost.example"))

        tapInDialog("Manage sites")
        waitFor("site list") { "$slug.apphost.example (this app)" in shownDialogTexts() }
        val manager = ShadowDialog.getShownDialogs().last { it.isShowing }
        // Each listed site has a delete control whose content description names its address.
        allViews(manager.window!!.decorView).single { it.contentDescription == "Delete $slug.apphost.example" }.performClick()
        waitFor("unpublished at the host") { host.sites.isEmpty() }
        // The client reads the unpublish answer's success flag under a blanked key, so it reports failure.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Could not unpublish" }

        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Once the site is unpublished, reopening the sheet brings back the Publish form instead
        // of the live-site status.
        ImportDialog.showImportDialog(home, siteZip(), "app-123", "Shop", null, false, null, null)
        waitFor("form again") { "Publish" in shownDialogTexts() }
    }

    @Test
    fun classicWebAppZipIsPublishedWithAManifest() {
        val zip = File.createTempFile("classic", ".zip")
        // The only page sits under a top folder. After publishing it lands at the root as
        // index.html, next to the added manifest.json.
        ZipOutputStream(zip.outputStream()).use { z -> z.putNextEntry(ZipEntry("site/index.html")); z.write("<html></html>".toByteArray()); z.closeEntry() }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        publish(home, zip, "shop", foreignImport = true)
        waitFor("published") { "Published" in shownDialogTexts() }
        assertEquals(setOf("index.html", "manifest.json"), host.sites.getValue("app-123").files.keys)
    }

    @Test
    fun takenNameFromTheHostShowsInTheSheetWithItsSuggestion() {
        // The slug is computed the way the client computes it, so the conflict matches whatever
        // the name maps to.
        val slug = SiteHostingClient.slugFromName("shop")
        // Another device already holds that slug for a different app.
        host.sites["other-app"] = SiteHostingStandIn.Site("dev-someone-else", "other-app", slug, "Other")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        publish(home, siteZip(), "shop")
        waitFor("error") { "Retry" in shownDialogTexts() }
        // The host's slug_taken code and its -2 suggestion appear in the sheet, and nothing is
        // stored for app-123.
        assertTrue(shownDialogTexts().toString(), shownDialogTexts().contains("Upload could not start (slug_taken). Try $slug-2.apphost.example"))
        assertFalse(host.sites.containsKey("app-123"))
    }

    @Test
    fun overQuotaPublishOpensThePaywallNotAnError() {
        // A 10-byte free quota is smaller than siteZip's contents; index.html alone is longer, so
        // the upload is over quota.
        val small = SiteHostingStandIn(freeQuotaBytes = 10)
        small.start()
        try {
            // Only the sites URL moves to this server; the host from setUp keeps running and is
            // closed in stop.
            ApiConfig.sitesBaseUrl = small.url
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            publish(home, siteZip(), "shop")
            waitFor("paywall") { "Hosting space full" in shownDialogTexts() }
            // Both the site and the quota are under a megabyte, so both render as 0 MB.
            assertTrue(shownDialogTexts().any { it.startsWith("Your site is 0 MB — over the 0 MB hosting space included.") })
            // The paywall replaces the upload, so nothing reaches the host.
            assertTrue(small.sites.isEmpty())
        } finally { small.close() }
    }

    @Test
    fun visitorErrorFeedIsFetchedForAPublishedSite() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        publish(home, siteZip(), "shop")
        waitFor("published") { "Published" in shownDialogTexts() }
        val site = host.sites.getValue("app-123")
        // Queues one entry in the host's error feed, keyed by this site's host name.
        host.fieldErrors[host.host(site)] = JSONArray().put(JSONObject().put("m", "TypeError: cart is undefined").put("s", "at checkout").put("n", 4))
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // Opening the sheet for an app that is already published shows its live status and fetches
        // the feed.
        ImportDialog.showImportDialog(home, siteZip(), "app-123", "Shop", null, false, null, null)
        waitFor("status") { "Your site is live" in shownDialogTexts() }
        waitFor("feed request") { host.log.any { it == "GET /__amt/errors" } }
        // Lets the feed reply's main-thread work run before the card check.
        HostTestSupport.idle()
        // The feed's field names are blanked in fetchFieldErrors, so every entry reads as empty and no card is added.
        assertFalse(shownDialogTexts().any { it.startsWith("Visitors hit") })
    }
}
