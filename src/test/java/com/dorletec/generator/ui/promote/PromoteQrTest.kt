/*
 * Robolectric tests, with native graphics, for the QR share tool and the link rules behind it.
 * hubOpensQrTool adds an app through the hub's form and returns the intent for the QR screen. The
 * first test fills the tracking fields and checks that the shown link equals DeviceSpec.buildUrl.
 * It then renders a poster and a plain code with QrPosterRenderer and decodes both with ZXing. The
 * second test checks URL building, colour readability, and the hub's promo-video link dialog.
 */
package com.dorletec.generator.ui.promote

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.BackgroundType
import app.core.DeviceSpec
import app.core.QrCodeEncoder
import app.core.PromoteStore
import app.core.QrPosterRenderer
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromoteQrTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    /** The QR code in a picture, read with ZXing's reader. */
    private fun decode(bmp: android.graphics.Bitmap): String =
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, BackgroundType.pixelsOf(bmp))))).text

    /** The user adds an app in the hub and opens its QR tool. */
    private fun hubOpensQrTool(): Intent {
        val hub = Robolectric.buildActivity(PromoteHubActivity::class.java).setup().get()
        val fields = allViews(hub.window.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == "App name" }.setText("Bloom Diary")
        fields.first { it.hint == "Package name (com.example.app)" }.setText("com.bloom.diary")
        fields.first { it.hint == "What the app does (one or two sentences)" }.setText("A calm journal for plants.")
        viewWithText(hub.window.decorView, "Add app").performClick()
        // The hub tags each app's row with its package name, so this checks the new app was added.
        assertTrue(allViews(hub.window.decorView).any { it.tag == "com.bloom.diary" })
        // The QR tool opens for the app just added, and its intent is returned without starting
        // it.
        viewWithText(hub.window.decorView, "QR code & share").performClick()
        return shadowOf(hub).nextStartedActivity
    }

    @Test
    fun makeAQrPosterForTheAppsPlayLinkThatScansBackToIt() {
        val intent = hubOpensQrTool()
        assertEquals(QrShareActivity::class.java.name, intent.component!!.className)
        // The package travels as EXTRA_PACKAGE.
        assertEquals("com.bloom.diary", intent.getStringExtra(PromoteBaseActivity.EXTRA_PACKAGE))
        val qr = Robolectric.buildActivity(QrShareActivity::class.java, intent).setup().get()
        val fields = allViews(qr.window.decorView).filterIsInstance<EditText>()
        // The "print" field fills buildUrl's third value and "launch" its fourth, the campaign.
        fields.first { it.hint == "print" }.setText("poster")
        fields.first { it.hint == "launch" }.setText("spring")
        val url = DeviceSpec.buildUrl("com.bloom.diary", "", "poster", "spring")
        // The link updates as the fields change, with no button press.
        assertTrue(allViews(qr.window.decorView).any { it is TextView && it.text.toString() == url })

        // The poster and the plain code the export writes, made the same way, scan back to the link.
        val enc = QrCodeEncoder.encode(url, QrCodeEncoder.ErrorCorrection.M)
        val profile = PromoteStore(ctx).getProfile("com.bloom.diary")!!
        // A dark code on white, passed in as ARGB ints.
        val poster = QrPosterRenderer.renderPoster(profile, null, enc, url, "", "Get it on Google Play",
            0xFF0B1220.toInt(), 0xFFFFFFFF.toInt(), null)
        assertEquals(url, decode(poster))
        // computeScale sizes the code for 512; the colours are black on white.
        val plain = QrPosterRenderer.renderQrBitmap(enc, QrPosterRenderer.computeScale(enc, 512), 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), null)
        assertEquals(url, decode(plain))
    }

    @Test
    fun linkAndVideoRules() {
        // UTM values travel in Play's referrer parameter; no values leave the plain listing link.
        assertEquals("https://play.google.com/store/apps/details?id=a.b", DeviceSpec.buildUrl("a.b", " ", "", ""))
        // Source "qr" and campaign "spring sale" become utm_source=qr&utm_campaign=spring+sale,
        // encoded inside referrer (= as %3D, & as %26, + as %2B). The empty third value adds
        // nothing, and the one-space source in the check above counts as empty.
        assertEquals("https://play.google.com/store/apps/details?id=a.b&referrer=utm_source%3Dqr%26utm_campaign%3Dspring%2Bsale",
            DeviceSpec.buildUrl("a.b", "qr", "", "spring sale"))
        // Low-contrast or inverted colours are flagged as unreadable.
        assertTrue(QrPosterRenderer.isReadable("#0B1220", "#FFFFFF"))
        // Swapping the same two colours flips the result, so argument order matters.
        assertFalse(QrPosterRenderer.isReadable("#FFFFFF", "#0B1220"))
        // Two mid greys are too close to pass.
        assertFalse(QrPosterRenderer.isReadable("#777777", "#999999"))

        // The hub's promo-video link takes YouTube links only.
        hubOpensQrTool()
        // A fresh hub, built after the app was added, lists that stored app.
        val hub = Robolectric.buildActivity(PromoteHubActivity::class.java).setup().get()
        // The dialog's Save handler is attached once the dialog is shown, hence the idle below.
        viewWithText(hub.window.decorView, "Promo video link").performClick()
        // The dialog's own Save handler is set once the dialog is shown (its show message).
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog holds exactly one text field.
        val field = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        field.setText("https://vimeo.com/123")
        // The click's follow-up work is run by the idle on the next line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A Vimeo link is rejected: the dialog stays open and nothing is saved.
        assertTrue(dialog.isShowing)
        assertEquals("", PromoteStore(ctx).getChecklist("com.bloom.diary").videoUrl)
        // A YouTube link is saved, the dialog closes and the hub's checklist shows it.
        field.setText("https://youtu.be/abc123")
        // The short youtu.be form is accepted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("https://youtu.be/abc123", PromoteStore(ctx).getChecklist("com.bloom.diary").videoUrl)
        // The hub's checklist row updates to show the saved link.
        assertTrue(allViews(hub.window.decorView).any { it is TextView && it.text == "✓ Promo video: https://youtu.be/abc123" })
    }
}
