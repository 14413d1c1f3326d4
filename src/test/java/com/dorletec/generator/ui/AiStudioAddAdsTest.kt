/*
 * Checks the path from the Add-ads screen into the AI studio. A zip project is saved, then opened
 * on the Add-ads screen by its package name. Filling in the placement text and clicking the priced
 * button yields an intent, which is fed to a freshly built studio activity. The studio is expected
 * to import the zip as a session, store the ad settings in it and send the edit to the test
 * server. The second test gives a path to a missing zip and expects only a toast.
 */
package com.dorletec.generator.ui

import android.content.Intent
import android.widget.EditText
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import com.dorletec.generator.ui.earn.AddAdsActivity
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Add ads: the Add-ads screen hands an existing app to the studio, which imports it and runs the ads edit. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AiStudioAddAdsTest : AiStudioTestBase() {

    @Test
    fun addAdsImportsTheAppWithItsAdSettingsAndRunsTheEdit() {
        // The zip holds one text entry and one binary entry so the import's text-only filter shows
        // in the saved files.
        val zip = File(app.filesDir, "p1.zip")
        ZipOutputStream(zip.outputStream()).use { z -> z.putNextEntry(ZipEntry("index.html")); z.write("<h1>Shop</h1>".toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("logo.png")); z.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0)); z.closeEntry() }
        LocalStorageManager(app).saveZipProject(ZipProject(id = "p1", appName = "Shop", packageName = "com.ex.shop",
            zipFilePath = zip.absolutePath, configJson = """{"appName":"Shop","packageName":"com.ex.shop"}"""))
        // EXTRA_PACKAGE matches the saved project's packageName, which is how the screen reaches
        // project p1.
        val ads = Robolectric.buildActivity(AddAdsActivity::class.java,
            Intent(app, AddAdsActivity::class.java).putExtra(AddAdsActivity.EXTRA_PACKAGE, "com.ex.shop")).setup().get()
        waitFor("the form") { texts(ads.window.decorView).contains("Where should the ads go?") }
        allViews(ads.window.decorView).filterIsInstance<EditText>().first().setText("after each level")
        // The test waits for the priced button label to appear before clicking it; the price is 1
        // mint here.
        waitFor("the price") { texts(ads.window.decorView).contains("Add ads · 1 mints") }
        viewWithText(ads.window.decorView, "Add ads · 1 mints").performClick()
        var next: Intent? = null
        // The started intent appears asynchronously, so it is captured inside the poll. It is
        // reused both to build the studio and to read addAdsInstruction.
        waitFor("the studio") { next = shadowOf(ads).nextStartedActivity; next != null }

        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java, next).setup().get()
        // Waiting for the saved session first, then for the send button, covers both the import
        // and the end of the edit run.
        waitFor("the saved session") { store.getSessions().isNotEmpty() }
        idleStudio(studio)
        val session = store.getSessions().single()
        assertEquals("Shop", session.name)
        assertEquals("com.ex.shop", session.packageName)
        assertEquals("<h1>Shop</h1>", session.files!!["index.html"])
        // Only text entries are taken: the image is not decoded into a broken text file.
        assertFalse("logo.png" in session.files!!)
        val settings = JsonParser.parseString(session.files!![".appmint/add_ads.json"]).asJsonObject
        // editRef ties the settings back to the saved project by its id, here p1 with a zip:
        // prefix.
        assertEquals("zip:p1", settings.get("editRef").asString)
        // The ads edit ran as the agent's task, its instruction shown once as the user's bubble.
        assertEquals(1, texts(studio.chatContainer).count { it == next!!.getStringExtra("addAdsInstruction") })
        // Some request to the server must carry the placement text, showing that the instruction
        // reached the agent.
        assertTrue(server.requests.any { it.toString().contains("after each level") })
    }

    @Test
    fun aMissingProjectEndsAddAdsWithAToast() {
        // With no zip on disk, the studio must stop before creating a session or any chat bubble.
        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java, Intent(app, AiAppCreationActivity::class.java)
            .putExtra("addAdsImportPath", File(app.filesDir, "gone.zip").path).putExtra("addAdsInstruction", "Add a banner")).setup().get()
        HostTestSupport.idle()
        assertEquals("The project to add ads to could not be opened.", ShadowToast.getTextOfLatestToast())
        assertTrue(store.getSessions().isEmpty())
        assertTrue(texts(studio.chatContainer).isEmpty())
    }
}
