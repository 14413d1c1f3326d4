package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** What the promote tests share: idling until a condition holds, the open dialog's texts, a picked picture. */
object PromoteTestSupport {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; dialog: ${dialogTexts()} toast: ${ShadowToast.getTextOfLatestToast()}" }
            idle()
            Thread.sleep(20)
        }
    }

    fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?.let { d -> allViews(d).filterIsInstance<TextView>().map { it.text.toString() } }.orEmpty()

    /** A [color] picture of [w]×[h] that the document picker hands back, readable through the content resolver. */
    fun picture(name: String, color: Int, w: Int, h: Int): Uri {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.example.photos/$name")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }
}
