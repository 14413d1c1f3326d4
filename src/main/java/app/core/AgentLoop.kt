package app.core

import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class AgentLoop(
    private val transport: AiAgentClient,
    private val actions: ToolHandler,
    private val maxIterations: Int,
    private val maxCredits: Int,
) {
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
        // The guard avoids division by zero. 30 cached of 120 gives "25%".
        if (upstreamTokens > 0) {
            "${cached * 100 / upstreamTokens}%"
        }
        toolStats.entries.joinToString { "${it.key}\u00d7${it.value}" }
        if (changed.isNotEmpty()) {
            changed.joinToString()
        }
    }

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
        // At the cap the user is not asked.
        if (extensions.element >= maxExtensions) return false
        val edited = edits.changedFiles.size
        val question = "The AI used its ${roundBudget.element}-round budget for this task" +
            (if (edited > 0) " and has edited $edited file(s) so far." else " without finishing.") +
            " Continue for up to $maxIterations more rounds? This uses more credits. (yes/no)"
        // If asking the user fails, the reply counts as empty, which declines.
        val reply = runCatching { actions.askUser(question) }.getOrDefault("")
        val answer = reply.trim().lowercase()
        // Accepts any reply starting with "y", or exactly "continue" or "ok" after trimming.
        // "okay" declines.
        val accepted = answer.startsWith("y") || answer == "continue" || answer == "ok"
        if (!accepted) return false
        // Each extension adds maxIterations rounds, e.g. a budget of 20 with maxIterations 20
        // becomes 40.
        roundBudget.element += maxIterations
        extensions.element++
        onEvent(Event.Text("Round budget extended \u2014 continuing where it left off."))
        messages.add(
            AiAgentClient.TurnMessage(
                "user",
                "Budget extended \u2014 continue the task from exactly where you left off. Do not re-investigate what you already know."
            )
        )
        return true
    }

    companion object {
        // Key for a tool call's target: normalized path, start line and end line.
        private fun locationKey(args: JsonRecord): String {
            // A backslash becomes a slash and one leading "./" is dropped, so ".\src\A.kt" and
            // "src/A.kt" give the same key. A missing or non-primitive field becomes empty, e.g.
            // "src/A.kt||".
            val path = args.field("path")?.takeIf { it.isPrimitive() }?.asText()
                ?.replace('\\', '/')?.removePrefix("./") ?: ""
            val start = args.field("start_line")?.takeIf { it.isPrimitive() }?.asText() ?: ""
            val end = args.field("end_line")?.takeIf { it.isPrimitive() }?.asText() ?: ""
            return "$path|$start|$end"
        }

        // Recap of the last steps and the ending, capped to its last 3500 characters.
        private fun buildRecap(steps: List<String>, ending: String): String {
            val text = "What was done:\n" + steps.takeLast(40).joinToString("\n") + "\nHow it ended: " + ending
            if (text.length <= 3500) return text
            // The cut keeps the end, so the header is dropped first. The result is 3501 characters
            // with the ellipsis.
            return "\u2026" + text.takeLast(3500)
        }
    }
}
