package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.TextView
import app.core.PromoteProfile
import app.core.PromoteStore
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.ui.promote.PromoteTestSupport.dialogTexts
import com.dorletec.generator.ui.promote.PromoteTestSupport.idle
import com.dorletec.generator.ui.promote.PromoteTestSupport.waitFor
import org.junit.Assert.assertEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromoVideoTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    /** The promo video tool opened from the hub for an app with [shots] imported screenshots. */
    private fun openVideo(shots: Int): PromoVideoActivity {
        val store = PromoteStore(ctx)
        store.saveProfile(PromoteProfile.createNew("Bloom Diary", "com.bloom.diary", "A calm journal for plants."))
        repeat(shots) { i ->
            val bmp = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF16A34A.toInt() + i * 40) }
            File(store.getSourcesDir("com.bloom.diary"), "screen_1_0$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val hub = Robolectric.buildActivity(PromoteHubActivity::class.java).setup().get()
        viewWithText(hub.window.decorView, "Promo video").performClick()
        return Robolectric.buildActivity(PromoVideoActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get().also { idle() }
    }

    @Test
    fun renderAPromoVideoFromTwoScreenshots() {
        val video = openVideo(2)
        val root = video.window.decorView
        // Intro 2 s + two screens (3 s each) + outro 2.5 s, at the Play preset's size.
        waitFor(60) { allViews(root).any { it is TextView && it.text == "10.5 s · 2 screen(s) · 1920×1080" } }

        // The thumbnail is drawn by the slideshow renderer and kept with the app's files.
        viewWithText(root, "YouTube thumbnail").performClick()
        val thumb = File(ctx.filesDir, "promote/com.bloom.diary/youtube_thumbnail.jpg")
        // Its copy to shared storage then stops under Robolectric (see FeatureGraphicTest).
        waitFor(60) { "Something went wrong. Please try again." in dialogTexts() }
        val bytes = thumb.readBytes()
        assertEquals(1280 to 720, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height })
        ShadowDialog.getLatestDialog()?.dismiss()

        viewWithText(root, "Export video").performClick()
        // Robolectric's MediaCodec passes the frames through and its MediaMuxer writes the
        // samples: the video is encoded to the app's file; the shared-storage copy then stops as above.
        waitFor(60) { "Something went wrong. Please try again." in dialogTexts() }
        val mp4 = File(ctx.filesDir, "promote/com.bloom.diary/promo_play.mp4")
        assertTrue(mp4.length() > 0)
    }

    @Test
    fun exportNeedsScreenshots() {
        val video = openVideo(0)
        viewWithText(video.window.decorView, "Export video").performClick()
        assertEquals("Add screenshots in the screenshot studio first.", ShadowToast.getTextOfLatestToast())
    }
}
