/*
 * Runs one AI agent task as a loop of model rounds and tool executions, reporting progress through
 * the onEvent callback. runTask moves onto a background dispatcher and hands off to runLoop, which
 * keeps the conversation, budgets and counters as locals. Each round sends the messages to the
 * transport and appends the assistant reply. It then runs every requested tool through
 * ToolRegistry against a ProjectFiles snapshot and appends each result as a tool message. Every
 * return path goes through finish, which copies the files and changed paths and builds a recap;
 * runFiles is replaced at the start of each run.
 */
package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * maxIterations is both the starting round budget and the size of each extension. A maxCredits of
 * zero or below turns the credit cap off.
 */
class AgentLoop(
    private val transport: AiAgentClient,
    private val actions: ToolHandler,
    private val maxIterations: Int,
    private val maxCredits: Int,
) {
    /** The running task's files as its edits leave them (null before it starts); the project tools read these. */
    var runFiles: Map<String, String>? = null
        private set

    // Formats the run's stats; the formatted values are not used further.
    fun logRunStats(
        outcome: String,
        rounds: Int,
        credits: Int,
        upstreamTokens: Int,
        cached: Int,
        toolStats: Map<String, Int>,
        changed: Set<String>,
    ) {
        // The guard avoids dividing by zero, and the division truncates: 300 cached of 1200
        // upstream tokens gives "25%".
        if (upstreamTokens > 0) {
            "${cached * 100 / upstreamTokens}%"
        }
        toolStats.entries.joinToString { "${it.key}\u00d7${it.value}" }
        if (changed.isNotEmpty()) {
            changed.joinToString()
        }
    }

    /**
     * onEvent is called from the background context that withContext switches to, not from the
     * caller's context.
     */
    suspend fun runTask(
        provider: AiProvider,
        model: String,
        systemPrompt: String,
        userPrompt: String,
        extraHeaders: Map<String, String>,
        streaming: Boolean,
        providerLabel: String,
        modelLabel: String,
        onEvent: suspend (Event) -> Unit,
    ): RunResult = withContext(AppDispatchers.background) {
        runLoop(
            provider,
            model,
            systemPrompt,
            userPrompt,
            extraHeaders,
            streaming,
            providerLabel,
            modelLabel,
            onEvent,
        )
    }

    // Asks the user whether to extend the round budget; on yes, raises the budget
    // and tells the model to carry on from where it stopped.
    private suspend fun offerBudgetExtension(
        extensions: Ref.IntRef,
        maxExtensions: Int,
        edits: EditTracker,
        roundBudget: Ref.IntRef,
        onEvent: suspend (Event) -> Unit,
        messages: MutableList<AiAgentClient.TurnMessage>,
    ): Boolean {
        // This caps the total number of rounds: with MAX_EXTENSIONS at 2 and maxIterations at 10,
        // a run gets at most 30 rounds.
        if (extensions.element >= maxExtensions) return false
        val edited = edits.changedFiles.size
        val question = "The AI used its ${roundBudget.element}-round budget for this task" +
            (if (edited > 0) " and has edited $edited file(s) so far." else " without finishing.") +
            " Continue for up to $maxIterations more rounds? This uses more credits. (yes/no)"
        // If askUser throws, the reply becomes an empty string, which counts as a no.
        val reply = runCatching { actions.askUser(question) }.getOrDefault("")
        val answer = reply.trim().lowercase()
        // After trimming and lowercasing, any reply starting with "y" is accepted ("yes", "y",
        // "yeah"), as are exactly "continue" and "ok". Anything else, including "", declines.
        val accepted = answer.startsWith("y") || answer == "continue" || answer == "ok"
        if (!accepted) return false
        // The budget is cumulative and rounds keeps counting, so a budget of 10 becomes 20 and the
        // loop's check passes again.
        roundBudget.element += maxIterations
        extensions.element++
        onEvent(Event.Text("Round budget extended \u2014 continuing where it left off."))
        // This goes into the shared message list, so the next round's request carries it to the
        // model.
        messages.add(
            AiAgentClient.TurnMessage(
                "user",
                "Budget extended \u2014 continue the task from exactly where you left off. Do not re-investigate what you already know."
            )
        )
        return true
    }

    /**
     * A run emits Started first. Each round then emits Tokens2, Credits when the round reports
     * credits, Text when the text is non-blank, and one ToolCall/ToolResult pair per call. Every
     * run that is not cancelled ends with exactly one Done, Error or Exhausted.
     */
    sealed class Event {
        object Empty : Event()
        /** A run has started (the first request is on its way). */
        object Started : Event()
        data class Text(val text: String) : Event()
        data class ToolCall(val name: String, val args: JsonObject, val description: String) : Event()
        data class ToolResult(val name: String, val result: String) : Event()
        data class Done(val summary: String) : Event()
        data class Error(val message: String) : Event()
        data class Exhausted(val reason: String) : Event()

        /**
         * spentThisRun is the running total for the run. remaining is passed through unchanged
         * from the round and may be null.
         */
        data class Credits(val usedThisRound: Int, val spentThisRun: Int, val remaining: Int?) : Event()
        data class Tokens2(val prompt: Int, val completion: Int, val cached: Int) : Event()
    }

    // What an agent run hands to the caller once it has finished.
    data class RunResult(
        val summary: String,
        val files: Map<String, String>,
        val changedPaths: Set<String>,
        val handoffDigest: String,
    )

    // The tool-calling loop: one model round, then every tool call it asked for, until the model
    // calls done or answers without tools, the round budget or credit cap runs out, or a round fails.
    private suspend fun runLoop(
        provider: AiProvider,
        model: String,
        systemPrompt: String,
        userPrompt: String,
        @Suppress("UNUSED_PARAMETER") extraHeaders: Map<String, String>,
        @Suppress("UNUSED_PARAMETER") streaming: Boolean,
        @Suppress("UNUSED_PARAMETER") providerLabel: String,
        @Suppress("UNUSED_PARAMETER") modelLabel: String,
        onEvent: suspend (Event) -> Unit,
    ): RunResult {
        /**
         * The files are snapshotted once per run, and runFiles is published before the first
         * request goes out.
         */
        val engine = ProjectFiles(actions.currentFiles()).also { runFiles = it.files }
        val edits = EditTracker()
        val tools = ToolRegistry.toolSpecs(includeBackend = true)
        val messages = mutableListOf(
            AiAgentClient.TurnMessage("system", systemPrompt),
            AiAgentClient.TurnMessage("user", userPrompt),
        )
        /**
         * IntRef lets offerBudgetExtension raise the budget and count extensions in place.
         */
        val roundBudget = Ref.IntRef().apply { element = maxIterations }
        val extensions = Ref.IntRef()
        val steps = mutableListOf<String>()
        /**
         * Insertion order keeps tool counts in the order each tool was first used.
         */
        val toolStats = LinkedHashMap<String, Int>()
        var rounds = 0
        var credits = 0
        var upstream = 0
        var cached = 0

        /**
         * New collections are built from the engine's files and paths, so the returned result is
         * not the engine's own maps.
         */
        fun finish(outcome: String, summary: String, ending: String): RunResult {
            logRunStats(outcome, rounds, credits, upstream, cached, toolStats, edits.changedFiles)
            return RunResult(summary, LinkedHashMap(engine.files), LinkedHashSet(engine.changedPaths), buildRecap(steps, ending))
        }

        onEvent(Event.Started)
        while (true) {
            // The cap is checked only before a round, so a round can overshoot it. With a cap of
            // 50 and 48 spent, another round runs; if it brings the total to 55, the next check
            // stops the run.
            if (maxCredits in 1..credits) {
                val reason = "Stopped: this task reached its cap of $maxCredits credits."
                onEvent(Event.Exhausted(reason))
                return finish("credits", reason, reason)
            }
            if (rounds >= roundBudget.element) {
                // continue restarts the loop, so the credit cap is checked again before the extra
                // round.
                if (offerBudgetExtension(extensions, MAX_EXTENSIONS, edits, roundBudget, onEvent, messages)) continue
                val reason = "Stopped after $rounds rounds without finishing."
                onEvent(Event.Exhausted(reason))
                return finish("exhausted", reason, reason)
            }
            rounds++
            val round = try {
                transport.oneRound(provider, model, messages, tools)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: e.toString()
                onEvent(Event.Error(msg))
                return finish("error", msg, "error: $msg")
            }
            upstream += round.promptTokens
            cached += round.cachedTokens
            onEvent(Event.Tokens2(round.promptTokens, round.completionTokens, round.cachedTokens))
            round.creditsUsed?.let { used ->
                credits += used
                onEvent(Event.Credits(used, credits, round.creditsRemaining))
            }
            if (round.text.isNotBlank()) onEvent(Event.Text(round.text))
            // The assistant message carries its tool calls so that the tool messages added below,
            // keyed by toolCallId, have a call to answer.
            messages.add(AiAgentClient.TurnMessage("assistant", round.text, round.toolCalls))
            if (round.toolCalls.isEmpty()) {
                val summary = round.text.ifBlank { "Finished." }
                onEvent(Event.Done(summary))
                return finish("done", summary, "answered without tools")
            }
            var doneSummary: String? = null
            for (call in round.toolCalls) {
                // Malformed or non-object arguments become an empty object, and the tool still
                // runs with it.
                val args = runCatching { JsonParser.parseString(call.argumentsJson).asJsonObject }.getOrNull() ?: JsonObject()
                val description = ToolRegistry.describeCall(call.name, args)
                onEvent(Event.ToolCall(call.name, args, description))
                toolStats[call.name] = (toolStats[call.name] ?: 0) + 1
                val result = ToolRegistry.execute(call.name, args, engine, actions)
                // Only edits whose result starts with "OK" are recorded. Only the path part of the
                // key is kept: "./src\A.kt" is recorded as "src/A.kt".
                if (call.name in EDIT_TOOLS && result.startsWith("OK")) {
                    edits.record(locationKey(args).substringBefore('|'))
                }
                onEvent(Event.ToolResult(call.name, result))
                steps += description
                messages.add(AiAgentClient.TurnMessage("tool", result, toolCallId = call.id))
                // A done call does not stop the loop over calls, so later calls in the same round
                // still run. If done appears more than once, the last result is used.
                if (call.name == "done") doneSummary = result
            }
            if (doneSummary != null) {
                onEvent(Event.Done(doneSummary))
                return finish("done", doneSummary, "done: $doneSummary")
            }
        }
    }

    companion object {
        private const val MAX_EXTENSIONS = 2
        private val EDIT_TOOLS = setOf("write_file", "apply_edit", "delete_file")

        // Key for a tool call's target: normalized path, start line and end line.
        private fun locationKey(args: JsonObject): String {
            // A missing or non-primitive value becomes "", so the key still has three fields.
            val path = args.get("path")?.takeIf { it.isJsonPrimitive }?.asString
                ?.replace('\\', '/')?.removePrefix("./") ?: ""
            val start = args.get("start_line")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val end = args.get("end_line")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            return "$path|$start|$end"
        }

        // Recap of the last steps and the ending, capped to its last 3500 characters.
        private fun buildRecap(steps: List<String>, ending: String): String {
            // Only the last 40 steps are listed. When the text is longer than 3500 characters, the
            // tail is kept so the ending survives, giving 3501 characters with the ellipsis.
            val text = "What was done:\n" + steps.takeLast(40).joinToString("\n") + "\nHow it ended: " + ending
            if (text.length <= 3500) return text
            return "\u2026" + text.takeLast(3500)
        }
    }
}
