/*
 * Drives the builder wizard MainActivity as a user would under Robolectric: typing into fields,
 * pressing Next and Previous, answering document pickers with file Uris, and polling the main
 * looper while background work finishes. Results are read back through views, toasts, shown
 * dialogs, collectConfig and files on disk. The helpers fix the order every case follows: open
 * creates and resumes the activity, click idles after each press so step changes apply, and
 * answerPicker checks that the last started request is a document picker before replying. allViews
 * walks a view tree to reach widgets found by text or tag.
 */
package com.dorletec.generator

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.HomeActivity
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The APK builder wizard, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With an intent, the activity is launched with it; otherwise the default launch intent is
     * used.
     */
    private fun open(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup().get()

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)
    /**
     * Idling after the press lets the posted step change or error show before anything is
     * asserted.
     */
    private fun MainActivity.click(id: Int) { findViewById<Button>(id).performClick(); idle() }

    /** Answers the document picker the screen just opened with [uri]. */
    private fun MainActivity.answerPicker(uri: Uri) {
        val started = shadowOf(this).nextStartedActivityForResult
        // Asserting the action shows that the last click opened a document picker and not some
        // other activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * Only the text is set; checking happens when Next is pressed.
     */
    private fun fillBasics(a: MainActivity, name: String, url: String, pkg: String) {
        a.field(R.id.et_app_name).setText(name)
        a.field(R.id.et_website_url).setText(url)
        a.field(R.id.et_package_name).setText(pkg)
    }

    @Test
    fun homeTileOpensTheBuilder() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The builder tile is found by its "builder" tag; single fails if no view or several views
        // carry it.
        allViews(home.window.decorView).single { it.tag == "builder" }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEmptyNameOrABadUrlStopsTheFirstStepWithTheFieldsError() {
        val a = open()
        // Each round breaks one field, so the error belongs to that field; the wizard stays on
        // step_basic until name, URL and package all pass.
        fillBasics(a, "", "https://shop.example", "com.example.shop")
        a.click(R.id.btn_next)
        assertEquals("Enter an app name.", a.field(R.id.et_app_name).error.toString())
        assertTrue(a.findViewById<android.view.View>(R.id.step_basic).isShown)

        fillBasics(a, "Shop", "shop dot example", "com.example.shop")
        a.click(R.id.btn_next)
        assertEquals(a.getString(R.string.main_url_invalid), a.field(R.id.et_website_url).error.toString())

        // This package has an upper-case segment and an empty segment between dots; only the
        // presence of an error is asserted, not its text.
        fillBasics(a, "Shop", "https://shop.example", "com.Example..shop")
        a.click(R.id.btn_next)
        assertNotNull(a.field(R.id.et_package_name).error)

        fillBasics(a, "Shop", "https://shop.example", "com.example.shop")
        a.click(R.id.btn_next)
        assertTrue(a.findViewById<android.view.View>(R.id.step_display).isShown)
    }

    @Test
    fun aZipSourceNeedsItsPickedFileBeforeTheWizardMovesOn() {
        val a = open()
        // Position 1 is the ZIP source, which hides the URL field.
        a.findViewById<Spinner>(R.id.spinner_source_type).setSelection(1)
        idle()
        assertEquals(MainActivity.SOURCE_ZIP, a.sourceType())
        assertEquals(android.view.View.GONE, a.field(R.id.et_website_url).visibility)
        a.field(R.id.et_app_name).setText("Recipes")
        a.click(R.id.btn_next)
        // With no picked file, Next shows the missing-file text in tv_picked_file instead of
        // setting a field error.
        assertEquals(a.getString(R.string.main_file_missing), a.findViewById<TextView>(R.id.tv_picked_file).text.toString())

        val zip = File(a.cacheDir, "recipes.zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        a.click(R.id.btn_pick_file)
        a.answerPicker(Uri.fromFile(zip))
        // For a file Uri the shown name is the file's own name.
        assertEquals("recipes.zip", a.findViewById<TextView>(R.id.tv_picked_file).text.toString())
        assertEquals("File selected", ShadowToast.getTextOfLatestToast())
        a.click(R.id.btn_next)
        assertTrue(a.findViewById<android.view.View>(R.id.step_display).isShown)
        // The package name comes from the app name when the field is left empty.
        assertEquals("com.appmint.recipes", a.collectConfig()!!.packageName)
        // The picked Uri is stored in the config as its string form.
        assertEquals(Uri.fromFile(zip).toString(), a.collectConfig()!!.selectedZipUri)
    }

    @Test
    fun saveSettingsKeepsTheFormsConfigForItsPackage() {
        val a = open()
        fillBasics(a, "Trail Notes", "https://trail.example/app", "com.example.trailnotes")
        // Four presses of Next from the first step reach step_finish, where Next is relabelled
        // "Build APK"; one more press starts the build.
        repeat(4) { a.click(R.id.btn_next) }
        assertTrue(a.findViewById<android.view.View>(R.id.step_finish).isShown)
        assertEquals("Build APK", a.findViewById<Button>(R.id.btn_next).text.toString())
        // Saving stores the form's config under its package name without building.
        a.findViewById<Button>(R.id.btn_save_config).performClick()
        idle()

        val saved = LocalStorageManager(a).getSavedConfig("com.example.trailnotes")!!
        assertEquals("Trail Notes", saved.appName)
        assertEquals("https://trail.example/app", saved.websiteUrl)
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anImportedPushSoundIsStagedAndShownWhileANonSoundIsRefused() {
        val a = open()
        val wav = File(a.cacheDir, "chime.wav").apply { writeBytes(ByteArray(4096) { (it % 50).toByte() }) }
        val staged = File(a.filesDir, "push_sounds")
        // The import copies the file to push_sounds/<millis>/<display name>.wav ("sound" when the
        // picker gives no display name, as a file Uri does) and probes the copy: the media shadow
        // answers a 2.5 s length for the copies of the next minute.
        val now = System.currentTimeMillis()
        // The copy's folder is named by its import time in milliseconds, which cannot be known
        // ahead, so a duration is registered for each of the 60,001 possible folders from now to
        // now plus 60,000.
        for (t in now..now + 60_000) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, Uri.fromFile(File(staged, "$t/sound.wav"))), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        }
        a.click(R.id.btn_import_push_sound)
        a.answerPickerAndAwait(Uri.fromFile(wav)) { a.findViewById<TextView>(R.id.tv_push_sound).text.isNotEmpty() }
        // 2,500 ms is shown as 0:02, whole seconds only.
        assertEquals("Notification sound: sound.wav (0:02)", a.findViewById<TextView>(R.id.tv_push_sound).text.toString())
        // single fails unless exactly one sound.wav exists anywhere under push_sounds.
        val copy = staged.walk().single { it.name == "sound.wav" }
        assertTrue(copy.readBytes().contentEquals(wav.readBytes()))
        // The kept Uri points at the staged copy, not at the picked file.
        assertEquals(Uri.fromFile(copy), a.pushSoundUri())

        // A file the media probe can't read as sound is refused and nothing is kept.
        val text = File(a.cacheDir, "notes.mp3").apply { writeBytes(ByteArray(4096)) }
        a.click(R.id.btn_import_push_sound)
        a.answerPickerAndAwait(Uri.fromFile(text)) { ShadowToast.getTextOfLatestToast() == a.getString(R.string.push_preview_error) }
        assertEquals(a.getString(R.string.push_preview_error), ShadowToast.getTextOfLatestToast())
        // Only the first import's file remains, so the refused file's copy was not kept.
        assertEquals(listOf("sound.wav"), staged.walk().filter { it.isFile }.map { it.name }.toList())
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun aPickedIconAndTheDisplaySettingsGoIntoTheAppsConfig() {
        val a = open()
        fillBasics(a, "Trail Notes", "https://trail.example/app", "com.example.trailnotes")
        // The icon is copied from test resources to a cache file so the picker can return a file
        // Uri for it.
        val icon = File(a.cacheDir, "icon.png").apply { MainActivityTest::class.java.getResourceAsStream("/apk/icon.png")!!.use { input -> outputStream().use { input.copyTo(it) } } }
        // The icon button is found by its text.
        allViews(a.window.decorView).first { it is TextView && it.text.toString() == "Choose icon" }.performClick()
        a.answerPicker(Uri.fromFile(icon))
        assertTrue(allViews(a.window.decorView).any { it is TextView && it.text.toString() == "Icon selected" })

        a.click(R.id.btn_next)
        // isShown on the Fullscreen switch confirms that Next moved to the display step.
        val fullscreen = allViews(a.window.decorView).filterIsInstance<androidx.appcompat.widget.SwitchCompat>().first { it.text.toString() == "Fullscreen" }
        assertTrue(fullscreen.isShown)
        // One click turns the switch on, which the config then reports as enableFullscreen true.
        fullscreen.performClick()

        val config = a.collectConfig()!!
        assertTrue(config.enableFullscreen)
        // The picked icon is copied into a project_icons folder with identical bytes.
        val stored = File(Uri.parse(config.customIconUri).path!!)
        assertEquals("project_icons", stored.parentFile!!.name)
        assertTrue(stored.readBytes().contentEquals(icon.readBytes()))
        // A file that is not an image is refused and the earlier icon stays.
        val notImage = File(a.cacheDir, "notes.png").apply { writeText("not an image") }
        // Previous returns to the first step, where the icon button is shown again.
        a.click(R.id.btn_previous)
        allViews(a.window.decorView).first { it is TextView && it.text.toString() == "Choose icon" }.performClick()
        a.answerPicker(Uri.fromFile(notImage))
        assertEquals("This file is not an image.", ShadowToast.getTextOfLatestToast())
        assertEquals(config.customIconUri, a.collectConfig()!!.customIconUri)
    }

    @Test
    fun buildingAUrlAppStopsAtSigningWithTheFailureDialogAndKeepsTheUnsignedApk() {
        val a = open()
        fillBasics(a, "Trail Notes", "https://trail.example/app", "com.example.trailnotes")
        repeat(4) { a.click(R.id.btn_next) }
        // Build APK on the last step: the APK is assembled, then signing stops at the blanked
        // algorithm name (hidden text), so the failure dialog shows and no history entry is written.
        a.click(R.id.btn_next)
        // The build runs in the background, so the case polls every 50 ms for up to 60 s until a
        // shown dialog contains a "Build failed" text.
        val until = System.currentTimeMillis() + 60_000
        while (org.robolectric.shadows.ShadowDialog.getShownDialogs().none { allViews(it.window!!.decorView).any { v -> v is TextView && v.text.toString() == "Build failed" } } && System.currentTimeMillis() < until) { Thread.sleep(50); idle() }
        val failure = org.robolectric.shadows.ShadowDialog.getShownDialogs().last()
        val message = allViews(failure.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // The dialog's texts are the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(message.toString(), message.any { it.startsWith("The APK could not be built:") && "not available" in it })
        assertTrue(File(ApkBuilder.outputDir(a), "Trail_Notes_v1.0.0.apk").isFile)
        assertTrue(LocalStorageManager(a).getGeneratedApps().isEmpty())
        // Next is enabled again after the failure, so another build can be started.
        assertTrue(a.findViewById<Button>(R.id.btn_next).isEnabled)
    }

    @Test
    fun buildingASingleHtmlPagePacksItAsTheBuildZipOfTheApk() {
        val a = open()
        // Position 2 is the single-HTML source.
        a.findViewById<Spinner>(R.id.spinner_source_type).setSelection(2)
        idle()
        val page = "<html><body><video></video><script>navigator.mediaDevices.getUserMedia({video: true})</script></body></html>"
        a.click(R.id.btn_pick_file)
        a.answerPicker(Uri.fromFile(File(a.cacheDir, "clip.html").apply { writeText(page) }))
        val until0 = System.currentTimeMillis() + 10_000
        // The capability scan finishes before building, so the camera is already found when the
        // config is collected.
        while (a.findViewById<TextView>(R.id.tv_capabilities).text.isEmpty() && System.currentTimeMillis() < until0) { Thread.sleep(20); idle() }
        a.field(R.id.et_app_name).setText("Clip")
        repeat(4) { a.click(R.id.btn_next) }
        // The four presses reach the last step; this fifth press starts the build.
        a.click(R.id.btn_next)
        val until = System.currentTimeMillis() + 60_000
        while (org.robolectric.shadows.ShadowDialog.getShownDialogs().none { allViews(it.window!!.decorView).any { v -> v is TextView && v.text.toString() == "Build failed" } } && System.currentTimeMillis() < until) { Thread.sleep(50); idle() }
        // The page is packed as the index.html of webwizard_build.zip (PackageProjectCoroutine), which
        // the build puts into the APK's site; signing then stops as for every build.
        val bundle = File(a.selectedUri()!!.path!!)
        // After the build, the selected Uri points at the packed bundle rather than the picked
        // page.
        assertEquals("webwizard_build.zip", bundle.name)
        assertEquals(page, java.util.zip.ZipFile(bundle).use { z -> z.getInputStream(z.getEntry("index.html")).bufferedReader().readText() })
        val apk = java.util.zip.ZipFile(File(ApkBuilder.outputDir(a), "Clip_v1.0.0.apk"))
        // The packed page ends up in the APK under assets/www, with the script's camera call
        // intact.
        assertTrue(apk.use { z -> z.getInputStream(z.getEntry("assets/www/index.html")).bufferedReader().readText() }.contains("getUserMedia({video: true})"))
        // A new bundle resets only its own capability review: the pick's scan still ticks the camera.
        assertTrue(a.grantedCapabilities().isEmpty() && a.capabilityPrompts().isEmpty())
        assertEquals("The project uses: Camera", a.findViewById<TextView>(R.id.tv_capabilities).text.toString())
        assertTrue(a.collectConfig()!!.permissions.camera)
    }

    /**
     * Polls up to 5 s, then always sleeps 50 ms and idles once more for late posts; unlike await
     * in the scan tests it never fails on its own, so callers assert afterwards.
     */
    private fun MainActivity.answerPickerAndAwait(uri: Uri, done: () -> Boolean) {
        answerPicker(uri)
        val until = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        Thread.sleep(50); idle()
    }
}
