package app.core

// Holds the tool handler and the limits the loop is built with, and the nested Event and
// RunResult types that describe what a run reports back.
class AgentLoop(
    private val actions: ToolHandler,
    private val maxIterations: Int,
    private val maxCredits: Int,
) {
    /**
     * Sealed, so a when expression over Event can be exhaustive, and adding a subtype breaks such
     * whens until they handle it.
     */
    sealed class Event {
        object Empty : Event()
        data class Text(val text: String) : Event()
        data class ToolCall(val name: String, val args: ToolArguments, val description: String) : Event()
        data class ToolResult(val name: String, val result: String) : Event()
        data class Done(val summary: String) : Event()
        data class Error(val message: String) : Event()
        data class Exhausted(val reason: String) : Event()

        /**
         * remaining is nullable, so consumers must handle null rather than read it as zero.
         */
        data class Credits(val usedThisRound: Int, val spentThisRun: Int, val remaining: Int?) : Event()
        data class Tokens(val prompt: Int, val completion: Int, val cached: Int) : Event()
    }

    // What an agent run hands to the caller once it has finished.
    data class RunResult(
        val summary: String,
        val files: Map<String, String>,
        val changedPaths: Set<String>,
        val handoffDigest: String,
    )
}
