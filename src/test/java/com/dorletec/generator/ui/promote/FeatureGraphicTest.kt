/*
 * Robolectric tests, with native graphics, for the feature graphic editor in the promote section.
 * Each test saves an app profile in PromoteStore, opens the hub and taps through to the editor,
 * whose files sit in filesDir under promote/com.bloom.diary. The first test feeds pictures through
 * a faked document picker result and decodes the exported PNG. The second moves an element and
 * reopens the editor to check that the design was stored. Results appear later than the taps that
 * cause them, so the checks poll with waitFor and run queued work with idle.
 */
package com.dorletec.generator.ui.promote

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import app.core.PngEncoder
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeatureGraphicTest {

    /**
     * A getter, so each use fetches the application afresh.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** The user picks a [color] picture of [w]×[h] in the document picker the screen opens. */
    private fun pick(a: Activity, name: String, color: Int, w: Int, h: Int) {
        val uri = picture(name, color, w, h)
        // nextStartedActivityForResult removes the request the last tap recorded, so this must
        // follow the tap that opened the picker.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Returning RESULT_OK with the picture's uri as data is what the screen receives when a
        // real picker succeeds.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** An app in the promote store, the hub open on it. */
    private fun hub(): PromoteHubActivity {
        // The profile is saved before the hub is built, so the hub lists the app and offers its
        // tools.
        PromoteStore(ctx).saveProfile(PromoteProfile.createNew("Bloom Diary", "com.bloom.diary", "A calm journal for plants."))
        return Robolectric.buildActivity(PromoteHubActivity::class.java).setup().get()
    }

    private fun openFeatureGraphic(): FeatureGraphicActivity {
        val hub = hub()
        viewWithText(hub.window.decorView, "Feature graphic").performClick()
        val intent = shadowOf(hub).nextStartedActivity
        assertEquals(FeatureGraphicActivity::class.java.name, intent.component!!.className)
        // idle runs the editor's queued start-up work before the test touches it.
        return Robolectric.buildActivity(FeatureGraphicActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun makeAFeatureGraphicFromAScreenshotAndABackground() {
        val fg = openFeatureGraphic()
        val dir = File(ctx.filesDir, "promote/com.bloom.diary")
        viewWithText(fg.window.decorView, "Pick a screenshot").performClick()
        pick(fg, "shot.png", 0xFF16A34A.toInt(), 540, 960)
        // The picked screenshot is copied into the sources folder under a name starting
        // "screen_000_".
        waitFor { File(dir, "sources").list().orEmpty().any { it.startsWith("screen_000_") } }
        viewWithText(fg.window.decorView, "Pick a background picture").performClick()
        pick(fg, "bg.png", 0xFFDC2626.toInt(), 800, 400)
        // The background is stored as feature_bg.png, and the editor switches its background
        // option to "Picture".
        waitFor { File(dir, "feature_bg.png").isFile && viewWithText(fg.window.decorView, "Picture").isSelected }

        viewWithText(fg.window.decorView, "Export").performClick()
        val file = File(ctx.filesDir, "promote/com.bloom.diary/feature_graphic.png")
        // Export ends in the error dialog, but the PNG has already been written by then, so it is
        // read afterwards.
        waitFor { "Something went wrong. Please try again." in dialogTexts() }
        val bytes = file.readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Whatever the input sizes, the export is 1024×500.
        assertEquals(1024 to 500, png.width to png.height)
        // The picked background fills the corner; the picked screenshot shows on the device's screen.
        assertEquals(0xFFDC2626.toInt(), png.getPixel(4, 4))
        // Scanning column 810 over rows 300–499 finds the green screenshot without pinning where
        // the device frame sits.
        assertTrue((300..499).any { y -> png.getPixel(810, y) == 0xFF16A34A.toInt() })
        val header = PngEncoder.parseHeader(bytes)!!
        // The exported PNG has no alpha channel.
        assertFalse(PngEncoder.hasAlpha(header.third))
        // The copy to shared storage (MediaStore) stops under Robolectric, whose FileDescriptor
        // interceptor can't reach java.io on this JDK: the export ends in the error dialog and the
        // checklist is not marked.
        assertEquals("", PromoteStore(ctx).getChecklist("com.bloom.diary").featureGraphic)
    }

    @Test
    fun anElementMovedOffTheSafeZoneIsFlaggedAndTheDesignIsKept() {
        val fg = openFeatureGraphic()
        val root = fg.window.decorView
        // A fresh design starts with no safe-zone warning visible.
        assertFalse(allViews(root).any { it is TextView && it.isShown && it.text.startsWith("Outside the safe zone") })
        viewWithText(root, "Title").performClick()
        // Six Left taps on the selected Title push it past the safe zone.
        repeat(6) { viewWithText(root, "Left").performClick() }
        // single also checks that only one warning view exists.
        val warning = allViews(root).filterIsInstance<TextView>().single { it.text.startsWith("Outside the safe zone") }
        assertEquals(View.VISIBLE, warning.visibility)
        assertEquals("Outside the safe zone: Title. Play may crop it.", warning.text.toString())
        // The moved element is stored with the design and comes back on the next visit.
        val again = openFeatureGraphic()
        assertTrue(allViews(again.window.decorView).any { it is TextView && it.isShown && it.text.startsWith("Outside the safe zone") })
    }
}
