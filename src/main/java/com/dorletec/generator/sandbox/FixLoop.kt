package com.dorletec.generator.sandbox

import com.dorletec.generator.sandbox.RepairStrategy.RepairAction

/**
 * Iterate-to-green: typecheck the project, hand the report to [strategy], write the edits it
 * proposes, and typecheck again, until no error remains or [maxIterations] edit rounds are spent.
 */
class FixLoop(
    private val tools: ProjectTools,
    private val strategy: RepairStrategy,
    maxIter: Int = 5,
    maxIterations: Int = maxIter,
) {
    private val maxRounds = maxIterations

    enum class LoopStatus {
        /** The typecheck is clean. */
        CONVERGED_GREEN,
        /** The strategy proposed no edit while errors remain. */
        NO_EDIT,
        /** Errors remain after the last allowed round. */
        MAX_ITERATIONS,
        /** The typecheck could not run. */
        ERROR,
    }

    data class Result(
        val status: LoopStatus,
        val iterations: Int,
        val elapsedMs: Long,
        /** Project-relative paths written, in order. */
        val changed: List<String>,
        /** Errors still reported by the last typecheck. */
        val remaining: List<TscDiagnostic>,
        /** Every edit written, in order. */
        val edits: List<RepairAction.Edit>,
    )

    suspend fun run(): Result = iterate {}

    suspend fun iterate(onIteration: (String) -> Unit): Result {
        val t0 = System.currentTimeMillis()
        val edits = mutableListOf<RepairAction.Edit>()
        var iterations = 0
        fun done(status: LoopStatus, report: TypecheckRunner.TypecheckReport?) = Result(
            status, iterations, System.currentTimeMillis() - t0, tools.touchedFiles.toList(),
            report?.diagnostics.orEmpty().filter { it.severity == TscDiagnostic.ErrorSeverity.ERROR }, edits,
        )
        var report = when (val r = tools.typecheck()) {
            is SandboxResult.Failure -> { onIteration("typecheck failed: ${r.message}"); return done(LoopStatus.ERROR, null) }
            is SandboxResult.Success -> r.value
        }
        while (true) {
            if (!report.hasErrors) return done(LoopStatus.CONVERGED_GREEN, report)
            if (iterations >= maxRounds) return done(LoopStatus.MAX_ITERATIONS, report)
            iterations++
            val round = when (val action = strategy.proposeEdits(tools, report)) {
                is RepairAction.Edit -> listOf(action)
                is RepairAction.Edits -> action.edits
                RepairAction.NoEdit -> emptyList()
            }
            if (round.isEmpty()) {
                onIteration("iter $iterations: no edit proposed")
                return done(LoopStatus.NO_EDIT, report)
            }
            for (edit in round) {
                tools.writeFile(edit.relativePath, edit.contents, autoTypecheck = false)
                edits += edit
            }
            report = when (val r = tools.typecheck()) {
                is SandboxResult.Failure -> { onIteration("typecheck failed: ${r.message}"); return done(LoopStatus.ERROR, null) }
                is SandboxResult.Success -> r.value
            }
            onIteration("iter $iterations: wrote ${round.joinToString { it.relativePath }}, " +
                "${report.diagnostics.count { it.severity == TscDiagnostic.ErrorSeverity.ERROR }} error(s) left")
        }
    }
}
