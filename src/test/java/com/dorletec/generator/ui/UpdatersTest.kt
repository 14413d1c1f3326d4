/*
 * Tests two update actions. In ZipApkUpdaterActivity a ZIP project takes a new site from a URL. In
 * SingleHtmlUpdaterActivity the list is checked for order and content, and Copy HTML is tried. The
 * first test serves one ZIP from a local HttpServer and answers 404 to every other path. Its
 * update helper opens the row's URL dialog and confirms it, first with a missing path, then with
 * the real one. The test then checks the stored ZIP and the version and config taken from the
 * ZIP's .appmint/project.json. The second test checks the newest-first order, that the "jsx" lane
 * is left out and what Copy HTML puts on the clipboard.
 */
package com.dorletec.generator.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.HostTestSupport
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.data.ZipProject
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdatersTest {

    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()
    private val lsm = LocalStorageManager(ctx)

    /**
     * Builds a ZIP in memory from name/text pairs. `use` closes the ZipOutputStream, which writes
     * the archive's central directory, before the bytes are taken.
     */
    private fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun aZipProjectTakesANewZipFromAUrlWithTheVersionItNamesAndA404LeavesItAsItWas() {
        // project.json names version "2.0" and versionCode 5, which the project should adopt after
        // the update.
        val site = zipOf("index.html" to "<h1>v2</h1>", ".appmint/project.json" to """{"name":"Shop","build":{"versionName":"2.0","versionCode":5}}""")
        // Port 0 lets the system pick a free port; the real one is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val ok = ex.requestURI.path == "/v2/site.zip"
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) site.size.toLong() else -1)
                if (ok) ex.responseBody.write(site)
                ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val config = ApkConfig(appName = "Shop", packageName = "com.ex.shop", appVersion = "1.0")
        // The project is saved without a ZIP path; the check after the 404 expects it to read as
        // empty.
        lsm.saveZipProject(ZipProject(id = "z1", appName = "Shop", packageName = "com.ex.shop", appVersion = "1.0", configJson = Gson().toJson(config)))
        val activity = Robolectric.buildActivity(ZipApkUpdaterActivity::class.java).setup().get()

        fun update(url: String) {
            var row: android.view.View = HostTestSupport.viewWithText(activity.window.decorView, "Shop")
            // Walks up from the "Shop" text to the first ancestor with a click listener, which is
            // the row.
            while (!row.hasOnClickListeners()) row = row.parent as android.view.View
            row.performClick()
            val dialog = HostTestSupport.latestDialog() as AlertDialog
            HostTestSupport.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(url)
            // The URL goes into the dialog's first text field, and confirming starts the download.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The server is stopped in finally, so a failing wait or assertion does not leave its port
        // held.
        try {
            update("$base/gone.zip")
            HostTestSupport.waitFor("the failure") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Download failed: The server answered HTTP 404", ShadowToast.getTextOfLatestToast())
            // A failed download leaves the project as it was.
            assertEquals("", lsm.getZipProjectById("z1")!!.zipFilePath)

            update("$base/v2/site.zip?v=2")
            // The path is set only after a successful download, so it marks the end of the update.
            HostTestSupport.waitFor("the update") { lsm.getZipProjectById("z1")!!.zipFilePath.isNotEmpty() }
        } finally {
            server.stop(0)
        }
        val project = lsm.getZipProjectById("z1")!!
        // The download is kept under zip_projects, named by project id.
        val stored = File(ctx.filesDir, "zip_projects/z1.zip")
        assertEquals(stored.absolutePath, project.zipFilePath)
        assertTrue(stored.readBytes().contentEquals(site))
        assertEquals("2.0", project.appVersion)
        // The saved config merges the ZIP's versionCode and points selectedZipUri at the stored
        // copy.
        val merged = ApkConfig.fromJsonSafe(project.configJson)!!
        assertEquals(5, merged.versionCode)
        assertEquals(android.net.Uri.fromFile(stored).toString(), merged.selectedZipUri)
        // The row subtitle becomes package, then "v" plus the new version.
        HostTestSupport.waitFor("the list") { HostTestSupport.texts(activity.window.decorView).any { it.startsWith("com.ex.shop · v2.0 · ") } }
        assertEquals("Shop updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun htmlProjectsComeNewestFirstWithoutTheJsxLaneAndCopyTheirSavedPage() {
        val page = File(ctx.filesDir, "html_projects/h2.html").apply { parentFile!!.mkdirs(); writeText("<p>new page</p>") }
        // Only h2 gets a saved page; h1 and h3 have none.
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h1", appName = "Old", updatedAt = 100))
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h2", appName = "New", htmlFilePath = page.absolutePath, updatedAt = 200))
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h3", appName = "Jsx", lane = "jsx", updatedAt = 300))
        val activity = Robolectric.buildActivity(SingleHtmlUpdaterActivity::class.java).setup().get()
        val root = activity.window.decorView
        HostTestSupport.waitFor("the list") { HostTestSupport.texts(root).contains("Old") }
        val names = HostTestSupport.texts(root).filter { it in setOf("Old", "New", "Jsx") }
        // Newest first: New (200) before Old (100). Jsx (300) is missing despite being newest,
        // because the "jsx" lane is filtered out.
        assertEquals(listOf("New", "Old"), names)

        // The first Copy HTML belongs to New, whose saved page is copied.
        HostTestSupport.allViews(root).filterIsInstance<TextView>().first { it.text == "Copy HTML" }.performClick()
        HostTestSupport.waitFor("the copy") { ShadowToast.getTextOfLatestToast() != null }
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("<p>new page</p>", clip.getItemAt(0).text.toString())
        // The older project has no saved page: nothing is copied.
        HostTestSupport.allViews(root).filterIsInstance<TextView>().filter { it.text == "Copy HTML" }[1].performClick()
        // Old has no htmlFilePath, so nothing reaches the clipboard.
        HostTestSupport.waitFor("the notice") { ShadowToast.getTextOfLatestToast() == "Nothing to copy" }
    }
}
