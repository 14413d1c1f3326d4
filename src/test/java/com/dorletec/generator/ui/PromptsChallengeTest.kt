package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorletec.generator.R
import com.dorletec.generator.data.PromptsChallengeManager
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromptsChallengeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The id DeviceIdentity hands out; its own hash step is hidden text (see README). */
    private fun useDevice(id: String) {
        app.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", id).commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): PromptsChallengeActivity =
        Robolectric.buildActivity(PromptsChallengeActivity::class.java).setup().get().also { idle() }

    private fun texts(root: View) = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(root: View, text: String) {
        allViews(root).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        idle()
    }

    /** Taps "Post a prompt", fills the dialog and sends it; gives back the post dialog. */
    private fun post(screen: PromptsChallengeActivity, appName: String, text: String): AlertDialog {
        tap(screen.window.decorView, app.getString(R.string.prompts_post_button))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = allViews(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == app.getString(R.string.prompts_app_name_hint) }.setText(appName)
        fields.first { it.hint == app.getString(R.string.prompts_text_hint) }.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun postedPromptShowsOnTheBoard() {
        useDevice("device-poster")
        val screen = open()
        val dialog = post(screen, "Tide Clock", "A tide clock app that shows high and low water for my beach #ocean")
        assertEquals(app.getString(R.string.postSuccessMessage), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        val board = texts(screen.window.decorView)
        assertTrue(board.contains("Tide Clock"))
        assertTrue(board.contains("A tide clock app that shows high and low water for my beach #ocean"))
        assertTrue(board.any { it.contains("#ocean") && it.contains("#app") })
    }

    @Test
    fun reportingAPromptStoresTheReason() {
        useDevice("device-author")
        runBlocking { PromptsChallengeManager(app).postPrompt("Spam Bot", "Buy followers now at my site please visit", "app") }
        useDevice("device-reader")
        val screen = open()
        val card = allViews(screen.window.decorView).filterIsInstance<TextView>()
            .first { it.text.toString() == "Spam Bot" }.parent as View
        tap(card, app.getString(R.string.prompts_report))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertEquals(app.getString(R.string.promptReported), ShadowToast.getTextOfLatestToast())

        val promptId = FirebaseFirestore.getInstance().collection("prompts")
            .whereEqualTo("appName", "Spam Bot").get().result.documents.single().id
        val report = FirebaseFirestore.getInstance().collection("reports")
            .whereEqualTo("promptId", promptId).get().result.documents.single()
        assertEquals("Spam", report.getString("reason"))
        assertEquals("device-reader", report.getString("reporterDeviceId"))
    }

    @Test
    fun sixthPostInADayIsRefused() {
        useDevice("device-busy")
        val screen = open()
        for (i in 1..5) post(screen, "Daily $i", "Prompt number $i of today for the daily limit test")
        assertEquals(app.getString(R.string.postSuccessMessage), ShadowToast.getTextOfLatestToast())
        val dialogsBefore = ShadowAlertDialog.getShownDialogs().size

        tap(screen.window.decorView, app.getString(R.string.prompts_post_button))
        assertEquals(app.getString(R.string.prompts_daily_limit), ShadowToast.getTextOfLatestToast())
        assertEquals(dialogsBefore, ShadowAlertDialog.getShownDialogs().size)
        // The manager refuses a sixth post made without the screen's check as well.
        assertFalse(runBlocking { screen.manager.postPrompt("Daily 6", "One more prompt past the daily limit", "app") })
        assertEquals(5, FirebaseFirestore.getInstance().collection("prompts")
            .whereEqualTo("deviceId", "device-busy").get().result.size())
    }

    @Test
    fun aRemovedPromptNoLongerCountsTowardsTheDailyLimit() {
        useDevice("device-tidy")
        val manager = PromptsChallengeManager(app)
        runBlocking {
            repeat(5) { manager.postPrompt("Tidy $it", "Prompt $it that may be removed again later today", "app") }
            assertFalse(manager.canPostToday())
            val first = FirebaseFirestore.getInstance().collection("prompts")
                .whereEqualTo("appName", "Tidy 0").get().result.documents.single().id
            assertTrue(manager.deletePrompt(first))
            assertTrue(manager.canPostToday())
        }
    }

    @Test
    fun copyCreditsStayInTheAuthorsScoreWhenAPromptIsDeleted() {
        useDevice("device-copied")
        val author = PromptsChallengeManager(app)
        val prompts = FirebaseFirestore.getInstance().collection("prompts")
        fun idOf(name: String) = prompts.whereEqualTo("appName", name).get().result.documents.single().id
        runBlocking {
            author.postPrompt("Copied Clock", "A clock app prompt that another creator copies today", "app")
            author.postPrompt("Dropped Clock", "A clock app prompt that its author deletes again today", "app")
            useDevice("device-copier")
            PromptsChallengeManager(app).incrementUseCount(idOf("Copied Clock"))
            assertTrue(author.deletePrompt(idOf("Dropped Clock")))
        }
        assertEquals(1L, FirebaseFirestore.getInstance().collection("user_stats").document("device-copied")
            .get().result.getLong("monthlyScore"))
    }

    @Test
    fun deviceWithoutAStoredIdCannotCompleteAPost() {
        // DeviceIdentity's hash formatting is hidden text, so a fresh device's id is empty. The
        // prompt is added, but its author's stats document has no id, so the post reports failure.
        val screen = open()
        assertEquals("", screen.manager.deviceId)
        val dialog = post(screen, "No Id", "A prompt from a device whose id could not be made")
        assertEquals(app.getString(R.string.postFailedMessage), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNotNull(FirebaseFirestore.getInstance().collection("prompts").whereEqualTo("appName", "No Id")
            .get().result.documents.singleOrNull())
    }
}
