/*
 * Robolectric tests that run AgentLoop and AiAgentClient against a local AiStandIn server. Each
 * prompt carries "tool:name {json}" lines, and the tests expect those tool calls back in that
 * order. Before each test both API base URLs point at the server; afterwards the server is closed
 * and the URLs are cleared, so routing does not carry into other test classes. The Project fake
 * answers every project tool with a fixed clean result and records what the loop asks the user.
 * The tests check files written, events, credit balances and the round-budget prompt.
 */
package app.core

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AiStandIn

@RunWith(RobolectricTestRunner::class)
class AgentLoopTest {

    /**
     * Each test method gets a new instance and therefore a freshly started server, with its own
     * balances and startingCredits.
     */
    private val server = AiStandIn().apply { start() }

    /**
     * Both URLs go to the same server so that every provider in the loops below reaches it.
     */
    @Before fun route() { ApiConfig.baseUrl = server.url; ApiConfig.aiProvidersUrl = server.url }
    @After fun stop() { server.close(); ApiConfig.baseUrl = null; ApiConfig.aiProvidersUrl = null }

    /** The project side of a run: a two-file project whose build is always clean; the user answers [reply]. */
    private class Project(private val reply: String = "no") : ToolHandler {
        /**
         * Each askUser question is recorded so the budget test can count how often the loop asked.
         */
        val questions = mutableListOf<String>()
        override fun currentFiles() = mapOf("src/App.tsx" to "export default function App() { return null }", "package.json" to "{}")
        override suspend fun buildProject() = "CLEAN — project compiled successfully."
        override suspend fun runProject() = "Project compiled and runs."
        override suspend fun runSelfTest() = "PASS"
        override suspend fun staticScan() = "clean — no issues found."
        override suspend fun askUser(question: String): String { questions += question; return reply }
        override suspend fun listTables() = "Supabase not configured for this project."
        override suspend fun getTableSchema(table: String) = "Supabase not configured."
        override suspend fun runSqlReadonly(query: String) = "Supabase not configured."
    }

    /**
     * Blocks on runTask and appends each event as it is emitted, so events keeps the emission
     * order.
     */
    private fun run(loop: AgentLoop, provider: AiProvider, prompt: String, events: MutableList<AgentLoop.Event>) = runBlocking {
        loop.runTask(provider, "m", "You edit the project with tools.", prompt, emptyMap(), false, "P", "M") { events += it }
    }

    @Test
    fun agentWritesAFileWithAToolAndEndsWithDone() {
        // The same script runs through three wire formats; "$p" in each assertion names the
        // provider that failed.
        for (p in listOf(AiProvider.APPMINT, AiProvider.OPENAI, AiProvider.CLAUDE)) {
            val events = mutableListOf<AgentLoop.Event>()
            val result = run(AgentLoop(AiAgentClient("u-1", p), Project(), 10, 0), p,
                "Add a header\ntool:read_file {\"path\":\"src/App.tsx\"}\n" +
                    "tool:write_file {\"path\":\"src/Header.tsx\",\"content\":\"export const Header = () => null\"}\n" +
                    "tool:done {\"summary\":\"Added Header\"}", events)
            assertEquals("$p", "export const Header = () => null", result.files["src/Header.tsx"])
            // read_file changes nothing, so only the written path counts as changed.
            assertEquals(setOf("src/Header.tsx"), result.changedPaths)
            assertEquals("Added Header", result.summary)
            assertTrue(events.first() is AgentLoop.Event.Started)
            assertEquals(AgentLoop.Event.Done("Added Header"), events.last())
            assertEquals(listOf("read_file", "write_file", "done"), events.filterIsInstance<AgentLoop.Event.ToolCall>().map { it.name })
            // The handoff digest must record the write together with its path.
            assertTrue(result.handoffDigest.contains("write_file src/Header.tsx"))
        }
        // Three backend rounds spent three credits.
        assertEquals(97, server.balanceOf("u-1"))
    }

    @Test
    fun readFileKeepsTheCommentsAnEditQuotes() = runBlocking<Unit> {
        // The source holds both a line comment and a block comment, and read_file must return them
        // byte for byte.
        val src = "// Header\nconst a = 1 /* one */\n"
        val args = com.google.gson.JsonParser.parseString("{\"path\":\"src/App.tsx\"}").asJsonObject
        // ToolRegistry is called directly with an in-memory ProjectFiles, without any loop or
        // server round.
        assertEquals(src, ToolRegistry.execute("read_file", args, ProjectFiles(mapOf("src/App.tsx" to src)), Project()))
    }

    @Test
    fun agentToolRoundInEachWireFormat() = runBlocking<Unit> {
        val tools = ToolRegistry.toolSpecs(false)
        for (p in listOf(AiProvider.OPENAI, AiProvider.CLAUDE, AiProvider.APPMINT)) {
            val client = AiAgentClient("sk-1", p)
            // One history list is grown across both rounds, as a caller of oneRound would do.
            val history = mutableListOf(AiAgentClient.TurnMessage("system", "You edit projects."),
                AiAgentClient.TurnMessage("user", "Add a README\ntool:write_file {\"path\":\"README.md\",\"content\":\"hi\"}"))
            val first = client.oneRound(p, "m", history, tools)
            assertEquals("$p", listOf("write_file"), first.toolCalls.map { it.name })
            assertEquals("README.md", com.google.gson.JsonParser.parseString(first.toolCalls[0].argumentsJson).asJsonObject["path"].asString)
            history += AiAgentClient.TurnMessage("assistant", first.text, first.toolCalls)
            // The tool result is tied to the call by toolCallId. The second round then sees one
            // tool result and returns text with no calls.
            history += AiAgentClient.TurnMessage("tool", "Wrote README.md", toolCallId = first.toolCalls[0].id)
            val second = client.oneRound(p, "m", history, tools)
            assertTrue("$p", second.toolCalls.isEmpty())
            assertEquals("echo: Add a README (1 tool results)", second.text)
            // Only the app backend reports credits. Two rounds on this key leave 98.
            if (p == AiProvider.APPMINT) assertEquals(98, second.creditsRemaining)
        }
    }

    @Test
    fun writeFileKeepsAJsonFileToJsonNumbers() {
        val files = ProjectFiles(mapOf("package.json" to "{}"))
        // "+1", "1." and "01" are not valid numbers in the JSON grammar, so the write is refused
        // with an ERROR result. The three values on the next line are valid and are written with
        // an OK result.
        for (bad in listOf("+1", "1.", "01")) assertTrue(bad, files.writeFile("package.json", "{\"port\": $bad}").startsWith("ERROR"))
        for (ok in listOf("0", "-10", "1.5e3")) assertTrue(ok, files.writeFile("package.json", "{\"port\": $ok}").startsWith("OK"))
    }

    @Test
    fun runningOutOfCreditsMidRunEndsWithTheCreditsError() {
        // With one credit, the list_files round spends it and the next round is refused.
        server.startingCredits = 1
        val events = mutableListOf<AgentLoop.Event>()
        val result = run(AgentLoop(AiAgentClient("u-2", AiProvider.APPMINT), Project(), 10, 0), AiProvider.APPMINT,
            "tool:list_files {}\ntool:done {\"summary\":\"x\"}", events)
        // Exactly one Credits event is expected, showing 0 left, before the run ends with the
        // backend's insufficient_credits error.
        val credits = events.filterIsInstance<AgentLoop.Event.Credits>().single()
        assertEquals(0, credits.remaining)
        val error = events.last() as AgentLoop.Event.Error
        assertTrue(error.message, error.message.contains("insufficient_credits balance=0"))
        assertTrue(result.changedPaths.isEmpty())
    }

    @Test
    fun roundBudgetAsksToExtendAndStopsWhenDeclined() {
        // The reply "no" declines the offer to extend the budget.
        val project = Project(reply = "no")
        val events = mutableListOf<AgentLoop.Event>()
        // With 2 in place of 10 and three list_files calls scripted, the run reaches its budget,
        // asks once, and ends with Exhausted.
        run(AgentLoop(AiAgentClient("sk-1", AiProvider.OPENAI), project, 2, 0), AiProvider.OPENAI,
            "tool:list_files {}\ntool:list_files {}\ntool:list_files {}", events)
        assertEquals(1, project.questions.size)
        assertTrue(events.last() is AgentLoop.Event.Exhausted)
    }
}
