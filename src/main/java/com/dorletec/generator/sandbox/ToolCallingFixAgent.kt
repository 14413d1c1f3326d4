/*
 * Drives a language model through repeated turns to fix TypeScript compiler errors, and returns
 * the file edits it settles on as a repair decision. Each proposeEdits call adds an error report
 * to one transcript that lasts across calls, then asks the model for a reply in each turn. Reading
 * tools are answered by executeToolCall, and edit proposals are checked by evaluateProposal.
 * trimHistory stubs old bulky turns before every model call. The counters and the record of
 * earlier diagnostics build up over the whole lifetime of the object, so one instance should serve
 * a single repair session.
 */
package com.dorletec.generator.sandbox

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject
import com.dorletec.generator.sandbox.ModelProvider.ToolCall
import com.dorletec.generator.sandbox.ModelProvider.ToolSpec
import com.dorletec.generator.sandbox.ModelProvider.TurnMessage
import com.dorletec.generator.sandbox.RepairStrategy.RepairAction
import com.dorletec.generator.sandbox.EditResponseParser.EditParseResult.Fail
import com.dorletec.generator.sandbox.EditResponseParser.EditParseResult.Ok
import com.dorletec.generator.sandbox.TypecheckRunner.TypecheckReport
import com.dorletec.generator.sandbox.RepairAgent.AbortException

/**
 * A [RepairStrategy] that runs a bounded tool-calling loop.
 *
 * The model gets the typecheck errors plus tool definitions (read_file,
 * list_files, search) and finishes by calling propose_edits. The edits are
 * resolved against the current files and returned as an EditBatch; if none of
 * them applies, the model is told why and gets another turn.
 *
 * The loop is capped at [maxTurnsPerProposal]; on exhaustion it returns NoEdit.
 */
class ToolCallingFixAgent(
    private val provider: ModelProvider,
    private val maxTurnsPerProposal: Int = 6,
    private val maxReadCharsPerTool: Int = 12000,
    private val fuzzy: FuzzyMatcher? = null,
) : RepairStrategy {

    /** Internal result of evaluating a model's proposed edits. */
    private sealed class Outcome {
        /**
         * Carries the full new contents of every edit that resolved, ready to hand back to the
         * caller.
         */
        data class Accepted(val decision: RepairAction.Edits) : Outcome()
        /**
         * The reason text is sent back to the model inside rejectionMessage so that it can correct
         * its edits.
         */
        data class Rejected(val reason: String) : Outcome()
    }

    companion object {
        private const val TAG = "ToolCallingFix"
        /**
         * Compared against the summed content lengths of all messages, not against tokens.
         */
        private const val CHAR_BUDGET = 60000
        private const val KEEP_TAIL = 4
        /**
         * User or tool messages shorter than this are never stubbed, because replacing them frees
         * little.
         */
        private const val STUB_THRESHOLD = 500
        /**
         * Also serves as a marker: a message whose content already equals this text is skipped
         * when trimming again.
         */
        private const val STUBBED = "[earlier tool results/state superseded — see the latest turns for current state]"

        /**
         * Always sits at index 0 of messages, and trimHistory depends on that position.
         */
        private const val SYSTEM_PROMPT = """You are a senior TypeScript/React engineer inside the Remint on-device sandbox, fixing
real `tsc --noEmit` errors in a Vite + React + TS project. You work like an IDE agent:

1. You are given the project's export map and the current compiler errors.
2. Investigate with tools when you need ground truth: read_file, list_files, search.
   Never guess at file contents or API surfaces you have not read.
3. When you know the fix, call propose_edits ONCE with ALL edits batched — every file
   that needs the same fix, in one call. After it is applied the project is
   re-typechecked and you see the delta (resolved / new / still failing).

Edit rules:
  (1) `search` MUST be an exact substring of the file's current contents — copy it
      byte-for-byte including whitespace and newlines from what you READ. Never
      paraphrase or re-indent.
  (2) `search` MUST be unique in its file — include 1-3 surrounding lines of context.
  (3) Keep edits minimal; `contents` (full file) is only for creating NEW files.
  (4) Fix the actual error. Do not disable checks, delete features, loosen types to
      `any`, or comment out failing code to silence the compiler.
  (5) `why` names the root CAUSE, not a restatement of the error message."""

        /**
         * Only the first three specs are answered by executeToolCall; propose_edits is intercepted
         * in the turn loop and never reaches it.
         */
        private val TOOL_SPECS: List<ToolSpec> = listOf(
            ToolSpec(
                name = "read_file",
                description = "Read a project file (may be truncated for very large files).",
                jsonSchema =
                    """{"type":"object","properties":{"path":{"type":"string","description":"project-relative path"}},"required":["path"]}""",
            ),
            ToolSpec(
                name = "list_files",
                description = "List all project files (node_modules excluded).",
                jsonSchema =
                    """{"type":"object","properties":{"subdir":{"type":"string","description":"optional subdirectory, default project root"}}}""",
            ),
            ToolSpec(
                name = "search",
                description = "Literal substring search across project files; returns path:line: text hits.",
                jsonSchema =
                    """{"type":"object","properties":{"needle":{"type":"string"}},"required":["needle"]}""",
            ),
            ToolSpec(
                name = "propose_edits",
                description = "Submit your fix as batched edits. Each search must be an exact unique substring of the current file.",
                jsonSchema = """{"type":"object","properties":{
                    "why":{"type":"string","description":"one sentence naming the root cause"},
                    "edits":{"type":"array","items":{"type":"object","properties":{
                        "path":{"type":"string"},
                        "search":{"type":"string","description":"exact snippet copied byte-for-byte from the file"},
                        "replace":{"type":"string"},
                        "contents":{"type":"string","description":"full file contents — only for NEW files"}
                    },"required":["path"]}}},"required":["why","edits"]}""",
            ),
        )

    }

    /**
     * Both counters only go up, once for each applied edit in evaluateProposal, and nothing shown
     * here resets them.
     */
    var resolvedCount = 0
        private set
    var stillFailingCount = 0
        private set

    /** Carried across repair calls: the previous diagnostics and whether the source map was already sent. */
    private var history: List<TscDiagnostic> = emptyList()
    private var contextSent = false
    /**
     * A single transcript shared by every proposeEdits call, so the model keeps what it learned
     * from earlier batches.
     */
    private val messages = mutableListOf<TurnMessage>(TurnMessage(role = "system", content = SYSTEM_PROMPT))

    override suspend fun proposeEdits(
        tools: ProjectTools,
        report: TypecheckReport,
    ): RepairAction {
        // The prompt is built before history is overwritten, so describeErrorChanges compares the
        // previous diagnostics against the new ones.
        messages += TurnMessage(role = "user", content = buildUserPrompt(tools, report))
        history = report.diagnostics

        // Each iteration is one model call; return@repeat moves on to the next turn, and running
        // out of turns falls through to NoEdit.
        repeat(maxTurnsPerProposal) { turn ->
            trimHistory()
            val response = try {
                provider.generate(messages, TOOL_SPECS)
            } catch (e: AbortException) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "model call failed: ${e.message?.take(200)}", e)
                return RepairAction.NoEdit
            }

            // Blank call ids get a unique one so tool replies can reference them.
            val calls = response.toolCalls.mapIndexed { i, call ->
                if (call.id.isBlank()) call.copy(id = "call_${turn}_$i") else call
            }
            // The assistant turn, with its calls, is recorded before any tool replies so that each
            // reply follows the call it answers.
            messages += TurnMessage(
                role = "assistant",
                content = response.text,
                toolCalls = calls,
            )

            if (calls.isEmpty()) {
                // No tool calls: a reply holding a bare JSON edit is evaluated directly.
                val text = response.text
                // Text is only evaluated when some JSON object can be pulled from it; prose
                // replies go straight to the nudge below.
                if (text != null && EditResponseParser.extractJsonObject(text) != null) {
                    when (val outcome = evaluateProposal(tools, text)) {
                        is Outcome.Accepted -> return outcome.decision
                        is Outcome.Rejected -> {
                            messages += TurnMessage(role = "user", content = rejectionMessage(outcome.reason))
                            return@repeat
                        }
                    }
                }
                // Also reached when the text is null or holds no JSON object.
                messages += TurnMessage(
                    role = "user",
                    content = "That reply contained neither tool calls nor a JSON edit. Use the tools to investigate, then call propose_edits with your fix.",
                )
                return@repeat
            }

            // Holds the first accepted batch. The remaining calls of the same reply are still
            // answered, so every call id gets a tool message.
            var accepted: RepairAction.Edits? = null
            for (call in calls) {
                // Only the first accepted propose_edits of a reply is applied.
                if (call.name == "propose_edits" && accepted != null) {
                    messages += TurnMessage(
                        role = "tool",
                        content = "Ignored: an earlier propose_edits in this same reply was already applied.",
                        toolCallId = call.id,
                    )
                    continue
                }
                // A rejected proposal does not end the reply; its reason goes back as the tool
                // result and the loop continues with the next call.
                val result = if (call.name == "propose_edits") {
                    when (val outcome = evaluateProposal(tools, call.argumentsJson)) {
                        is Outcome.Accepted -> {
                            accepted = outcome.decision
                            "Edits applied. The project is re-typechecked next; you will see the resolved/new/still-failing delta in the following message."
                        }
                        is Outcome.Rejected -> rejectionMessage(outcome.reason)
                    }
                } else {
                    executeToolCall(tools, call)
                }
                messages += TurnMessage(role = "tool", content = result, toolCallId = call.id)
            }
            // Returns only after every call in the reply has been answered, which leaves the
            // transcript ready for the next proposeEdits call.
            accepted?.let { return it }
        }
        return RepairAction.NoEdit
    }

    private fun buildUserPrompt(tools: ProjectTools, report: TypecheckReport): String {
        val sb = StringBuilder()
        // The first call sends the source map, with each file capped at maxReadCharsPerTool; later
        // calls only announce that the previous batch was applied.
        if (!contextSent) {
            sb.append(PromptFormatter.buildSourceMap(tools.listSourceFiles()) { readFileLimited(tools, it) })
            sb.append("\n\n")
            contextSent = true
        } else {
            sb.append("Your last batch was applied and the project re-typechecked.\n\n")
        }
        sb.append(PromptFormatter.describeErrorChanges(history, report.diagnostics))
        sb.append("\n\nInvestigate with the tools if needed, then submit the fix with propose_edits.")
        return sb.toString()
    }

    private fun executeToolCall(tools: ProjectTools, call: ToolCall): String {
        val args = try {
            // Blank or malformed arguments become an empty object, so optString hands every
            // missing parameter to the tools as "".
            JSONObject(call.argumentsJson.ifBlank { "{}" })
        } catch (_: Exception) {
            JSONObject()
        }
        return when (call.name) {
            "read_file" -> {
                val path = args.optString("path", "")
                when (val r = tools.readFile(path, maxReadCharsPerTool)) {
                    is SandboxResult.Success -> "read_file $path:\n${r.value}"
                    is SandboxResult.Failure -> "read_file $path FAILED: ${r.message}"
                }
            }
            "list_files" -> {
                val subdir = args.optString("subdir", "")
                // Listings are capped at 200 entries, while search hits below are returned without
                // any cap.
                val files = tools.listSourceFiles(subdir)
                val label = subdir.ifBlank { "(project root)" }
                "list_files $label:\n" +
                    (if (files.isEmpty()) "(no files)" else files.take(200).joinToString("\n"))
            }
            "search" -> {
                val needle = args.optString("needle", "")
                val hits = tools.searchFiles(needle)
                "search \"$needle\":\n" +
                    (if (hits.isEmpty()) "(no matches)"
                    else hits.joinToString("\n") { "${it.path}:${it.line}: ${it.text}" })
            }
            else -> "${call.name}: unknown tool — available: read_file, list_files, search, propose_edits"
        }
    }

    /**
     * Sent both as a tool result and as a user message, depending on whether the proposal arrived
     * as a tool call or as bare JSON.
     */
    private fun rejectionMessage(reason: String): String =
        "Your proposed edits were NOT applied. Reason: $reason\n" +
            "Files on disk are unchanged. Correct the edits and call propose_edits again — " +
            "each `search` must be copied byte-for-byte from file contents you have READ this conversation."

    /**
     * Keeps the transcript under [CHAR_BUDGET] by replacing the content of bulky
     * user and tool turns with a stub. The system prompt, assistant turns, and the
     * last [KEEP_TAIL] messages are never stubbed.
     */
    private fun trimHistory() {
        val total = messages.sumOf { it.content.orEmpty().length }
        val over = total > CHAR_BUDGET
        if (!over) return
        // With KEEP_TAIL + 1 messages or fewer, the range below is empty and nothing is stubbed.
        val cutoff = messages.size - KEEP_TAIL
        var charsFreed = 0
        for (i in 1 until cutoff) { // index 0 = system prompt, always kept
            val msg = messages[i]
            if (msg.role == "user" || msg.role == "tool") {
                val text = msg.content.orEmpty()
                if (text.length >= STUB_THRESHOLD && text != STUBBED) {
                    // Stubbing stops once the estimated remaining size fits. For example, a total
                    // of 70000 with a 15000-char tool result at index 2 frees 14920, which leaves
                    // an estimate of 55080, so later messages are kept.
                    if (total - charsFreed > CHAR_BUDGET) {
                        // Each stubbing counts as freeing its length minus 80, not the exact
                        // difference from the stub.
                        charsFreed += text.length - 80
                        // The toolCallId is kept so the stubbed reply still pairs with its call in
                        // the assistant turn.
                        messages[i] = TurnMessage(msg.role, STUBBED, toolCallId = msg.toolCallId)
                    }
                }
            }
        }
        messages.sumOf { it.content.orEmpty().length }
    }

    private suspend fun evaluateProposal(tools: ProjectTools, json: String): Outcome {
        // A parse failure is returned as a rejection with the parser's reason, and nothing is
        // applied.
        val parsed = EditResponseParser.parseEdits(json, 5)
        if (parsed !is Ok) {
            return Outcome.Rejected((parsed as Fail).reason)
        }
        parsed.why?.let { Log.i(TAG, "hypothesis: $it") }

        // Edits are resolved against the complete, untruncated file contents, even though the
        // model may only have seen a capped read.
        val lookup: (String) -> String? = { readFileFull(tools, it) }
        // Fuzzy resolution first; plain applyEdits when there is no matcher or it yields nothing.
        val results = fuzzy?.relocateEdits(parsed.edits, lookup)
            ?: EditResponseParser.applyEdits(parsed.edits, lookup)
        // Partial success is accepted: if any edit applies, the batch goes through with only the
        // applied edits, and the failed ones are dropped.
        val applied = results.mapNotNull { it.applied }
        if (applied.isEmpty()) {
            // When every edit fails, all reasons are joined, as in "src/a.ts: reason; src/b.ts:
            // reason".
            return Outcome.Rejected(results.joinToString("; ") { "${it.path}: ${it.failReason}" })
        }
        val failures = results.filter { it.applied == null }
        if (failures.isNotEmpty()) {
            failures.joinToString { it.failReason ?: "" }
        }

        // An applied edit counts as resolved when its source edit has a search snippet.
        for ((i, r) in results.withIndex()) {
            // Pairs each result with the parsed edit at the same index, which relies on results
            // keeping the order of parsed.edits.
            if (r.applied == null) continue
            if (parsed.edits.getOrNull(i)?.search != null) resolvedCount++ else stillFailingCount++
        }

        // Each applied edit becomes a whole-file replacement holding its new contents.
        return Outcome.Accepted(
            RepairAction.Edits(
                edits = applied.map { RepairAction.Edit(it.path, it.newContents) },
            ),
        )
    }

    /**
     * Caps reads at maxReadCharsPerTool, matching what the read_file tool returns, and turns a
     * failed read into null.
     */
    private fun readFileLimited(tools: ProjectTools, path: String): String? =
        when (val r = tools.readFile(path, maxReadCharsPerTool)) {
            is SandboxResult.Success -> r.value
            is SandboxResult.Failure -> null
        }

    /**
     * Int.MAX_VALUE lifts the read cap, so edit resolution sees the whole file; a failed read
     * becomes null.
     */
    private fun readFileFull(tools: ProjectTools, path: String): String? =
        when (val r = tools.readFile(path, Int.MAX_VALUE)) {
            is SandboxResult.Success -> r.value
            is SandboxResult.Failure -> null
        }

}
