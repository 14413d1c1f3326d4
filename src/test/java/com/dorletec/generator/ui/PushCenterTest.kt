package com.dorletec.generator.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.core.ApiConfig
import app.core.PresetCatalog
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.userpush.UserPushParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.PushStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushCenterTest {

    private val server = PushStandIn().apply { start() }
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val userId get() = LocalStorageManager(ctx).appMintUserId

    @Before fun route() { ApiConfig.pushBaseUrl = server.url }
    @After fun stop() = server.close()

    /** Idles the main looper until [cond] holds (the client talks to the stand-in off the main thread). */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(root: View) = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun open(): PushNotificationsActivity =
        Robolectric.buildActivity(PushNotificationsActivity::class.java).setup().get().also { idleBriefly() }

    private fun idleBriefly() { repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) } }

    /** An app of this user, registered with a stored key and three phones (one with notifications off). */
    private fun registeredApp(pkg: String = "com.shop.app") {
        server.apps[pkg] = PushStandIn.App(userId, pkg, "Shop", "shop-fb", hasCredentials = true, phones = mutableListOf(
            PushStandIn.Phone("US"), PushStandIn.Phone("DE", "de"), PushStandIn.Phone("US", notificationsOn = false)))
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    private fun pick(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun registerAnAppWithItsFirebaseFileThenUploadItsKey() {
        val a = open()
        assertTrue(texts(a.window.decorView).contains("No app is registered for push yet."))
        val googleServices = JSONObject().put("project_info", JSONObject().put("project_id", "shop-fb"))
            .put("client", JSONArray().put(JSONObject().put("client_info", JSONObject()
                .put("android_client_info", JSONObject().put("package_name", "com.shop.app"))))).toString()
        allViews(a.window.decorView).filterIsInstance<EditText>().first { it.hint == "Package name (com.example.app)" }.setText("com.shop.app")
        allViews(a.window.decorView).filterIsInstance<EditText>().first { it.hint == "App name" }.setText("Shop")
        viewWithText(a.window.decorView, "Register with google-services.json").performClick()
        pick(a, file("google-services.json", googleServices))
        waitFor { a.apps.isNotEmpty() }
        assertEquals(listOf("com.shop.app"), a.apps.map { it.packageName })
        assertTrue(texts(a.window.decorView).contains("Shop · com.shop.app"))
        assertTrue(texts(a.window.decorView).contains("No Firebase service-account key stored — sends need it."))
        // The same google-services.json is kept for the app's next build.
        assertTrue(texts(a.window.decorView).contains("No google-services.json stored yet."))
        viewWithText(a.window.decorView, "Pick google-services.json").performClick()
        pick(a, file("gs2.json", googleServices))
        assertTrue(texts(a.window.decorView).contains("google-services.json saved."))
        assertTrue(app.core.PushServicesStore.googleServicesUri(ctx, "com.shop.app") != null)

        viewWithText(a.window.decorView, "Upload service-account key").performClick()
        pick(a, file("key.json", JSONObject().put("type", "service_account").put("project_id", "shop-fb")
            .put("private_key", "-----BEGIN PRIVATE KEY-----").put("client_email", "push@shop-fb.iam").toString()))
        waitFor { a.selectedApp?.hasCredentials == true }
        assertTrue(server.apps.getValue("com.shop.app").hasCredentials)
        assertTrue(texts(a.window.decorView).contains("Firebase service-account key stored."))
    }

    @Test
    fun sendAPushAndSeeItInTheHistoryWithItsStats() {
        registeredApp()
        val a = open()
        waitFor { a.sends.isEmpty() && texts(a.window.decorView).contains("Nothing sent yet.") }
        a.etTitle.setText("Summer sale")
        a.etBody.setText("Everything 20% off")
        a.audience.countries.setText("us")
        a.sendButton.performClick()
        waitFor { a.sends.isNotEmpty() }
        assertEquals("Notification sent", ShadowToast.getTextOfLatestToast())
        val sent = server.sends.values.single()
        assertEquals("Summer sale", sent.title)
        // The audience picked the US phones; one of them has notifications off.
        assertEquals(2, sent.targeted.size)

        server.open(sent.id, 1, clicks = 1)
        a.loadHistory()
        waitFor { texts(a.window.decorView).contains("100.0% open rate") }
        val shown = texts(a.window.decorView)
        assertTrue(shown.contains("Sent · 1 received · 1 opened"))
        assertTrue(shown.contains("100.0% open rate"))
        assertEquals("", a.etTitle.text.toString())
    }

    @Test
    fun aPickedImageIsUploadedIntoTheImageFieldAndOneOver2MbIsRefused() {
        registeredApp()
        val a = open()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        viewWithText(a.window.decorView, "Pick an image from the phone").performClick()
        pick(a, Uri.fromFile(File(ctx.cacheDir, "photo.png").apply { writeBytes(png) }))
        waitFor { a.etImage.text.isNotEmpty() }
        assertArrayEquals(png, java.net.URL(a.etImage.text.toString()).readBytes())

        viewWithText(a.window.decorView, "Pick an image from the phone").performClick()
        pick(a, Uri.fromFile(File(ctx.cacheDir, "big.png").apply { writeBytes(ByteArray(2 * 1024 * 1024 + 1)) }))
        waitFor { ShadowToast.getTextOfLatestToast() == "Image is larger than 2 MB — pick a smaller one" }
        assertEquals(1, server.images.size)
    }

    @Test
    fun aDailyCapOfOneLetsTheFirstSendOutAndTheServiceRefusesTheSecond() {
        registeredApp()
        val a = open()
        a.etCap.setText("1")
        viewWithText(a.window.decorView, "Save daily cap").performClick()
        waitFor { a.selectedApp?.capPerDay == 1 }
        assertEquals(1, server.apps.getValue("com.shop.app").capPerDay)
        a.etTitle.setText("First")
        a.sendButton.performClick()
        waitFor { a.sends.isNotEmpty() }
        a.etTitle.setText("Second")
        a.sendButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Daily notification limit reached for this app." }
        assertEquals(listOf("First"), server.sends.values.map { it.title })
    }

    @Test
    fun aScheduledPushIsCancelledThenDeletedAndAnEmptyTitleIsRefused() {
        registeredApp()
        val a = open()
        a.sendButton.performClick()
        assertEquals("A notification needs a title.", ShadowToast.getTextOfLatestToast())
        assertTrue(server.sends.isEmpty())

        a.etTitle.setText("Flash sale tonight")
        a.etDelayMinutes.setText("90")
        a.sendButton.performClick()
        waitFor { a.sends.isNotEmpty() }
        assertEquals("scheduled", server.sends.values.single().status)
        viewWithText(a.window.decorView, "Cancel").performClick()
        waitFor { a.sends.singleOrNull()?.status == "cancelled" }
        assertEquals("Scheduled notification cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(a.window.decorView).contains("Status: cancelled"))

        viewWithText(a.window.decorView, "Delete").performClick()
        waitFor { a.sends.isEmpty() }
        assertTrue(server.sends.isEmpty())
        assertEquals("Notification deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editingAScheduledPushKeepsTheAudienceItWasSentTo() {
        registeredApp()
        val a = open()
        a.etTitle.setText("Flash sale tonight")
        a.etDelayMinutes.setText("90")
        a.audience.countries.setText("DE")
        a.sendButton.performClick()
        waitFor { a.sends.isNotEmpty() }
        a.audience.countries.setText("US")
        viewWithText(a.window.decorView, "Edit").performClick()
        a.etTitle.setText("Flash sale now")
        a.sendButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Scheduled notification updated" }
        val send = server.sends.values.single()
        assertEquals("Flash sale now", send.title)
        assertEquals("[\"DE\"]", send.audience!!.getJSONArray("countries").toString())
    }

    @Test
    fun saveAnAutomationThenRemoveIt() {
        registeredApp()
        val a = open()
        viewWithText(a.window.decorView, "New automation").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = allViews(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == "Automation name" }.setText("Welcome")
        fields.first { it.hint == "Title" }.setText("Thanks for installing!")
        fields.first { it.hint == "Days after the trigger (0 = at once)" }.setText("1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.automations.isNotEmpty() }
        assertTrue(!dialog.isShowing)
        assertEquals("Automation created", ShadowToast.getTextOfLatestToast())
        val saved = server.automations.values.single()
        assertEquals("welcome", saved.getString("kind"))
        assertEquals(1, saved.getJSONObject("trigger").getInt("days"))
        assertTrue(texts(a.window.decorView).contains("Welcome (first open) · Thanks for installing! · on"))

        allViews(a.window.decorView).first { it.tag == a.automations.single().id }.let { row ->
            viewWithText(row, "Delete").performClick()
        }
        waitFor { a.automations.isEmpty() }
        assertTrue(server.automations.isEmpty())
        assertEquals("Automation removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPresetSavedAsAnInAppMessageIsPreviewedListedWithItsDayStatsAndDeleted() {
        registeredApp()
        val a = open()
        a.etInAppTitle.setText("")
        viewWithText(a.window.decorView, "Save as in-app message").performClick()
        assertEquals("A notification needs a title.", ShadowToast.getTextOfLatestToast())
        assertTrue(server.campaigns.isEmpty())

        a.etPresetSearch.setText("cart")
        a.layoutSpinner.setSelection(PresetCatalog.layoutOptions.indexOfFirst { it.second == "Card" })
        idleBriefly()
        viewWithText(a.window.decorView, "🛒 Abandoned cart · Reminds shoppers about their cart").performClick()
        assertEquals("Still thinking it over?", a.etInAppTitle.text.toString())
        a.etInAppTitle.setText("Your cart misses you")
        viewWithText(a.window.decorView, "Preview").performClick()
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        val preview = texts(content.getChildAt(content.childCount - 1))
        assertTrue(preview.containsAll(listOf("Your cart misses you", "Finish checkout", "Not now")))

        viewWithText(a.window.decorView, "Save as in-app message").performClick()
        waitFor { a.campaigns.isNotEmpty() }
        assertEquals("In-app message saved", ShadowToast.getTextOfLatestToast())
        val id = a.campaigns.single().id
        assertEquals("tag", server.campaigns.getValue(id).getJSONObject("trigger").getString("kind"))
        server.inApp(id, "shown", 3)
        server.inApp(id, "clicked")
        a.loadInApp()
        waitFor { texts(a.window.decorView).any { it.endsWith(" · 3 shown · 1 clicked · 0 dismissed") } }
        // Switched off, the campaign shows off after the list reloads, as stored.
        val switch = { allViews(allViews(a.window.decorView).first { it.tag == id }).filterIsInstance<SwitchCompat>().single() }
        assertTrue(switch().isChecked)
        switch().performClick()
        waitFor { !a.campaigns.single().enabled }
        assertFalse(switch().isChecked)
        assertFalse(server.campaigns.getValue(id).getBoolean("enabled"))

        allViews(a.window.decorView).first { it.tag == id }.let { row -> viewWithText(row, "Delete").performClick() }
        waitFor { a.campaigns.isEmpty() }
        assertTrue(server.campaigns.isEmpty())
        assertEquals("In-app message deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendRulesOfTheServiceAndTheDevice() {
        // Without a stored key the service refuses a send and the screen says why.
        registeredApp()
        server.apps.getValue("com.shop.app").hasCredentials = false
        val a = open()
        a.etTitle.setText("Hello")
        a.sendButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Upload this app's Firebase service-account key first." }
        assertTrue(server.sends.isEmpty())

        // A phone drops a user push with an empty title or a bad id, and unsafe links.
        val ok = mapOf("amk" to "user", "id" to "up_0123456789ab", "title" to " Hi ", "body" to "Body",
            "link" to "javascript:alert(1)")
        assertEquals("Hi", UserPushParser.parse(ok)!!.title)
        assertEquals("", UserPushParser.parse(ok)!!.link)
        assertNull(UserPushParser.parse(ok + ("title" to "   ")))
        assertNull(UserPushParser.parse(ok + ("id" to "up_0123")))
    }
}
