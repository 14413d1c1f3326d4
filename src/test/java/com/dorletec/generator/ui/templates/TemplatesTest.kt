/*
 * Tests the template gallery, preview, code viewer, full-screen player, use-template path and
 * event queue under Robolectric, with ShadowAssetDirListing making asset listing return template
 * folders. Each test gets a fresh TemplateCatalogStandIn. @Before writes its config, index and
 * events URLs into the "templates_remote" preferences so the app fetches from it, and @After lets
 * the TemplateSync and TemplateEvents workers finish before the server is closed. Background
 * results are awaited by polling with waitFor, which idles the main looper between checks. The UI
 * is read by walking views: tiles are clickable LinearLayouts in the only ScrollView, named by
 * their content description.
 */
package com.dorletec.generator.ui.templates

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.TemplateCatalogStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAssetDirListing::class])
class TemplatesTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: TemplateCatalogStandIn

    @Before
    fun pointTheAppAtTheStandIn() {
        server = TemplateCatalogStandIn()
        // commit() writes synchronously, so the URLs are stored before any activity or worker
        // reads them.
        app.getSharedPreferences("templates_remote", Context.MODE_PRIVATE).edit()
            .putString("dbg_config_url", server.configUrl)
            .putString("dbg_index_url", server.indexUrl)
            .putString("dbg_events_url", server.eventsUrl)
            .commit()
    }

    @After
    fun stopTheStandIn() {
        // Sync and event work still queued for this test runs against the stand-in before it stops.
        drain(TemplateSync)
        drain(TemplateEvents)
        server.close()
    }

    // ---- jobs --------------------------------------------------------------------------------

    @Test
    fun galleryListsBundledAndSyncedTemplates() {
        server.putTemplateZip("color-picker", colorPickerZip())
        // Version 2 of the config lists color-picker with hot set, which the tile must show as a
        // "Hot" badge.
        server.config = """{"schema":1,"version":2,"templates":{"color-picker":{"hot":true}}}"""
        val gallery = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
        // The sync runs in the background, so the synced tile appears only after its zip has been
        // fetched.
        waitFor("the synced template") { "Color Picker" in tiles(gallery) }
        // The three bundled templates plus the one synced template make four tiles.
        assertEquals(setOf("Tic Tac Toe", "To-do List", "Tip Calculator", "Color Picker"), tiles(gallery).toSet())
        // The synced config marks the new template hot.
        assertTrue(allViews(tile(gallery, "Color Picker")).any { it is TextView && it.text == "Hot" })
        // The request log shows the zip was fetched through the blobs path, not read locally.
        assertTrue(server.requests.any { it.startsWith("GET /t/v1/blobs/") })
    }

    @Test
    fun searchAndCategoryChipFilterTheGrid() {
        val gallery = openGallery()
        // single() also checks that the gallery has exactly one text field, the search box.
        val search = allViews(gallery.window.decorView).filterIsInstance<EditText>().single()
        // "split bill" appears in no title, yet Tip Calculator is found, so search matches more
        // than the tile title.
        search.setText("split bill")
        idle()
        assertEquals(listOf("Tip Calculator"), tiles(gallery))
        // Clearing the search first means only the chip filters the next result.
        search.setText("")
        idle()
        // Chip labels carry their counts, so "Games (1)" and "All (3)" also check the per-category
        // tally.
        viewWithText(gallery.window.decorView, "Games (1)").performClick()
        idle()
        assertEquals(listOf("Tic Tac Toe"), tiles(gallery))
        viewWithText(gallery.window.decorView, "All (3)").performClick()
        idle()
        assertEquals(3, tiles(gallery).size)
    }

    @Test
    fun tileOpensPreviewWhoseWebViewServesTheTemplateIndex() {
        val gallery = openGallery()
        tile(gallery, "Tic Tac Toe").performClick()
        idle()
        val next = shadowOf(gallery).nextStartedActivity
        assertEquals(TemplatePreviewActivity::class.java.name, next.component!!.className)
        // The preview is told which template to show through the "template_id" extra, which holds
        // the folder name.
        assertEquals("tic-tac-toe", next.getStringExtra("template_id"))

        val preview = Robolectric.buildActivity(TemplatePreviewActivity::class.java, next).setup().get()
        val web = allViews(preview.window.decorView).filterIsInstance<WebView>().single()
        // The page is an https URL on the appassets.androidplatform.net host, so the WebView
        // client has to serve it from the packaged assets.
        val page = "https://appassets.androidplatform.net/assets/templates/tic-tac-toe/index.html"
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // The !! requires a response for the page; a null one would leave the WebView to load the
        // URL itself.
        val served = client.shouldInterceptRequest(web, request(page))!!
        assertTrue(served.data.readBytes().toString(Charsets.UTF_8).contains("<title>Tic Tac Toe</title>"))
        // An offline template may not reach an ad network.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://googleads.g.doubleclick.net/ad"))!!.statusCode)
    }

    @Test
    fun seeCodeAfterTheRewardedAdShowsFilesCodeAndUsedFeatures() {
        val preview = openPreview("todo-list")
        viewWithText(preview.window.decorView, "See code").performClick()
        // Accepting the prompt is what starts the code screen; the declined case is tested further
        // down.
        answerRewardDialog(DialogInterface.BUTTON_POSITIVE)
        val next = shadowOf(preview).nextStartedActivity
        assertEquals(TemplateCodeActivity::class.java.name, next.component!!.className)

        val code = Robolectric.buildActivity(TemplateCodeActivity::class.java, next).setup().get()
        // The guide is built in the background, so the test waits until its "Remember data"
        // feature line is shown.
        waitFor("the guide") { texts(code).contains("Remember data") }
        // File entries are clickable TextViews labelled "name · …"; the part before the separator
        // is the file name, listed in display order.
        val files = allViews(code.window.decorView).filter { it is TextView && it.isClickable && it.text.contains(" · ") }
            .map { (it as TextView).text.toString().substringBefore(" · ") }
        assertEquals(listOf("index.html", "app.js", "style.css", "template.json"), files)
        assertTrue(texts(code).any { it.startsWith("<!doctype html>") })
        allViews(code.window.decorView).first { it is TextView && it.text.startsWith("app.js · ") }.performClick()
        // Clicking app.js swaps the source view, so the test waits for that file's first comment
        // line.
        waitFor("app.js") { texts(code).any { it.startsWith("// Tasks are kept in localStorage") } }
        assertTrue(texts(code).contains("app.js, line 3 · app.js, line 6"))
    }

    @Test
    fun useTemplateStagesItsZipAndStartsTheEditor() {
        val preview = openPreview("tic-tac-toe")
        viewWithText(preview.window.decorView, "Use template").performClick()
        answerRewardDialog(DialogInterface.BUTTON_POSITIVE)
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured with also; a second
        // call would give null.
        waitFor("the editor") { shadowOf(preview).nextStartedActivity?.also { next = it } != null }
        assertEquals("com.dorletec.generator.MainActivity", next!!.component!!.className)
        assertEquals("Tic Tac Toe", next!!.getStringExtra("template_name"))
        assertNull(next!!.getStringExtra("template_ad_control"))
        val zip = File(next!!.getStringExtra("template_zip_path")!!)
        assertEquals(File(app.filesDir, "templates/tic-tac-toe.zip"), zip)
        // The staged copy is stored at filesDir/templates/<id>.zip and holds a single entry,
        // index.html.
        ZipFile(zip).use { z -> assertEquals(listOf("index.html"), z.entries().toList().map(ZipEntry::getName)) }
    }

    @Test
    fun fullScreenOpensAfterTheInterstitialAndPlaysTheTemplate() {
        val preview = openPreview("tip-calculator")
        viewWithText(preview.window.decorView, "Full screen").performClick()
        // idle runs the looper work queued by the click, so the start of the full-screen activity
        // is recorded before it is read.
        idle()
        val next = shadowOf(preview).nextStartedActivity
        assertEquals(TemplateFullScreenActivity::class.java.name, next.component!!.className)
        val full = Robolectric.buildActivity(TemplateFullScreenActivity::class.java, next).setup().get()
        val web = allViews(full.window.decorView).filterIsInstance<WebView>().single()
        // The full-screen page must be the one TemplatePreviewPolicy.pageUrl gives for the same
        // id.
        assertEquals(TemplatePreviewPolicy.pageUrl("tip-calculator"), shadowOf(web).lastLoadedUrl)
        allViews(full.window.decorView).single { it.contentDescription == "Close" }.performClick()
        assertTrue(full.isFinishing)
    }

    @Test
    fun templateEventsAreQueuedThenSentInOneBatch() {
        val preview = openPreview("tic-tac-toe")
        viewWithText(preview.window.decorView, "Full screen").performClick()
        idle()
        Robolectric.buildActivity(TemplateFullScreenActivity::class.java, shadowOf(preview).nextStartedActivity).setup()
        viewWithText(preview.window.decorView, "Use template").performClick()
        answerRewardDialog(DialogInterface.BUTTON_POSITIVE)
        // Opening the preview, playing full screen and using the template queue three events:
        // view, play and use.
        waitFor("three queued events") { queued().size == 3 }
        // Three queued events do not trigger a send.
        assertTrue(server.eventBatches.isEmpty())

        openPreview("todo-list")
        openPreview("tip-calculator")
        // Two more previews bring the count to five. All five arrive in one batch, so nothing was
        // sent before the fifth event was queued.
        waitFor("the batch") { server.eventBatches.isNotEmpty() && queued().isEmpty() }
        assertEquals(1, server.eventBatches.size)
        val body = JsonParser.parseString(server.eventBatches.single()).asJsonObject
        val events = body.getAsJsonArray("events").map { it.asJsonObject.get("id").asString + ":" + it.asJsonObject.get("event").asString }
        assertEquals(listOf("tic-tac-toe:view", "tic-tac-toe:play", "tic-tac-toe:use", "todo-list:view", "tip-calculator:view"), events)
        // The batch carries an install field, checked only to be 32 characters long.
        assertEquals(32, body.get("install").asString.length)
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    @Test
    fun declinedRewardOpensNothingAndTheButtonStaysUsable() {
        val preview = openPreview("tic-tac-toe")
        viewWithText(preview.window.decorView, "See code").performClick()
        answerRewardDialog(DialogInterface.BUTTON_NEGATIVE)
        // Declining starts nothing, and the second click below shows the button still opens the
        // prompt.
        assertNull(shadowOf(preview).nextStartedActivity)
        viewWithText(preview.window.decorView, "See code").performClick()
        answerRewardDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(TemplateCodeActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
    }

    @Test
    fun nativeAdSlotShowsForFreeUsersOnly() {
        server.putTemplateZip("color-picker", colorPickerZip())
        val free = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
        waitFor("four tiles") { tiles(free).size == 4 }
        // The AdLoader here hands a NativeAd to its listener at once, so a free user's gallery
        // shows the ad view with no network access.
        assertTrue(allViews(free.window.decorView).any { it is NativeAdView && it.isShown })

        // Setting premium_unlocked before a new gallery is built is what turns ads off for it.
        app.getSharedPreferences("web2apk_local_storage", Context.MODE_PRIVATE).edit().putBoolean("premium_unlocked", true).commit()
        val adFree = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
        waitFor("four tiles") { tiles(adFree).size == 4 }
        // The ad view is not merely hidden: it is absent from the tree.
        assertFalse(allViews(adFree.window.decorView).any { it is NativeAdView })
    }

    @Test
    fun downloadedCopyReplacesTheBundledOne() {
        // The zip uses the id of a bundled template with a new title, so the tile title shows
        // which copy won.
        server.putTemplateZip("tip-calculator", zip(
            "index.html" to "<!doctype html><title>Tips</title><p>v2</p>",
            "template.json" to """{"title":"Tip Calculator Pro","category":"tools"}""",
        ))
        val gallery = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
        waitFor("the new copy") { "Tip Calculator Pro" in tiles(gallery) }
        assertFalse("Tip Calculator" in tiles(gallery))
        // After the download, resolving the id returns the downloaded files rather than the
        // bundled ones.
        val files = TemplateSource.resolve(app, "tip-calculator")!!
        assertTrue(files is DownloadedTemplateFiles)
        assertTrue(files.readText("index.html").contains("v2"))
    }

    @Test
    fun failedEventSendKeepsTheQueueForTheNextFlush() {
        server.eventStatus = 503
        // Five records bring the queue to the size at which the batch test saw a send.
        repeat(5) { TemplateEvents.record(app, "tic-tac-toe", "view") }
        waitFor("the refused send") { server.requests.count { it == "POST /templates/event" } >= 1 }
        // The pause gives the refused send time to finish before the queue is counted, and all
        // five events must still be there.
        Thread.sleep(200)
        assertEquals(5, queued().size)

        server.eventStatus = 200
        // An explicit flush resends the kept queue without any new event.
        TemplateEvents.flush(app)
        waitFor("the resend") { server.eventBatches.isNotEmpty() && queued().isEmpty() }
        assertEquals(5, JsonParser.parseString(server.eventBatches.single()).asJsonObject.getAsJsonArray("events").size())
    }

    @Test
    fun previewOfAnUnknownTemplateCloses() {
        val preview = Robolectric.buildActivity(TemplatePreviewActivity::class.java,
            Intent(app, TemplatePreviewActivity::class.java).putExtra("template_id", "no-such-template")).setup().get()
        assertTrue(preview.isFinishing)
    }

    @Test
    fun linesInsideAnHtmlBlockCommentCountNoFeature() {
        val page = "<!--\n  localStorage.setItem('k', 1)\n-->\n<script>navigator.share({})</script>"
        // The localStorage call sits inside an HTML comment, so only the share call in the script
        // counts.
        assertEquals(listOf(TemplateGuide.Bridge.SHARE), TemplateGuide.scan(listOf("index.html" to page)).map { it.bridge })
    }

    // ---- helpers -----------------------------------------------------------------------------

    private fun openGallery(): TemplatesActivity {
        val gallery = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
        // Only the three bundled templates are expected while the sync has nothing new to add.
        waitFor("the bundled templates") { tiles(gallery).size == 3 }
        return gallery
    }

    /**
     * The preview is built straight from an intent, with no gallery or tile click in between.
     */
    private fun openPreview(id: String): TemplatePreviewActivity =
        Robolectric.buildActivity(TemplatePreviewActivity::class.java,
            Intent(app, TemplatePreviewActivity::class.java).putExtra("template_id", id)).setup().get()

    /** Watch ad (positive) or Not now (negative) on the rewarded-ad prompt. */
    private fun answerRewardDialog(which: Int) {
        // idle lets the prompt appear before its button is read, and the idle after the click runs
        // what the chosen answer starts.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Titles of the gallery tiles in grid order. */
    private fun tiles(gallery: Activity): List<String> =
        allViews(grid(gallery)).filter { it is LinearLayout && it.isClickable && it.contentDescription != null }
            .map { it.contentDescription.toString().substringBefore(". ") }

    /**
     * The match needs the dot after the title, so "Tip Calculator" cannot match "Tip Calculator
     * Pro." and single() demands exactly one tile.
     */
    private fun tile(gallery: Activity, title: String) =
        allViews(grid(gallery)).single { it is LinearLayout && it.isClickable && it.contentDescription?.startsWith("$title.") == true }

    /** The scrolling grid column: tiles are read there, not in the bottom tab bar. */
    private fun grid(gallery: Activity) = allViews(gallery.window.decorView).filterIsInstance<ScrollView>().single()

    private fun texts(activity: Activity) =
        allViews(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The queue is a JSON array in preferences, and a missing key reads as "[]", an empty list;
     * callers use only its size.
     */
    private fun queued(): List<String> =
        JsonParser.parseString(app.getSharedPreferences("templates_events", Context.MODE_PRIVATE).getString("queue", "[]"))
            .asJsonArray.map { it.toString() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the background worker of [owner] has run everything queued so far. */
    private fun drain(owner: Any) {
        // The private "worker" field is read by reflection; an empty task is submitted and waited
        // for up to 30 s, and get() throws on timeout.
        val worker = owner.javaClass.getDeclaredField("worker").apply { isAccessible = true }.get(owner) as ExecutorService
        worker.submit {}.get(30, TimeUnit.SECONDS)
    }

    private fun waitFor(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling before each check runs callbacks that background work posted to the main
            // thread; the 20 ms sleep gives those threads time between checks.
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * A bare GET request for the main frame with no headers, enough to ask the WebView client what
     * it would serve for a URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * The template.json entry gives the gallery its title, category, description and the copy
     * feature, the same metadata the bundled templates carry.
     */
    private fun colorPickerZip() = zip(
        "index.html" to "<!doctype html><title>Color Picker</title><input type=color>",
        "template.json" to """{"title":"Color Picker","category":"media","description":"Pick a color and copy its code.","features":["copy"]}""",
    )

    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the archive's end records; toByteArray runs
        // only after that, so the bytes form a complete zip.
        ZipOutputStream(out).use { z ->
            for ((path, text) in files) {
                z.putNextEntry(ZipEntry(path))
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
