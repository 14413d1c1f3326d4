/*
 * Robolectric tests that launch MainActivity with an `edit_project` record id, and optionally an
 * `edit_apk_path`, then check which builder fields are restored. The first test stores a zip
 * project record through LocalStorageManager and opens it. It then reads back the form fields, the
 * selected source and the config the builder would build from. The second test opens ids that
 * either do not resolve or point to a missing file, and expects an empty form on the URL source.
 */
package com.dorletec.generator

import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The builder opened with a saved project's `edit_project`/`edit_apk_path` extras (Update an app, My apps). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProjectRecordRestoreTest {

    /**
     * Robolectric's application; its filesDir holds the icon and zip files that the saved record
     * points to.
     */
    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()

    /**
     * Creates MainActivity through setup with the record id as `edit_project`; `edit_apk_path` is
     * added only when [apk] is non-null, so the second test runs with no apk extra.
     */
    private fun open(record: String, apk: String? = null): MainActivity {
        val intent = Intent(ctx, MainActivity::class.java).putExtra("edit_project", record)
        apk?.let { intent.putExtra("edit_apk_path", it) }
        // Idling the main looper after setup lets anything the activity posted during startup run
        // before the caller reads the views.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { shadowOf(android.os.Looper.getMainLooper()).idle() }
    }

    /**
     * Reads an EditText's current text as a String for comparing form fields.
     */
    private fun MainActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    @Test
    fun openingASavedZipProjectRestoresItsFieldsWithTheNextVersionAndKeepsItsSettingsForTheBuild() {
        // The record's customIconUri points at this file, and the built config at the end must
        // still carry the same file URI.
        val icon = File(ctx.filesDir, "project_icons/shop.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        // The zip record's file exists here; in the second test, record p2 names a file that was
        // never written, and its form stays empty.
        val zip = File(ctx.filesDir, "zip_projects/p1.zip").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        // The stored versionCode is 3, yet the form below expects 10003, not a bump of this stored
        // value.
        LocalStorageManager(ctx).saveZipProject(ZipProject(id = "p1", appName = "Shop", packageName = "com.ex.shop", appVersion = "1.0.2",
            zipFilePath = zip.absolutePath,
            configJson = """{"appName":"Shop","packageName":"com.ex.shop","appVersion":"1.0.2","versionCode":3,"remoteUpdateEnabled":true,"appMode":"offline","enableFullscreen":true,"customIconUri":"${Uri.fromFile(icon)}"}"""))

        // The apk path names a file that is never created; the assertions below show the zip
        // record is still restored as the source.
        val a = open("zip:p1", File(ctx.filesDir, "gone.apk").absolutePath)

        assertEquals("Shop", a.text(R.id.et_app_name))
        assertEquals("com.ex.shop", a.text(R.id.et_package_name))
        // The next version after the record's 1.0.2 (code 10002).
        assertEquals("1.0.3", a.text(R.id.et_version_name))
        assertEquals("10003", a.text(R.id.et_version_code))
        // The builder's source switches to the zip, and its selected Uri is a file Uri of the
        // stored zipFilePath.
        assertEquals(MainActivity.SOURCE_ZIP, a.sourceType())
        assertEquals(Uri.fromFile(zip), a.selectedUri())
        assertEquals("p1.zip", a.findViewById<TextView>(R.id.tv_picked_file).text.toString())
        // remoteUpdateEnabled true in configJson comes back as the checked box.
        assertTrue(a.findViewById<CheckBox>(R.id.cb_remote_update).isChecked)

        // Rebuilding it under a new name keeps the project's icon and display settings.
        a.findViewById<EditText>(R.id.et_app_name).setText("Shop Plus")
        // collectConfig reads the form as it stands, so the edited name is picked up while icon
        // and fullscreen come from the restored record; the !! requires a config for this form.
        val config = a.collectConfig()!!
        assertEquals("Shop Plus", config.appName)
        assertEquals(Uri.fromFile(icon).toString(), config.customIconUri)
        assertTrue(config.enableFullscreen)
    }

    @Test
    fun aRecordThatIsGoneOrWhoseSourceIsMissingLeavesTheFormEmpty() {
        // Record p2 exists, but its zipFilePath names a file that was never written.
        LocalStorageManager(ctx).saveZipProject(ZipProject(id = "p2", appName = "Gone", packageName = "com.ex.gone",
            zipFilePath = File(ctx.filesDir, "missing.zip").absolutePath, configJson = """{"appName":"Gone","packageName":"com.ex.gone"}"""))
        // Three cases: an unknown zip id, a zip record whose file is missing, and an apk record;
        // each gets a fresh activity with no apk extra.
        for (record in listOf("zip:nope", "zip:p2", "apk:/x.apk")) {
            val a = open(record)
            // The record string is the assertion message, so a failure names its case.
            assertEquals(record, "", a.text(R.id.et_app_name))
            // SOURCE_URL is the source the form shows when nothing was restored.
            assertEquals(MainActivity.SOURCE_URL, a.sourceType())
        }
    }
}
