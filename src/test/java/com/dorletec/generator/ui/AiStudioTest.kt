/*
 * Covers the studio's main agent loop against the test server: a prompt builds and saves a
 * session, a resumed session is edited, and the build_project, list_tables and run_selftest tools
 * report back as chat lines. Prompts carry tool: lines so the agent's rounds are fixed. idleStudio
 * waits until the send button reads Send again before the test checks the session store, chat
 * text, bundle zip, and the server's recorded requests and balances. Two tests install the machine
 * node toolchain and the link shadow to reach the sandbox's vite build. Others cover ask mode,
 * running out of credits and an empty prompt.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import app.core.AiKeyStore
import app.core.AiProvider
import app.core.AiSessionStore
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.ResourceIds
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.R
import com.dorletec.generator.ai.AiSession
import com.dorletec.generator.ai.ChatTurn
import com.dorletec.generator.cloud.CloudWallet
import com.dorletec.generator.sandbox.ShadowOsLink
import com.dorletec.generator.sandbox.useMachineToolchain
import java.util.zip.ZipFile
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AiStudioTest : AiStudioTestBase() {

    /**
     * Every studio opened here waits for a label ending in " credits", so tests start after the
     * first balance is shown.
     */
    private fun open(intent: Intent = Intent(app, AiAppCreationActivity::class.java)): AiAppCreationActivity {
        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java, intent).setup().get()
        // The balance the backend reports is shown before anything is sent.
        waitFor("balance") { texts(studio.window.decorView).any { it.endsWith(" credits") } }
        return studio
    }

    private fun chatTexts(studio: AiAppCreationActivity) = texts(studio.chatContainer)

    /**
     * Saves session s-1 with the given files and a two-turn chat (user prompt, then agent reply),
     * then opens the studio resuming it.
     */
    private fun resume(files: Map<String, String>): AiAppCreationActivity {
        store.saveSession(AiSession(id = "s-1", name = "Todo", provider = "APPMINT", model = null, startMode = "prompt",
            isFramework = false, files = files, createdAt = 1L, updatedAt = 2L, tokensUsed = 0,
            chat = listOf(ChatTurn("Make a todo app", true), ChatTurn("Built the todo page", false, "agent"))))
        return open(Intent(app, AiAppCreationActivity::class.java).putExtra("resumeSessionId", "s-1"))
    }

    @Test
    fun promptBuildsAProjectThroughTheAgentAndSavesItAsASession() {
        val studio = open()
        send(studio, "Make a todo app\n" +
            "tool:write_file {\"path\":\"index.html\",\"content\":\"<h1>Todo</h1>\"}\n" +
            "tool:done {\"summary\":\"Built the todo page\"}")
        idleStudio(studio)

        val session = store.getSessions().single()
        assertEquals(mapOf("index.html" to "<h1>Todo</h1>"), session.files)
        assertEquals("Make a todo app", session.name)
        // The chat holds the user's prompt and then the agent's reply, in that order.
        assertEquals(listOf(true, false), session.chat!!.map { it.isUser })
        val shown = chatTexts(studio)
        assertTrue(shown.toString(), shown.contains("Built the todo page"))
        assertTrue(shown.any { it.contains("write_file index.html") })
        assertEquals("Make a todo app · 1 files", studio.projectNameLabel!!.text.toString())
        // The plan round and the agent's two rounds each spent a credit, and the label shows what is left.
        assertEquals(97, server.balanceOf(CloudWallet.effectiveUserId(app)))
        assertTrue(texts(studio.window.decorView).contains("97 credits"))
    }

    @Test
    fun followUpEditInAResumedSessionChangesItsFile() {
        val studio = resume(mapOf("index.html" to "<h1>Todo</h1>"))
        assertTrue(chatTexts(studio).containsAll(listOf("Make a todo app", "Built the todo page")))
        send(studio, "Rename the title\n" +
            "tool:apply_edit {\"path\":\"index.html\",\"old_text\":\"Todo\",\"new_text\":\"Tasks\"}\n" +
            "tool:done {\"summary\":\"Renamed the title\"}")
        idleStudio(studio)
        // A project with files skips the plan: only the agent's rounds went out.
        assertTrue(server.requests.none { it.optString("requestType") == "plan" })
        assertEquals(mapOf("index.html" to "<h1>Tasks</h1>"), store.findSession("s-1")!!.files)
    }

    @Test
    fun agentToolsBuildTheProjectThroughProjectToolHandler() {
        val studio = resume(mapOf("index.html" to "<h1>Todo</h1>"))
        // Tool lines run in order; list_tables answers with a fixed message when Supabase is not
        // configured.
        send(studio, "Check the build\ntool:build_project {}\ntool:list_tables {}\ntool:done {\"summary\":\"Checked\"}")
        idleStudio(studio)
        val shown = chatTexts(studio)
        assertTrue(shown.toString(), shown.contains("  build_project → CLEAN — project compiled successfully."))
        assertTrue(shown.contains("  list_tables → Supabase not configured for this project."))
    }

    /**
     * Builds a write_file tool line through JSONObject, so quotes and newlines in the content are
     * escaped.
     */
    private fun write(path: String, content: String) = "tool:write_file " + JSONObject().put("path", path).put("content", content)

    /**
     * A minimal React app: package.json with react dependencies, an entry that mounts App into
     * #root, and the component itself.
     */
    private val react = mapOf(
        "package.json" to "{\"name\":\"shop\",\"type\":\"module\",\"dependencies\":{\"react\":\"^18.3.1\",\"react-dom\":\"^18.3.1\"}}",
        "src/main.tsx" to "import { createRoot } from 'react-dom/client';\nimport App from './App';\ncreateRoot(document.getElementById('root')!).render(<App />);\n",
        "src/App.tsx" to "export default function App() { return <h1>Hello shop</h1>; }\n",
    )

    @Test
    fun buildToolChecksTheFilesTheAgentJustWroteInANewProject() {
        val studio = open()
        // Writes a plain module page and builds it clean. It then edits in a bare package import
        // and builds again, so the second build must fail because the bundler is needed.
        send(studio, "Make a greeting page\n" + write("index.html", "<script type=module src=\"app.js\"></script>") + "\n" +
            write("app.js", "document.body.append('hi')") + "\ntool:build_project {}\n" +
            "tool:apply_edit " + JSONObject().put("path", "app.js").put("old_text", "document").put("new_text", "import confetti from 'canvas-confetti'\ndocument") +
            "\ntool:build_project {}\ntool:done {\"summary\":\"Built the page\"}")
        idleStudio(studio)
        val builds = chatTexts(studio).filter { it.startsWith("  build_project → ") }
        assertEquals(listOf("  build_project → CLEAN — project compiled successfully.",
            "  build_project → Build failed:\napp.js imports the package \"canvas-confetti\", which needs the bundler."), builds)
    }

    @Test
    @Config(shadows = [ShadowOsLink::class])
    fun aReactProjectsBuildToolReachesTheSandboxBuild() {
        // Needs the node/npm toolchain from the helper script, and ShadowOsLink so the sandbox's
        // hard-linked node_modules mirror is filled.
        useMachineToolchain(app)
        val studio = open()
        send(studio, "Make a shop\n" + react.entries.joinToString("\n") { write(it.key, it.value) } +
            "\ntool:build_project {}\ntool:done {\"summary\":\"Built the shop\"}")
        idleStudio(studio)
        // The sandbox's vite build stops at the blanked tsconfig alias (hidden text).
        val build = chatTexts(studio).single { it.startsWith("  build_project → ") }
        assertTrue(build, build.startsWith("  build_project → Build failed:\nvite build exited 1. This project is built exactly as exported"))
    }

    @Test
    @Config(shadows = [ShadowOsLink::class])
    fun selfTestAnswersFromTheProjectsBundle() {
        useMachineToolchain(app)
        // Resumes with the React files already saved, so run_selftest has a project to build; it
        // reports the build failure as FAIL.
        val studio = resume(react)
        send(studio, "Check the data\ntool:run_selftest {}\ntool:done {\"summary\":\"Checked\"}")
        idleStudio(studio)
        val test = chatTexts(studio).single { it.startsWith("  run_selftest → ") }
        assertTrue(test, test.startsWith("  run_selftest → FAIL: Build failed:\nvite build exited 1."))
    }

    @Test
    fun aModuleExportingAFunctionWithAStringInsideBuilds() {
        // An exported function containing a string literal must still pass the build check that
        // needs no bundler.
        val studio = resume(mapOf("index.html" to "<script type=module src=\"app.js\"></script>",
            "app.js" to "export function greet(){ document.body.append('hi') }"))
        send(studio, "Check the build\ntool:build_project {}\ntool:done {\"summary\":\"Checked\"}")
        idleStudio(studio)
        assertTrue(chatTexts(studio).contains("  build_project → CLEAN — project compiled successfully."))
    }

    @Test
    fun resumingASessionWritesItsFilesToTheBundle() {
        val studio = resume(mapOf("index.html" to "<h1>Todo</h1>"))
        // genRepo holds the bundle; outputFile is set once the resumed session's files have been
        // written into a zip.
        val bundle = studio.genRepo
        waitFor("the bundle") { bundle.outputFile != null }
        assertEquals(mapOf("index.html" to "<h1>Todo</h1>"), bundle.pendingRequestFlow.value!!.files)
        // Reads index.html back out of the zip to show the files reached the bundle itself, not
        // only pendingRequestFlow.
        val page = ZipFile(bundle.outputFile!!).use { z -> z.getInputStream(z.getEntry("index.html")).bufferedReader().readText() }
        assertTrue(page, page.contains("<h1>Todo</h1>"))
    }

    @Test
    fun askModeAnswersWithoutChangingFilesAndOffersTheChange() {
        val studio = resume(mapOf("index.html" to "<h1>Todo</h1>"))
        studio.findViewById<android.widget.CheckBox>(R.id.ai_ask_mode).isChecked = true
        send(studio, "How do I publish this?\nAPPLY: add a footer")
        idleStudio(studio)

        val shown = chatTexts(studio)
        assertTrue(shown.toString(), shown.contains("echo: How do I publish this?"))
        // The APPLY line is kept out of the answer and offered as an action.
        assertTrue(shown.contains("Make this change"))
        // Ask mode leaves the stored files untouched, and its request is tagged requestType ask.
        assertEquals(mapOf("index.html" to "<h1>Todo</h1>"), store.findSession("s-1")!!.files)
        assertEquals("ask", server.requests.last().optString("requestType"))
        // The question and answer are kept in the session's chat.
        assertEquals("echo: How do I publish this?", store.findSession("s-1")!!.chat!!.last().text)
    }

    @Test
    fun runningOutOfCreditsOpensTheBuyCreditsPrompt() {
        val studio = resume(mapOf("index.html" to "<h1>Todo</h1>"))
        // A zero balance for this user on the server makes the next request fail for lack of
        // credits.
        server.balances[CloudWallet.effectiveUserId(app)] = 0
        send(studio, "Add a footer")
        idleStudio(studio)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("Out of AI credits"))
        assertTrue(texts(studio.window.decorView).contains("0 credits"))
        dialog.dismiss()

        // With a known empty balance the next prompt is refused before any request.
        val sent = server.requests.size
        send(studio, "Add a header")
        HostTestSupport.idle()
        assertEquals(sent, server.requests.size)
        assertTrue(chatTexts(studio).contains(studio.getString(ResourceIds.outOfCreditsMessage)))
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button of the out-of-credits dialog opens PricingActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostTestSupport.idle()
        assertEquals(PricingActivity::class.java.name, shadowOf(studio).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyPromptIsRefused() {
        val studio = open()
        // A whitespace-only prompt counts as empty: a toast, no request and no chat bubble.
        send(studio, "   ")
        HostTestSupport.idle()
        assertEquals("Type what to build first.", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())
        assertTrue(chatTexts(studio).isEmpty())
    }
}
