/*
 * Exercises the studio's longer flows end to end against the test server: a plan checkpoint that
 * can be revised before building, the own-key settings dialog with its verification and agent
 * self-test, switching between saved sessions, handing a session to the code viewer, and the Home
 * tile. Prompts embed tool: and Screens: lines that shape the replies, so each test fixes what the
 * agent does. Every test starts from the base class's fresh store and reset singletons. Tests wait
 * on visible text rather than fixed delays.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.RadioButton
import app.core.AiKeyStore
import app.core.AiProvider
import app.core.AiSessionStore
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.R
import com.dorletec.generator.ai.AiSession
import com.dorletec.generator.ai.ChatTurn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The studio's plan checkpoint, AI settings (own key, agent self-test), project switching and its Home tile. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AiStudioFlowsTest : AiStudioTestBase() {

    /**
     * The default intent opens a blank studio; callers pass extras such as resumeSessionId to
     * start from a saved session.
     */
    private fun open(intent: Intent = Intent(app, AiAppCreationActivity::class.java)) =
        Robolectric.buildActivity(AiAppCreationActivity::class.java, intent).setup().get()

    private fun click(studio: AiAppCreationActivity, text: String) {
        // Picks the last visible TextView with exactly this text, so a same-labelled button on an
        // older card is not clicked. Idling afterwards runs the work the click posted.
        allViews(studio.chatContainer).last { it is android.widget.TextView && it.text.toString() == text && it.isShown }.performClick()
        HostTestSupport.idle()
    }

    @Test
    fun planWaitsAtACheckpointThatCanBeRevisedAndThenBuilt() {
        val studio = open()
        send(studio, "Make a music app\n" +
            "tool:write_file {\"path\":\"index.html\",\"content\":\"<h1>Music</h1>\"}\n" +
            "tool:done {\"summary\":\"Built the music app\"}\n" +
            "Screens:\n- Home: appbar: Home, list: Tracks — the track list\n- Player: image: Cover, button: Play")
        // The plan card's Build it button marks the checkpoint; until it is pressed no session is
        // stored.
        waitFor("plan card") { texts(studio.chatContainer).contains("Build it") }
        assertTrue(texts(studio.chatContainer).containsAll(listOf("Screens plan", "Home", "Player")))
        assertTrue(store.getSessions().isEmpty())

        // "Change the plan" takes the next prompt as the revision.
        click(studio, "Change the plan")
        assertEquals("Describe how the plan should change", studio.promptInput!!.hint.toString())
        assertTrue(texts(studio.chatContainer).contains("Tell me what to change in the plan and I will revise it."))
        // The revision prompt goes out as the last message, prefixed with "Change the plan:"; the
        // request body is checked below.
        send(studio, "Add settings\nScreens:\n- Home: appbar: Home\n- Settings: list: Options")
        waitFor("revised plan") { texts(studio.chatContainer).contains("Settings") }
        assertEquals("Change the plan: Add settings\nScreens:\n- Home: appbar: Home\n- Settings: list: Options",
            server.requests.last().getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("content") })

        click(studio, "Build it")
        idleStudio(studio)
        // The saved file comes from the tool lines of the first prompt; the revision carried none.
        assertEquals(mapOf("index.html" to "<h1>Music</h1>"), store.getSessions().single().files)
        assertTrue(texts(studio.chatContainer).contains("Built the music app"))
    }

    @Test
    fun ownKeyIsVerifiedBeforeUseAndTheAgentSelfTestReports() {
        // The server accepts only keys added to server.keys, so sk-bad fails verification and
        // sk-good passes.
        server.keys += "sk-good"
        val studio = open()
        studio.findViewById<android.view.View>(R.id.ai_settings).performClick()
        HostTestSupport.idle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        allViews(dialog.window!!.decorView).filterIsInstance<RadioButton>().single { it.text == "OpenAI" }.performClick()
        val key = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        key.setText("sk-bad")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("rejected") { texts(dialog.window!!.decorView).contains("The key was rejected. Check it and try again.") }
        // A rejected key leaves the dialog open and the active provider still at APPMINT.
        assertEquals(AiProvider.APPMINT, AiKeyStore.of(app).activeProvider)

        key.setText("sk-good")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Acceptance closes the dialog, switches the active provider and marks it validated.
        waitFor("accepted") { !dialog.isShowing }
        val keys = AiKeyStore.of(app)
        assertEquals(AiProvider.OPENAI, keys.activeProvider)
        assertTrue(keys.isProviderValidated(AiProvider.OPENAI))
        // The provider's models load and the first becomes the default.
        waitFor("models") { texts(studio.window.decorView).contains("OpenAI · stand-in-model") }
        assertEquals("Your own key", studio.findViewById<android.widget.TextView>(R.id.ai_credits).text.toString())

        // The settings reopen; the agent self-test runs one tool round with the key.
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button runs the self-test. It reports both in the chat and in a new dialog,
        // which is then read as the latest dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("self-test") { texts(studio.chatContainer).contains("✓ Self-test passed: 1 tool call(s).") }
        val report = ShadowDialog.getLatestDialog()
        assertTrue(texts(report.window!!.decorView).any { it.startsWith("✓ The model called a tool.") && it.contains("Model: stand-in-model") })
    }

    @Test
    fun projectsListSwitchesBetweenSavedSessionsLatestFirst() {
        // Builds a session with one user chat turn; updatedAt is what orders the project list.
        fun session(id: String, name: String, at: Long, said: String) = AiSession(id = id, name = name, provider = "APPMINT",
            model = null, startMode = "prompt", isFramework = false, files = mapOf("index.html" to name), createdAt = 1L,
            updatedAt = at, tokensUsed = 0, chat = listOf(ChatTurn(said, true)))
        store.saveSession(session("s-1", "Todo", 2L, "Make a todo app"))
        store.saveSession(session("s-2", "Shop", 5L, "Make a shop"))
        // Resuming s-1 shows only its chat, even though s-2 is newer.
        val studio = open(Intent(app, AiAppCreationActivity::class.java).putExtra("resumeSessionId", "s-1"))
        assertEquals(listOf("Make a todo app"), texts(studio.chatContainer))

        studio.findViewById<android.view.View>(R.id.ai_sessions).performClick()
        HostTestSupport.idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("New project", "Shop", "Todo"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Item 1 is Shop; choosing it swaps the chat and label and makes s-2 the active id.
        shadowOf(list).performItemClick(1)
        HostTestSupport.idle()
        assertEquals(listOf("Make a shop"), texts(studio.chatContainer))
        assertEquals("Shop · 1 files", studio.projectNameLabel!!.text.toString())
        assertEquals("s-2", store.getActiveId())

        studio.findViewById<android.view.View>(R.id.ai_sessions).performClick()
        HostTestSupport.idle()
        // Item 0 is New project, which clears the chat and resets the label.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        HostTestSupport.idle()
        assertTrue(texts(studio.chatContainer).isEmpty())
        assertEquals("New project", studio.projectNameLabel!!.text.toString())
    }

    @Test
    fun codeOfASessionOpensInTheViewerAndItsSavedEditsStay() {
        store.saveSession(AiSession(id = "s-1", name = "Todo", provider = "APPMINT", model = null, startMode = "prompt",
            isFramework = false, files = mapOf("index.html" to "<h1>Todo</h1>"), createdAt = 1L, updatedAt = 2L, tokensUsed = 0))
        // The controller is kept so the studio can be paused and resumed around the viewer, as
        // happens when another activity covers it.
        val controller = Robolectric.buildActivity(AiAppCreationActivity::class.java,
            Intent(app, AiAppCreationActivity::class.java).putExtra("resumeSessionId", "s-1")).setup()
        val studio = controller.get()
        studio.findViewById<android.view.View>(R.id.ai_code).performClick()
        val opened = shadowOf(studio).nextStartedActivity
        assertEquals(CodeViewerActivity::class.java.name, opened.component!!.className)
        assertEquals("s-1", opened.getStringExtra("session_id"))

        // The viewer's page saves an edit through its "Android" bridge.
        controller.pause()
        val viewer = Robolectric.buildActivity(CodeViewerActivity::class.java, opened).setup().get()
        val web = allViews(viewer.window.decorView).filterIsInstance<android.webkit.WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // The bridge method is called by reflection, the way the page's script would call it; it
        // must return true.
        assertEquals(true, bridge.javaClass.getMethod("saveFile", String::class.java, String::class.java)
            .invoke(bridge, "index.html", "<h1>Edited</h1>"))
        // Resuming lets the studio pick up the edit that was stored while it was paused.
        controller.resume()

        // Back in the studio, the next save keeps the edit.
        studio.findViewById<android.widget.CheckBox>(R.id.ai_ask_mode).isChecked = true
        send(studio, "What does the page show?")
        idleStudio(studio)
        assertEquals(mapOf("index.html" to "<h1>Edited</h1>"), store.findSession("s-1")!!.files)
    }

    @Test
    fun homeTileOpensTheStudio() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The tile is found by its tag ai_studio rather than by its text.
        allViews(home.window.decorView).single { it.tag == "ai_studio" }.performClick()
        assertEquals(AiAppCreationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
