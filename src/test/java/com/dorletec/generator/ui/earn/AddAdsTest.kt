/*
 * Tests AddAddsActivity against the AiStandIn server `server`, which is started when the class is
 * built. ApiConfig.baseUrl is pointed at it and a fresh AiSessionStore is installed before each
 * test. zipProject saves a ZIP project whose archive holds index.html and .appmint/sell.json, so a
 * test can check which files are sent for pricing. open launches with or without a package extra.
 * where types into the placement field. tap clicks the nearest clickable view, walking up from a
 * text. One test follows the form from price to handoff to AiAppCreationActivity, and the other
 * covers the picker and the refused requests.
 */
package com.dorletec.generator.ui.earn

import android.content.Intent
import android.widget.EditText
import android.view.View
import app.core.AiSessionStore
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ProjectBackups
import com.dorletec.generator.data.ZipProject
import com.dorletec.generator.ui.AiAppCreationActivity
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.AiStandIn

/** The Add-ads screen: pick an app, describe the ads, get a price from the backend, then hand the edit to the studio. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AddAdsTest {

    /**
     * JUnit builds a new instance for each test, so each test starts a server of its own, with an
     * empty record of quotes.
     */
    private val server = AiStandIn().apply { start() }
    private val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter: each use builds a new LocalStorageManager, which reads the same storage.
     */
    private val lsm get() = LocalStorageManager(app)

    @Before fun setUp() {
        ApiConfig.baseUrl = server.url
        // A fresh session store per test, so no session from an earlier test is reused.
        AiSessionStore.setInstance(AiSessionStore(app))
    }

    @After fun tearDown() {
        server.close()
        ApiConfig.baseUrl = null
    }

    private fun zipProject(id: String, name: String, pkg: String) {
        val zip = File(app.filesDir, "$id.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("index.html")); z.write("<h1>$name</h1>".toByteArray()); z.closeEntry()
            // A project file that, as the first test checks, must not be sent with the pricing
            // request.
            z.putNextEntry(ZipEntry(".appmint/sell.json")); z.write("{}".toByteArray()); z.closeEntry()
        }
        lsm.saveZipProject(ZipProject(id = id, appName = name, packageName = pkg, zipFilePath = zip.absolutePath,
            configJson = """{"appName":"$name","packageName":"$pkg"}"""))
    }

    /**
     * The package extra is added only when pkg is non-null; without it the activity starts on the
     * picker.
     */
    private fun open(pkg: String? = null) = Robolectric.buildActivity(AddAdsActivity::class.java,
        Intent(app, AddAdsActivity::class.java).apply { pkg?.let { putExtra(AddAdsActivity.EXTRA_PACKAGE, it) } }).setup().get()

    /**
     * The placement text goes into the first EditText on the screen.
     */
    private fun where(a: AddAdsActivity, text: String) =
        allViews(a.window.decorView).filterIsInstance<EditText>().first().setText(text)

    /**
     * Walks from v up through its View parents and clicks the first clickable one; `first` throws
     * if none is clickable.
     */
    private fun tap(v: View) { generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick() }

    @Test
    fun addAdsToAProjectPricesTheEditAndHandsItToTheStudio() {
        zipProject("p1", "Shop", "com.ex.shop")
        zipProject("p2", "Quiz", "com.ex.quiz")
        // A known package skips the picker and opens the form for that app.
        val a = open("com.ex.shop")
        waitFor("the form") { texts(a.window.decorView).contains("Where should the ads go?") }
        where(a, "after each level")
        // After the typing pause the backend prices the edit: the request carries the app's files.
        waitFor("the price") { texts(a.window.decorView).contains("Add ads · 1 mints") }
        // Exactly one pricing request was sent; its second message carries the instruction and the
        // app's files.
        val sent = server.quotes.single().getJSONArray("messages").getJSONObject(1).getString("content")
        assertTrue(sent.contains("Where the creator wants the ads: after each level"))
        // Each file is sent as a "// FILE: name" line followed by its contents.
        assertTrue(sent.contains("// FILE: index.html\n<h1>Shop</h1>"))
        assertFalse(sent.contains("sell.json"))

        // The price appears in the button label, "Add ads · 1 mints", and clicking it hands the
        // edit on.
        viewWithText(a.window.decorView, "Add ads · 1 mints").performClick()
        var next: Intent? = null
        waitFor("the studio") { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(AiAppCreationActivity::class.java.name, next!!.component!!.className)
        // A copy of the project's ZIP is placed under add_ads/<package>/<id>.zip and passed by
        // canonical path.
        assertEquals(File(app.filesDir, "add_ads/com.ex.shop/p1.zip").canonicalPath, next!!.getStringExtra("addAdsImportPath"))
        assertEquals("com.ex.shop", next!!.getStringExtra("addAdsPackage"))
        assertTrue(next!!.getStringExtra("addAdsInstruction")!!.contains("after each level"))
        val ads = JsonParser.parseString(next!!.getStringExtra("addAdsJson")).asJsonObject
        assertEquals("zip:p1", ads.get("editRef").asString)
        // The ad settings name the project as "zip:p1" and use "interstitial" for the full-screen
        // ad.
        assertEquals("interstitial", ads.get("fullScreen").asString)
        // A backup was made first, so the change can be undone.
        assertEquals("Before adding ads", ProjectBackups.listBackups(app, "com.ex.shop").single().label)
        // The screen closes once the studio is started.
        assertTrue(a.isFinishing)
    }

    @Test
    fun pickerAndRefusedRequests() {
        // No projects: the picker says so.
        val empty = open()
        waitFor("empty note") { texts(empty.window.decorView).contains("No apps to add ads to yet. Build an app first.") }
        zipProject("p1", "Shop", "com.ex.shop")
        zipProject("p2", "Quiz", "com.ex.quiz")
        // An unknown package falls through to the picker with both apps.
        val a = open("com.ex.other")
        // An unknown package does not match any project, so the picker lists both saved apps.
        waitFor("picker") { texts(a.window.decorView).containsAll(listOf("Pick an app", "Shop", "Quiz")) }
        // The name is plain text, so tap climbs to the clickable row.
        tap(viewWithText(a.window.decorView, "Quiz"))
        waitFor("form") { texts(a.window.decorView).contains("Ad types") }
        // A placement under 3 characters is refused.
        where(a, " ab ")
        // " ab " is 4 characters with its spaces but only 2 without, so it is refused: the check
        // ignores the spaces.
        viewWithText(a.window.decorView, "Add ads").performClick()
        assertEquals("Describe where the ads should go (at least 3 characters)", ShadowToast.getTextOfLatestToast())
        // With banner and full-screen both off there is no ad to add: the request stays refused.
        where(a, "on the home screen")
        // Both ad types start on; tapping each switches it off.
        tap(viewWithText(a.window.decorView, "Banner"))
        tap(viewWithText(a.window.decorView, "Full-screen ad"))
        // Lets the toggle updates run before the next click reads them.
        HostTestSupport.idle()
        viewWithText(a.window.decorView, "Add ads").performClick()
        assertEquals("Pick at least one ad type", ShadowToast.getTextOfLatestToast())
        // A refused request starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
        // No backup is made when the request is refused.
        assertTrue(ProjectBackups.listBackups(app, "com.ex.quiz").isEmpty())
    }
}
