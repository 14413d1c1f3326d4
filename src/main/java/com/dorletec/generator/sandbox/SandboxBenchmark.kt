/*
 * Runs a list of benchmark cases against throwaway projects cloned from a starter and tallies how
 * many passed. For each case, runBenchmarks clones the starter, applies the case's mutate
 * function, typechecks the result with TypecheckRunner, hands the report to assertReport and
 * records one CaseResult. A failure while cloning, mutating or typechecking becomes a failed
 * result, and the loop moves on to the next case. Progress lines and a closing tally go out
 * through the onEvent callback.
 */
package com.dorletec.generator.sandbox

/**
 * A small deterministic suite that checks the react-ts target's verification loop.
 *
 * Each [BenchmarkCase] is named, describes itself, mutates a freshly-cloned
 * starter project to the desired state, runs [TypecheckRunner], and asserts the report
 * shape.
 */
class SandboxBenchmark(
    private val store: ProjectStore,
    private val tsc: TypecheckRunner
) {

    /**
     * The id is also part of the temporary project name and is passed to createFromStarter, so
     * each case's clone is named after it.
     */
    data class BenchmarkCase(
        val id: String,
        val description: String,
        /** Mutates `project` files in-place to set up the state being exercised. */
        val mutate: (ProjectStore, ProjectStore.Project) -> SandboxResult<Unit>,
        /** Asserts the diagnostic shape we expect from the loop. */
        val assertReport: (TypecheckRunner.TypecheckReport) -> AssertOutcome
    )

    /**
     * A Fail's reason is copied into CaseResult.reason, while Pass is recorded with the reason
     * "ok".
     */
    sealed class AssertOutcome {
        object Pass : AssertOutcome()
        data class Fail(val reason: String) : AssertOutcome()
    }

    /**
     * durationMs is 0 when the starter clone failed and otherwise runs from the case's start.
     * diagnostics stays empty unless the typecheck itself succeeded.
     */
    data class CaseResult(
        val id: String,
        val passed: Boolean,
        val reason: String,
        val durationMs: Long,
        val diagnostics: List<TscDiagnostic>
    )

    /**
     * Each result is either passed or not, so passedCount plus failedCount always equals
     * results.size.
     */
    data class RunSummary(val results: List<CaseResult>, val totalDurationMs: Long) {
        fun passedCount(): Int = results.count { it.passed }
        fun failedCount(): Int = results.count { !it.passed }
    }

    /**
     * The three baseline benchmark cases. Every id begins with `b0N_`.
     */
    fun benchmarkCases(): List<BenchmarkCase> = listOf(
        BenchmarkCase(
            id = "b01_clean_starter_compiles",
            description = "Fresh react-ts starter compiles with zero errors.",
            mutate = { _, _ -> SandboxResult.Success(Unit) },
            assertReport = { report ->
                if (!report.hasErrors) AssertOutcome.Pass
                else AssertOutcome.Fail("clean starter had errors: " + report.diagnostics.joinToString { it.message })
            }
        ),
        BenchmarkCase(
            id = "b02_hand_broken_import_yields_ts2307",
            description = "A wrong import path yields the exact real TS2307 error.",
            mutate = { store, project ->
                store.writeProjectFile(
                    project,
                    "src/App.tsx",
                    "import { doesNotExist } from \"./nowhere\";\nexport function App(): JSX.Element {\n  return <div>{doesNotExist as string}</div>;\n}"
                )
            },
            assertReport = { report ->
                if (report.diagnostics.any { it.code == "TS2307" }) AssertOutcome.Pass
                else AssertOutcome.Fail("expected TS2307; got ${report.diagnostics.map { it.code }}")
            }
        ),
        BenchmarkCase(
            id = "b03_type_error_yields_ts2322",
            description = "A type-mismatch assignment yields TS2322 or TS2345.",
            mutate = { store, project ->
                store.writeProjectFile(
                    project,
                    "src/App.tsx",
                    "export function App(): JSX.Element {\n  const n: number = \"not a number\";\n  return <div>{n}</div>;\n}"
                )
            },
            assertReport = { report ->
                if (report.diagnostics.any { it.code == "TS2322" || it.code == "TS2345" }) AssertOutcome.Pass
                else AssertOutcome.Fail("expected TS2322/2345; got ${report.diagnostics.map { it.code }}")
            }
        )
    )

    /**
     * Runs the given benchmark cases. Each case operates on a fresh clone of the
     * starter project, which is deleted again after the case has run.
     */
    suspend fun runBenchmarks(
        paths: SandboxBootstrap.BootstrapPaths,
        manifest: ToolchainManifest,
        starterName: String,
        cases: List<BenchmarkCase>,
        onEvent: (String) -> Unit
    ): RunSummary {
        // The suite total covers every case's cloning, typechecking and deletion, not just the
        // typecheck time.
        val suiteStart = System.currentTimeMillis()
        val results = mutableListOf<CaseResult>()
        for (case in cases) {
            onEvent("• ${case.id}: ${case.description}")
            val caseStart = System.currentTimeMillis()
            // The current millisecond count is appended after the id, giving names like
            // eval-b02_hand_broken_import_yields_ts2307-<millis>, so separate runs of the same
            // case get separate project names.
            val projectName = "eval-${case.id}-${System.currentTimeMillis()}"
            val cloneResult = store.createFromStarter(
                paths, manifest, starterName, projectName, case.id
            )
            // When the clone fails, the case is recorded as failed and skipped before the try
            // block, because no project exists to delete.
            if (cloneResult is SandboxResult.Failure) {
                results += CaseResult(case.id, false, "starter clone failed: ${cloneResult.message}", 0, emptyList())
                continue
            }
            val project = (cloneResult as SandboxResult.Success).value
            // A continue inside the try still runs the finally block, so the clone is deleted
            // after a pass, a fail or an exception thrown by mutate, typecheck or assertReport.
            try {
                val mutation = case.mutate(store, project)
                if (mutation is SandboxResult.Failure) {
                    results += CaseResult(case.id, false, "mutation failed: ${mutation.message}", System.currentTimeMillis() - caseStart, emptyList())
                    continue
                }
                val tscResult = tsc.typecheck(project)
                if (tscResult is SandboxResult.Failure) {
                    results += CaseResult(case.id, false, "tsc failed: ${tscResult.message}", System.currentTimeMillis() - caseStart, emptyList())
                    continue
                }
                // After the Failure branch has returned early, only Success remains, so the cast
                // does not throw here.
                val report = (tscResult as SandboxResult.Success).value
                val outcome = case.assertReport(report)
                val passed = outcome is AssertOutcome.Pass
                // Any outcome other than Fail gets the reason "ok", so a passing case never
                // carries an empty reason.
                val reason = (outcome as? AssertOutcome.Fail)?.reason ?: "ok"
                results += CaseResult(case.id, passed, reason, System.currentTimeMillis() - caseStart, report.diagnostics)
            } finally {
                // Deletion goes by the generated project name rather than the Project value, so it
                // uses the same name built before the clone.
                store.deleteProject(projectName)
            }
        }
        val total = System.currentTimeMillis() - suiteStart
        val summary = RunSummary(results, total)
        // The tally counts every case, including ones that failed before typechecking, for example
        // "Suite: 2/3 passed in 840ms".
        onEvent("Suite: ${summary.passedCount()}/${summary.results.size} passed in ${summary.totalDurationMs}ms")
        return summary
    }
}
