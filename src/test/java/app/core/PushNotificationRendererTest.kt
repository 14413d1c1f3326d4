/*
 * Checks how a push data map becomes a rich notification. PushSpec.parse reads the amp_-prefixed
 * keys into a spec, and PushNotificationRenderer builds the notification with supplied images and
 * a callback that makes a PendingIntent per link and button. The second test covers the channel
 * naming, value checks and the round trip back to the parameter map.
 */
package app.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushNotificationRendererTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Records every (link, button index) pair the renderer asks an intent for, so tests can check
     * which link a button got.
     */
    private val links = mutableListOf<Pair<String, Int>>()
    private val intentFor = { link: String, button: Int ->
        links += link to button
        PendingIntent.getActivity(ctx, button + 1, Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE)
    }

    @Test
    fun aRichPushSpecRendersItsTitleImageAndButtons() {
        val spec = PushSpec.parse(mapOf(
            "amp_id" to "p1", "amp_title" to "Big sale", "amp_body" to "Half price today",
            "amp_image" to "https://cdn.example/sale.png", "amp_template" to "promo", "amp_accent" to "#ff8800",
            "amp_btn1_text" to "Shop now", "amp_btn1_link" to "https://shop.example/sale",
            "amp_btn2_text" to "Later",
        ))!!
        // A wide 1000x500 bitmap is supplied as the first image, and the second image slot is left
        // null.
        val image = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        val n = PushNotificationRenderer.buildNotification(ctx, spec, PushNotificationRenderer.Images(image, null),
            com.dorletec.generator.R.drawable.ic_app_logo, intentFor).build()

        assertEquals("Big sale", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Half price today", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // "#ff8800" is parsed into the opaque colour 0xFFFF8800.
        assertEquals(0xFFFF8800.toInt(), n.color)
        // The promo's first button lives in the custom view; the second is an action.
        assertEquals(listOf("Later"), n.actions.map { it.title.toString() })
        assertEquals(com.dorletec.generator.R.layout.push_big, n.bigContentView.layoutId)
        // Button index 0, the custom-view button, was given the sale link.
        assertEquals("https://shop.example/sale" to 0, links.first { it.second == 0 })
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel("appwright_push"))
    }

    @Test
    fun specParsingAndChannelRules() {
        val quiet = PushSpec.parse(mapOf("amp_id" to "q", "amp_title" to "T", "amp_priority" to "quiet",
            "amp_sound" to "0", "amp_accent" to "red", "amp_image" to "http://insecure.example/x.png"))!!
        // Quiet priority with sound off adds both suffixes to the base id, so such pushes get
        // their own channel.
        assertEquals("appwright_push_quiet_nosound", PushNotificationRenderer.channelId(quiet, "appwright_push", null))
        // "red" is not a hex colour, so the accent is emptied. With only an http image, the style
        // stays standard.
        assertEquals("", quiet.accent)
        assertEquals("standard", quiet.style)
        // A map without amp_id does not parse.
        assertEquals(null, PushSpec.parse(mapOf("amp_title" to "no id")))
        // The spec survives the round trip through the saved-design map.
        val rich = quiet.copy(template = "inbox", lines = listOf("a", "b"))
        assertEquals(rich, PushSpec.parse(rich.toAmpParams()))
    }
}
