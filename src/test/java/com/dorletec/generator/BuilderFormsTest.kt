/*
 * Fills MainActivity's wizard steps as a user would. Many panel rows have no view ids, so the
 * helpers find them by visible text: byText matches a label, switchFor goes from a row title to
 * its switch, and fieldAfter takes the next sibling of a label. next clicks the Next button and
 * drains the looper. The tests cover values reaching the saved config, validation toasts that keep
 * the current step, the alternate-icon image pick, the quick-create panel handing off to the full
 * form, app names taken from site titles, state kept across recreation, and the step preview
 * sheet.
 */
package com.dorletec.generator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The builder's form panels, filled as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BuilderFormsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(res: Int) = getString(res)
    /**
     * EditTexts are excluded so that a field whose typed text equals a label is never matched
     * instead of the label.
     */
    private fun MainActivity.byText(text: String): TextView =
        allViews(window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text && it !is EditText }
    /** The switch on the row titled [title]. */
    private fun MainActivity.switchFor(title: String) = ((byText(title).parent as View).parent as ViewGroup).getChildAt(1) as CompoundButton
    /** The field right after the label [label]. */
    private fun MainActivity.fieldAfter(label: String): EditText = byText(label).let { l -> (l.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(l) + 1) as EditText } }
    private fun MainActivity.next() { findViewById<Button>(R.id.btn_next).performClick(); idle() }
    private fun MainActivity.fillBasics() {
        findViewById<EditText>(R.id.et_app_name).setText("Trail Notes")
        findViewById<EditText>(R.id.et_website_url).setText("https://trail.example")
        findViewById<EditText>(R.id.et_package_name).setText("com.example.trail")
    }

    @Test
    fun thePanelsValuesLandInTheSavedConfig() {
        val a = open().get()
        a.fillBasics()
        a.next()
        // Spinner index 3 is stored as the splash name animation "zoom", as checked below.
        allViews(a.findViewById(R.id.splash_anim_container)).filterIsInstance<Spinner>().single().setSelection(3)
        a.next()
        a.switchFor(a.text(R.string.rateTitle)).isChecked = true
        a.fieldAfter(a.text(R.string.rateOpensLabel)).setText("7")
        a.switchFor(a.text(R.string.push_wizard_crash_reports_label)).isChecked = true
        a.findViewById<CompoundButton>(R.id.switch_health_connect).isChecked = true
        // Only the sleep write type is ticked, but the saved read types are ["steps"], so steps
        // reading starts ticked. The other test unticks it to get an empty selection.
        a.findViewById<CheckBox>(R.id.health_write_sleep).isChecked = true
        a.findViewById<CompoundButton>(R.id.swRevenueCat).isChecked = true
        a.findViewById<EditText>(R.id.etRevenueCatKey).setText("goog_publicKey123")
        a.next()
        assertTrue(a.findViewById<View>(R.id.step_access).isShown)
        // Clicking the background location label also ticks the location permission, which is
        // saved as permissions.locationFine.
        a.byText(a.text(R.string.user_builder_background_location)).performClick()
        // Background location asks for the location permission.
        assertTrue(a.findViewById<CheckBox>(R.id.cb_permission_location).isChecked)
        a.next()
        a.findViewById<Button>(R.id.btn_save_config).performClick()
        idle()

        // The config is saved under its package name, which is why it is looked up by
        // com.example.trail.
        val saved = LocalStorageManager(a).getSavedConfig("com.example.trail")!!
        assertEquals("zoom", saved.splashNameAnimation)
        assertEquals(7, saved.ratePrompt!!.afterOpens)
        assertTrue(saved.enableCrashReports)
        assertEquals(listOf("steps"), saved.healthReadTypes)
        assertEquals(listOf("sleep"), saved.healthWriteTypes)
        assertEquals("goog_publicKey123", saved.growth!!.revenueCatApiKey)
        assertTrue(saved.backgroundExecution!!.backgroundLocation)
        assertTrue(saved.permissions.locationFine)
    }

    @Test
    fun eachPanelsProblemKeepsTheWizardOnItsStep() {
        val a = open().get()
        a.fillBasics()
        a.next()
        allViews(a.findViewById(R.id.splash_anim_container)).filterIsInstance<Spinner>().single().setSelection(1)
        // Spinner index 1 uses the name size field, and 99 lies outside 14 to 64. The toast shows
        // the range and the wizard stays on the display step.
        a.fieldAfter(a.text(R.string.nameSizeLabel)).setText("99")
        a.next()
        assertEquals("Enter a number from 14 to 64.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<View>(R.id.step_display).isShown)
        a.fieldAfter(a.text(R.string.nameSizeLabel)).setText("40")
        a.next()

        // RevenueCat refuses a secret key.
        a.findViewById<CompoundButton>(R.id.swRevenueCat).isChecked = true
        // A key starting with "sk_" is refused as a secret key.
        a.findViewById<EditText>(R.id.etRevenueCatKey).setText("sk_secret")
        a.next()
        assertEquals(a.text(R.string.prob_rc_secret), ShadowToast.getTextOfLatestToast())
        a.findViewById<CompoundButton>(R.id.swRevenueCat).isChecked = false
        // Health data on with no type ticked.
        a.findViewById<CompoundButton>(R.id.switch_health_connect).isChecked = true
        // Unticking the one pre-ticked read type leaves health data switched on with nothing
        // selected.
        a.findViewById<CheckBox>(R.id.health_read_steps).isChecked = false
        a.next()
        assertEquals(a.text(R.string.error_health_selection_empty), ShadowToast.getTextOfLatestToast())
        a.findViewById<CompoundButton>(R.id.switch_health_connect).isChecked = false
        // An alternate icon needs a name, then an image.
        a.byText(a.text(R.string.push_wizard_alt_icon_add)).performClick()
        a.next()
        assertEquals(a.text(R.string.push_wizard_alt_icon_err_name_empty), ShadowToast.getTextOfLatestToast())
        allViews(a.findViewById(R.id.alt_icons_container)).filterIsInstance<EditText>().single().setText("Dark")
        a.next()
        // Once the row has a name, it still needs an image, and the message includes the name
        // "Dark". Removing the row is what lets Next move on to the access step.
        assertEquals("Pick an image for the icon Dark.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<View>(R.id.step_integrate).isShown)
        a.byText(a.text(R.string.push_wizard_alt_icon_remove_btn)).performClick()
        a.next()
        assertTrue(a.findViewById<View>(R.id.step_access).isShown)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun aPickedAlternateIconImageIsConvertedAndShown() {
        val a = open().get()
        a.fillBasics()
        a.next()
        a.next()
        a.byText(a.text(R.string.push_wizard_alt_icon_add)).performClick()
        a.byText(a.text(R.string.push_wizard_alt_icon_pick_btn)).performClick()
        val icon = File(a.cacheDir, "icon.png").apply { BuilderFormsTest::class.java.getResourceAsStream("/apk/icon.png")!!.use { input -> outputStream().use { input.copyTo(it) } } }
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(icon)))
        val repick = a.text(R.string.push_wizard_alt_icon_repick)
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until the "repick" button appears, which shows that the
        // picked image was converted. No toast means no error was reported.
        while (allViews(a.window.decorView).none { it is TextView && it.text.toString() == repick } && System.currentTimeMillis() < until) { Thread.sleep(50); idle() }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(a.byText(repick).isShown)
    }

    @Test
    fun quickCreatePicksAZipAndHandsItToTheFullForm() {
        val a = open().get()
        assertTrue(a.forms.quick.isShowing)
        // Building with no URL shows the URL error inside the panel.
        a.byText(a.text(R.string.quick_create_build)).performClick()
        assertTrue(a.byText(a.text(R.string.quick_create_error_url)).isShown)

        a.byText(a.text(R.string.quick_create_source_zip)).performClick()
        a.byText(a.text(R.string.quick_create_pick_zip)).performClick()
        val zip = File(a.cacheDir, "recipes.zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // Moves the main looper's clock 700 ms ahead, so tasks posted with a delay after the pick
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(a.byText(a.getString(R.string.quick_create_picked, "recipes.zip")).isShown)
        allViews(a.window.decorView).filterIsInstance<EditText>().first { it.hint == a.text(R.string.quick_create_name_hint) }.setText("Recipes")
        // "More options" hides the quick panel and carries the source type, name and zip URI into
        // the full form.
        a.byText(a.text(R.string.quick_create_more_options)).performClick()

        assertFalse(a.forms.quick.isShowing)
        assertEquals(MainActivity.SOURCE_ZIP, a.sourceType())
        assertEquals("Recipes", a.findViewById<EditText>(R.id.et_app_name).text.toString())
        assertEquals(Uri.fromFile(zip).toString(), a.collectConfig()!!.selectedZipUri)
    }

    @Test
    fun theSiteTitleNamesTheAppUntilTheUserTypesOne() {
        // The local server answers every request with a page titled "Trail Notes | Home". The name
        // field is expected to read "Trail Notes", without the " | Home" part.
        val site = object : standin.StandInServer() {
            override fun handle(call: Call) = Reply(200, "<html><head><title>Trail Notes | Home</title></head></html>", "text/html")
        }.start()
        site.use {
            val a = open().get()
            val fields = allViews(a.window.decorView).filterIsInstance<EditText>()
            val name = fields.first { it.hint == a.text(R.string.quick_create_name_hint) }
            fields.first { it.hint == a.text(R.string.quick_create_url_hint) }.setText(site.url + "/")
            // Moves the looper clock 950 ms past the URL edit so delayed work can start, then
            // polls for up to 5 seconds for the name to be filled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
            val until = System.currentTimeMillis() + 5000
            while (name.text.isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
            assertEquals("Trail Notes", name.text.toString())
        }
        assertEquals("https://shop.example", WebPageUtils.normalizeUrl("  shop.example "))
        assertEquals("http://a.example", WebPageUtils.normalizeUrl("http://a.example"))
        // og:site_name wins over the title, and &amp; is decoded to &.
        assertEquals("Cafe & Co", WebPageUtils.extractSiteName("<meta property=\"og:site_name\" content=\"Cafe &amp; Co\"><title>Menu - Cafe</title>"))
        assertNull(WebPageUtils.extractSiteName("<p>no title</p>"))
    }

    @Test
    fun panelEntriesSurviveRecreation() {
        val controller = open()
        var a = controller.get()
        a.forms.quick.hide()
        a.switchFor(a.text(R.string.rateTitle)).isChecked = true
        a.fieldAfter(a.text(R.string.rateOpensLabel)).setText("9")
        a.switchFor(a.text(R.string.push_wizard_play_integrity_label)).isChecked = true
        // recreate destroys and rebuilds the activity, so the rate prompt, integrity switch and
        // hidden quick panel must come from saved state.
        controller.recreate()
        a = controller.get()
        assertEquals(9, a.forms.engagement.getRatePrompt()!!.afterOpens)
        assertTrue(a.forms.extras.deviceIntegrity)
        assertFalse(a.forms.quick.isShowing)
    }

    @Test
    fun thePreviewButtonShowsTheStepAsTheBuildWillMakeIt() {
        val a = open().get()
        a.forms.quick.hide()
        a.fillBasics()
        a.findViewById<EditText>(R.id.et_app_name).setText("Best Pizza Place")
        a.findViewById<Button>(R.id.btn_step_preview).performClick()
        val until = System.currentTimeMillis() + 10_000
        while (org.robolectric.shadows.ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val views = allViews(sheet.window!!.decorView)
        val texts = views.filterIsInstance<TextView>().map { it.text.toString() }
        // The app name is shortened to ten characters plus an ellipsis ("Best Pizza Place" becomes
        // "Best Pizza…").
        assertTrue(texts.containsAll(listOf("Best Pizza…", "com.example.trail")))
        // The launcher icon is rendered for the basic step.
        assertTrue(views.filterIsInstance<android.widget.ImageView>().any { it.contentDescription == a.text(R.string.forms_preview_icon) && it.drawable != null })
        sheet.dismiss()

        // A form with a problem shows no sheet, only the problem.
        a.findViewById<EditText>(R.id.et_app_name).setText("")
        a.findViewById<Button>(R.id.btn_step_preview).performClick()
        idle()
        // The latest dialog is still the one dismissed above, so its not showing means no new
        // sheet opened.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Enter an app name.", a.findViewById<EditText>(R.id.et_app_name).error.toString())
    }
}
