/*
 * Drives MainActivity through Robolectric to test the builder's exports. A page is picked as the
 * source, then copied to the clipboard, saved through a create-document request, and opened as an
 * offline preview zip. A separate test shows that an intent extra holding HTML becomes a zip
 * source. Work that finishes off the main thread is waited for with await, which keeps draining
 * the main looper until a condition holds.
 */
package com.dorletec.generator

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.dorletec.generator.ui.PreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

/** The builder's exports: copy and save the HTML page, preview the project offline, an autopilot page. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BuilderExportsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 20 seconds, sleeping 20 ms and then running posted main-thread tasks each
     * round, because results arrive from background work posted back to the main looper.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
    }
    private fun MainActivity.click(id: Int) { findViewById<Button>(id).performClick(); idle() }
    /**
     * Reads every entry of a zip as text, keyed by entry name.
     */
    private fun entries(zip: File) = ZipFile(zip).use { z -> z.entries().asSequence().associate { it.name to z.getInputStream(it).bufferedReader().readText() } }

    private fun withPickedPage(name: String, page: String): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<Spinner>(R.id.spinner_source_type).setSelection(2)
        idle()
        a.findViewById<EditText>(R.id.et_app_name).setText("My Shop")
        val file = File(a.cacheDir, name).apply { writeText(page) }
        a.click(R.id.btn_pick_file)
        // Takes the picker request the click just started, so receiveResult can answer that exact
        // intent.
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        return a
    }

    @Test
    fun aPickedPageIsCopiedSavedAndPreviewedOffline() {
        val page = "<html><body><h1>Shop</h1></body></html>"
        val a = withPickedPage("shop.html", page)

        a.click(R.id.btn_export_html)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(page, clip.getItemAt(0).text.toString())

        a.click(R.id.btn_save_html)
        val create = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // The suggested file title is the app name with ".html" appended.
        assertEquals("My Shop.html", create.intent.getStringExtra(Intent.EXTRA_TITLE))
        val saved = Uri.parse("content://documents/saved.html")
        val out = java.io.ByteArrayOutputStream()
        // Registers a stream so that whatever the activity writes to the chosen content URI lands
        // in out.
        shadowOf(a.contentResolver).registerOutputStream(saved, out)
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(saved))
        await { out.size() > 0 }
        assertEquals(page, out.toString())

        a.click(R.id.btn_preview_zip)
        var preview: Intent? = null
        // The first started screen with our preview zip (picking a page may open other screens first).
        await { shadowOf(a).nextStartedActivity?.takeIf { it.getStringExtra("zipUri")?.endsWith("webwizard_preview.zip") == true }?.also { preview = it } != null }
        assertEquals(PreviewActivity::class.java.name, preview!!.component!!.className)
        assertEquals("offline", preview!!.getStringExtra("appMode"))
        val zip = File(Uri.parse(preview!!.getStringExtra("zipUri")).path!!)
        assertEquals("webwizard_preview.zip", zip.name)
        // The preview zip holds exactly one entry, index.html, whose content is the picked page.
        assertEquals(mapOf("index.html" to page), entries(zip))
    }

    @Test
    fun savingWithoutAPickedPageShowsTheNoDestinationToast() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.click(R.id.btn_save_html)
        assertEquals(a.getString(R.string.noDestinationMessage), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAutopilotPageBecomesTheZipSource() {
        // The autopilot_build extra carries raw HTML. The activity turns it into a zip named with
        // the autopilot_ prefix that holds only index.html, and selects SOURCE_ZIP.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("autopilot_build", "<html><body>auto</body></html>")
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for the selected URI, since the zip is written in the background after setup.
        await { a.selectedUri() != null }
        assertEquals(MainActivity.SOURCE_ZIP, a.sourceType())
        val zip = File(a.selectedUri()!!.path!!)
        assertTrue(zip.name.startsWith("autopilot_"))
        assertEquals(setOf("index.html"), entries(zip).keys)
    }
}
