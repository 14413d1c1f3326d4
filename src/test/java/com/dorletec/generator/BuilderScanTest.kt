/*
 * Drives the builder screen under Robolectric: a ZIP or HTML file is returned as the picker's
 * result, the background scan is awaited, and the screen's views and the activity's scan lists are
 * checked. The helpers set the order each case relies on: choose the source type in the spinner,
 * idle so the selection applies, click the pick button, answer the started request with the file's
 * Uri, then poll until a view shows the scan's result. The last case calls the scan pieces
 * directly, away from the screen, to pin down how each one reads its input.
 */
package com.dorletec.generator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.PreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The scan of the project a user picks in the builder. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BuilderScanTest {

    /**
     * Runs every task queued on the paused main looper, so UI updates posted by background work
     * take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls every 20 ms for up to 10 s and idles the looper on each round, because scan results
     * reach the views only through posted tasks; the final assertTrue fails the case if the
     * condition never held.
     */
    private fun await(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        assertTrue(what())
    }

    /**
     * Writes each map entry into a new file under dir in the map's insertion order and returns
     * that file; use closes the stream, which finishes the archive before it is read.
     */
    private fun zip(dir: File, name: String, entries: Map<String, ByteArray>) = File(dir, name).apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }

    /** Picks [file] as the project of source [position] (1 = ZIP, 2 = HTML). */
    private fun MainActivity.pick(position: Int, file: File) {
        // The spinner's selection is handled through the looper, so the idle lets the source type
        // switch before the pick button reads it.
        findViewById<Spinner>(R.id.spinner_source_type).setSelection(position)
        idle()
        findViewById<Button>(R.id.btn_pick_file).performClick()
        // The click must have started an activity for result; replying to that same intent routes
        // the file Uri back to the request the screen made.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun aPickedZipIsScannedForItsCapabilitiesSoundsAndMusic() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The script calls geolocation and getUserMedia with video, and the two audio entries
        // differ in size (2,048 and 1,200,000 bytes), which the sound and music lists below tell
        // apart.
        val project = zip(a.cacheDir, "maps.zip", mapOf(
            "site/index.html" to "<script src=\"app.js\"></script>".toByteArray(),
            "site/app.js" to "navigator.geolocation.getCurrentPosition(show); navigator.mediaDevices.getUserMedia({video: true})".toByteArray(),
            "site/ding.mp3" to ByteArray(2048) { 1 },
            "site/theme.ogg" to ByteArray(1_200_000) { 2 },
        ))
        a.pick(1, project)
        // The music button is enabled once the audio entries are known, so the wait ends after the
        // scan has reported them.
        await { a.findViewById<Button>(R.id.btn_zip_music).isEnabled }

        // Camera comes before Location although the script asks for the location first, so the
        // text does not follow the order of the calls in the source.
        assertEquals("The project uses: Camera, Location", a.findViewById<TextView>(R.id.tv_capabilities).text.toString())
        assertTrue(a.findViewById<CheckBox>(R.id.cb_permission_location).isChecked)
        // With these two files only the 2 KB one is listed as a sound, while both are listed as
        // music, in entry order.
        assertEquals(listOf("site/ding.mp3"), a.soundEntries)
        assertEquals(listOf("site/ding.mp3", "site/theme.ogg"), a.musicEntries)
        assertTrue(a.findViewById<Button>(R.id.btn_zip_sound).isEnabled)
        // The scan's copy is gone once it is read.
        assertEquals(emptyList<String>(), File(a.filesDir, "scans").list()!!.toList())
        // The name is filled in before collectConfig, whose result is asserted non-null; the found
        // capabilities come through as camera and fine-location permissions.
        a.findViewById<android.widget.EditText>(R.id.et_app_name).setText("Maps")
        val config = a.collectConfig()!!
        assertTrue(config.permissions.camera && config.permissions.locationFine)

        // Music from the project: pick its entry, it goes into the config.
        a.findViewById<Button>(R.id.btn_zip_music).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        // Item position 1 in the dialog is the second music entry, site/theme.ogg; it is copied in
        // the background, so the case waits for its label.
        await { a.findViewById<TextView>(R.id.tv_zip_music).text.isNotEmpty() }
        // The config's music Uri names a copied file carrying the entry's last path segment and
        // its full 1,200,000 bytes, so the whole entry was extracted.
        val music = File(Uri.parse(a.collectConfig()!!.customBackgroundMusicUri).path!!)
        assertEquals("theme.ogg", music.name)
        assertEquals(1_200_000L, music.length())

        // The project has an index page, so it can be previewed.
        assertTrue(a.findViewById<Button>(R.id.btn_preview_zip).isEnabled)
    }

    @Test
    fun aPickedHtmlPageNamesTheLocalFilesItLinksThatAreNotPacked() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The page mixes two relative links with a remote script, a mailto link, a fragment link
        // and an inline script that calls vibrate.
        val page = File(a.cacheDir, "page.html").apply {
            writeText("<link href=\"style.css\" rel=\"stylesheet\"><script src=\"https://cdn.example/lib.js\"></script>" +
                "<a href=\"mailto:me@example.com\">mail</a><img src=\"img/logo.png\"><a href=\"#top\">top</a>" +
                "<script>navigator.vibrate(100)</script>")
        }
        a.pick(2, page)
        await { a.findViewById<TextView>(R.id.tv_source_notes).text.isNotEmpty() }
        // Only the two relative paths are named, joined by ", " in page order; the remote, mailto
        // and fragment links are left out.
        assertEquals(a.getString(R.string.forms_local_files_not_packed, "style.css, img/logo.png"), a.findViewById<TextView>(R.id.tv_source_notes).text.toString())
        // Notes and capabilities are filled in separately, so each gets its own wait.
        await { a.findViewById<TextView>(R.id.tv_capabilities).text.isNotEmpty() }
        assertEquals("The project uses: Vibration", a.findViewById<TextView>(R.id.tv_capabilities).text.toString())
        assertTrue(a.findViewById<Button>(R.id.btn_preview_zip).isEnabled)
    }

    @Test
    fun readingRulesOfTheScanPieces() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // runBlocking supplies the CoroutineScope that each reader's invoke takes as its argument.
        kotlinx.coroutines.runBlocking {
            // The file wins over the text; neither, or an unreadable file, gives no answer.
            val js = File(a.cacheDir, "a.js").apply { writeText("navigator.geolocation.watchPosition(f)") }
            // The file asks for the location and the text for vibration; location comes back true,
            // so the file is read when both are given.
            assertTrue(ConfigReaderCoroutine(js, "navigator.vibrate(1)").invoke(this)!!.location)
            assertFalse(ConfigReaderCoroutine(js, null).invoke(this)!!.vibrate)
            assertNull(ConfigReaderCoroutine(null, null).invoke(this))
            assertNull(ConfigReaderCoroutine(File(a.cacheDir, "missing.js"), null).invoke(this))
            // A file is analysed before the address; an unreadable address links nothing.
            val html = File(a.cacheDir, "p.html").apply { writeText("<img src='a.png'><img src=\"//cdn.example/b.png\">") }
            // The content address cannot be opened, yet the file's relative a.png is returned and
            // the protocol-relative //cdn link is dropped.
            assertEquals(listOf("a.png"), LoadSourceCoroutine(html, a, "content://nowhere/x").run())
            // A missing file behind the address gives an empty list rather than null.
            assertEquals(emptyList<String>(), LoadSourceCoroutine(null, a, Uri.fromFile(File(a.cacheDir, "gone.html")).toString()).run())
        }
        // A ZIP that can't be read as one is scanned as empty: controls stay off, nothing found.
        val bad = File(a.cacheDir, "bad.zip").apply { writeText("not a zip") }
        // The task runs on the test thread here; the idle then applies what it posted to the
        // views.
        ZipScanTask(a, Uri.fromFile(bad)).run()
        idle()
        assertEquals(emptyList<String>(), a.scanFiles)
        assertFalse(a.findViewById<Button>(R.id.btn_preview_zip).isEnabled)
        assertEquals("", a.findViewById<TextView>(R.id.tv_capabilities).text.toString())
    }
}
