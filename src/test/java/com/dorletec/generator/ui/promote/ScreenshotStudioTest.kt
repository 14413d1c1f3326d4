/*
 * Drives the promote flow through Robolectric: a saved profile opens the hub, the hub starts the
 * screenshot studio, two picked pictures become two caption fields, the AI fills the empty
 * caption, and the Play and social exports each run until the error dialog shows. Each test
 * instance starts its own AiStandIn server, and both API URLs are pointed at it. The @After hook
 * closes the server and clears the URLs. The second test checks the DeviceSpec.fits size rules
 * directly.
 */
package com.dorletec.generator.ui.promote

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.EditText
import android.widget.TextView
import app.core.DeviceSpec
import app.core.PromoteProfile
import app.core.PromoteStore
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.ui.promote.PromoteTestSupport.dialogTexts
import com.dorletec.generator.ui.promote.PromoteTestSupport.idle
import com.dorletec.generator.ui.promote.PromoteTestSupport.picture
import com.dorletec.generator.ui.promote.PromoteTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import app.core.AiKeyStore
import app.core.AiProvider
import app.core.ApiConfig
import org.junit.After
import standin.AiStandIn
import java.io.File

/**
 * NATIVE graphics makes Bitmap compress and decode work on real pixels, so the exported PNG sizes
 * read back below are the ones actually rendered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotStudioTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh server, started here
     * and closed in stop().
     */
    private val server = AiStandIn().apply { start() }

    /**
     * ApiConfig holds global state, so clearing both URLs keeps later tests from calling this
     * closed server.
     */
    @After fun stop() { server.close(); ApiConfig.baseUrl = null; ApiConfig.aiProvidersUrl = null }

    @Test
    fun addTwoScreensCaptionThemAndExportPlayScreenshotsAndASocialPack() {
        ApiConfig.baseUrl = server.url; ApiConfig.aiProvidersUrl = server.url
        AiKeyStore.of(ctx).setActiveProvider(AiProvider.APPMINT)
        // The package name of this profile names the folder "promote/com.bloom.diary" where the
        // export files are looked for later.
        PromoteStore(ctx).saveProfile(PromoteProfile.createNew("Bloom Diary", "com.bloom.diary", "A calm journal for plants."))
        val hub = Robolectric.buildActivity(PromoteHubActivity::class.java).setup().get()
        viewWithText(hub.window.decorView, "Screenshot studio").performClick()
        // The studio is built from the intent the hub really started, so it receives whatever
        // extras the hub passed.
        val studio = Robolectric.buildActivity(ScreenshotStudioActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        idle()
        val root = studio.window.decorView

        viewWithText(root, "Add screenshots").performClick()
        // Robolectric records the picker request instead of showing a picker; the test answers it
        // by hand below.
        val request = shadowOf(studio).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val result = Intent().apply {
            // Both pictures ride in one ClipData: newRawUri holds the first and addItem appends
            // the second. picture() registers each URI with the shadow content resolver, so the
            // studio can read the 540×960 PNG bytes back.
            clipData = ClipData.newRawUri("", picture("a.png", 0xFF16A34A.toInt(), 540, 960)).apply { addItem(ClipData.Item(picture("b.png", 0xFF2563EB.toInt(), 540, 960))) }
        }
        shadowOf(studio).receiveResult(request.intent, Activity.RESULT_OK, result)
        // The pictures load off the main thread, so the test polls until there is one caption
        // field per screen.
        waitFor(30) { allViews(root).filterIsInstance<EditText>().size == 2 }
        assertTrue(allViews(root).any { it is TextView && it.text == "2 screen(s)" })
        val fields = allViews(root).filterIsInstance<EditText>()
        // Only the first caption is typed, which leaves the second empty for the AI to fill.
        fields[0].setText("Track every plant")

        // The AI writes the missing caption (the stand-in answers with the request's reply form).
        viewWithText(root, "Write captions with AI").performClick()
        waitFor(30) { ShadowToast.getTextOfLatestToast() == "Captions filled in." }
        // The typed caption is kept and only the empty one is filled, here with "Screen 2".
        assertEquals(listOf("Track every plant", "Screen 2"), allViews(root).filterIsInstance<EditText>().map { it.text.toString() })
        allViews(root).filterIsInstance<EditText>()[1].setText("Reminders that work")

        viewWithText(root, "Export for Play").performClick()
        val out = File(ctx.filesDir, "promote/com.bloom.diary/export_phone")
        // Each screenshot is rendered, checked and kept, then copied to shared storage; that copy
        // stops under Robolectric (see FeatureGraphicTest), so the export ends in the error dialog
        // after the first screenshot and the checklist count is not recorded.
        waitFor(30) { "Something went wrong. Please try again." in dialogTexts() }
        // The picked picture was 540×960, yet the first export is 1080×1920, twice each side; the
        // decode confirms the size in the file name.
        val bytes = File(out, "01-phone-1080x1920.png").readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1080 to 1920, png.width to png.height)
        assertTrue(File(ctx.filesDir, "promote/com.bloom.diary/phone_01.png").isFile)
        // The missing second file proves that the export stopped after the first screenshot.
        assertFalse(File(out, "02-phone-1080x1920.png").exists())
        // The dialog is dismissed so the next waitFor cannot pass on this same error dialog.
        ShadowDialog.getLatestDialog().dismiss()

        // The social pack renders one board per post size (it stops at the same copy).
        viewWithText(root, "Export social pack").performClick()
        waitFor(30) { "Something went wrong. Please try again." in dialogTexts() }
        val board = File(ctx.filesDir, "promote/com.bloom.diary/social/social-square-1080x1080.png").readBytes()
        assertEquals(1080 to 1080, BitmapFactory.decodeByteArray(board, 0, board.size).let { it.width to it.height })
        // The checklist's screenshot map stays empty because neither export got far enough to
        // record counts.
        assertEquals(emptyMap<String, Int>(), PromoteStore(ctx).getChecklist("com.bloom.diary").screenshots)
    }

    @Test
    fun playScreenshotRules() {
        val phone = DeviceSpec.CanvasSpec.PHONE
        assertTrue(DeviceSpec.fits(phone, 1080, 1920))
        // 3840×1920 passes: the long side is exactly twice the short side and exactly 3840, so
        // both limits include their bound.
        assertTrue(DeviceSpec.fits(phone, 3840, 1920))
        assertFalse(DeviceSpec.fits(phone, 1000, 2400)) // long side more than twice the short one
        assertFalse(DeviceSpec.fits(phone, 300, 500))   // a side under 320 px
        assertFalse(DeviceSpec.fits(phone, 2000, 4000)) // a side over 3840 px
    }
}
