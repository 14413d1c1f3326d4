package com.dorletec.generator.sandbox

// Evaluation harness for repair strategies.
//
//  - 8 fixed, deterministic fixture cases. Each one is a mutation on a starter
//    project that seeds a given class of tsc error. Some touch a single file and
//    some span files, like a wrong prop type or a missing export in a sibling file.
//
//  - Runs each case through one strategy with a fresh model and measures:
//    convergence rate, time-to-green, tokens per converged task, edits that were
//    minimal diffs vs full-file rewrites, and cached-prefix ratio.
//
//  - DECLARED GATES, mechanically evaluated:
//      G1 convergence rate >= 90% on the suite
//      G2 >= 90% of edits applied to existing files are minimal diffs
//      G3 tokens per converged task <= a fixed budget (12000 prompt+completion)
//      G4 cached-prefix ratio >= 70% across fix loops
//
//  - SEED VALIDATION: a case that is green after zero iterations measures nothing,
//    so it is marked as an invalid seed.
//
//  - ABORT: an abort raised while a case runs stops the suite and records the reason.
class FixSuiteRunner(
  private val store: ProjectStore,
  private val tsc: TypecheckRunner,
) {
  /**
   * Named companion, so the fixtures and report helpers are reachable as FixSuiteRunner.fixCases()
   * without an instance.
   */
  companion object Fixtures {
    /** The 8 frozen fix-loop fixtures. */
    fun fixCases(): List<FixCase> = listOf(
      // --- single-line "typo"-shaped errors ---
      FixCase("c01_typo_import_path", "TS2307: import path typo (./utilties)") { s, p ->
        writeFiles(s, p,
          "src/utilities.ts" to "export const hello: string = \"hi\";\n",
          "src/App.tsx" to """
import { hello } from "./utilties";
import { useState } from "react";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  return (
    <div className="app">
      <h1>{hello}</h1>
      <button onClick={() => setCount((c) => c + 1)}>count is {count}</button>
    </div>
  );
}
""".trimIndent() + "\n")
      },
      FixCase("c02_misspelled_symbol", "TS2305: named import misspelled (greetng)") { s, p ->
        writeFiles(s, p,
          "src/utilities.ts" to "export const greeting: string = \"hello from utils\";\n",
          "src/App.tsx" to """
import { greetng } from "./utilities";

export function App(): JSX.Element {
  return <h1>{greetng}</h1>;
}
""".trimIndent() + "\n")
      },
      // --- type mismatch (no import surgery; value-level) ---
      FixCase("c03_type_mismatch", "TS2322: string assigned to number") { s, p ->
        writeFiles(s, p,
          "src/App.tsx" to """
import { useState } from "react";

const startCount: number = "zero";

export function App(): JSX.Element {
  const [count, setCount] = useState(startCount);
  return <button onClick={() => setCount((c) => c + 1)}>count is {count}</button>;
}
""".trimIndent() + "\n")
      },
      // --- multi-file / cross-file: the symbol exists but isn't exported yet ---
      FixCase("c04_missing_export", "TS2305: symbol exists but is not exported (fix is in the OTHER file)") { s, p ->
        writeFiles(s, p,
          // helpers.ts defines the function but forgets to export the name App.tsx
          // wants. The import line in App.tsx is already correct — the bug is on the
          // helper side.
          "src/helpers.ts" to """
function formatCount(n: number): string {
  return "count is " + n;
}
""".trimIndent() + "\n",
          "src/App.tsx" to """
import { useState } from "react";
import { formatCount } from "./helpers";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  return <button onClick={() => setCount((c) => c + 1)}>{formatCount(count)}</button>;
}
""".trimIndent() + "\n")
      },
      // --- TS2304: identifier used but never declared ---
      FixCase("c05_undefined_identifier", "TS2304: identifier used but never declared") { s, p ->
        writeFiles(s, p,
          "src/App.tsx" to """
import { useState } from "react";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  return (
    <div>
      <p>total clicks so far: {totalClicks}</p>
      <button onClick={() => setCount((c) => c + 1)}>count is {count}</button>
    </div>
  );
}
""".trimIndent() + "\n")
      },
      // --- TS2554: wrong function call arity ---
      FixCase("c06_wrong_arity", "TS2554: function called with too few arguments") { s, p ->
        writeFiles(s, p,
          "src/utilities.ts" to """
export function add(a: number, b: number): number {
  return a + b;
}
""".trimIndent() + "\n",
          "src/App.tsx" to """
import { useState } from "react";
import { add } from "./utilities";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  const total = add(count);
  return <button onClick={() => setCount((c) => c + 1)}>total is {total}</button>;
}
""".trimIndent() + "\n")
      },
      // --- TS2322ish (JSX): wrong prop type across two component files ---
      FixCase("c07_wrong_prop_type", "TS2322: wrong prop type across component files") { s, p ->
        writeFiles(s, p,
          "src/Counter.tsx" to """
export function Counter({ label, value }: { label: string; value: number }): JSX.Element {
  return <p>{label}: {value}</p>;
}
""".trimIndent() + "\n",
          "src/App.tsx" to """
import { useState } from "react";
import { Counter } from "./Counter";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  return (
    <div>
      <Counter label={42} value={count} />
      <button onClick={() => setCount((c) => c + 1)}>bump</button>
    </div>
  );
}
""".trimIndent() + "\n")
      },
      // --- two errors in two files ---
      FixCase("c08_two_files_broken", "two errors in two different files (batch fix)") { s, p ->
        writeFiles(s, p,
          "src/utilities.ts" to "export const step: number = \"1\";\n",
          "src/helpers.ts" to """
export function label(n: number): string {
  return "n=" + n;
}
""".trimIndent() + "\n",
          "src/App.tsx" to """
import { useState } from "react";
import { step } from "./utilities";
import { label } from "./helprs";

export function App(): JSX.Element {
  const [count, setCount] = useState(0);
  return <button onClick={() => setCount((c) => c + step)}>{label(count)}</button>;
}
""".trimIndent() + "\n")
      },
    )

    private fun writeFiles(store: ProjectStore, project: ProjectStore.Project, vararg files: Pair<String, String>): SandboxResult<Unit> {
      for ((path, content) in files) {
        val r = store.writeProjectFile(project, path, content)
        // Stops at the first failed write, and files written before it stay in place. The project
        // is deleted by runSuite's finally either way.
        if (r is SandboxResult.Failure) return r
      }
      return SandboxResult.Success(Unit)
    }

    fun evaluateGates(suite: SuiteRun): List<Gate> {
      val g1 = suite.convergenceRate >= 0.9
      // %.0f rounds half up, so 7/8 prints as "7/8 (88%)" even though 0.875 fails the 0.9
      // threshold.
      val g1m = "%d/%d (%.0f%%)".format(suite.convergedCount, suite.cases.size, suite.convergenceRate * 100)

      val g2 = suite.diffRatio >= 0.9
      val g2m = "%d diff / %d full-file (%.0f%%)".format(suite.diffEdits, suite.fullFileEdits, suite.diffRatio * 100)

      // With no converged case, tokensPerConverged is Long.MAX_VALUE, so this gate always fails
      // then.
      val g3 = suite.tokensPerConverged <= 12_000
      // The message avoids printing the Long.MAX_VALUE sentinel.
      val g3m = if (suite.convergedCount == 0) "no converged tasks" else "${suite.tokensPerConverged} (prompt ${suite.promptTokens} + completion ${suite.completionTokens} over ${suite.convergedCount} converged)"

      val g4 = suite.cachedRatio >= 0.7
      val g4m = "%.0f%% (%d cached / %d prompt)".format(suite.cachedRatio * 100, suite.cachedTokens, suite.promptTokens)

      return listOf(
        Gate("G1", "convergence rate ≥ 90%", g1, g1m),
        Gate("G2", "≥ 90% of applied edits to existing files are diffs", g2, g2m),
        Gate("G3", "tokens per converged task ≤ 12000", g3, g3m),
        Gate("G4", "cached-prefix ratio ≥ 70% across fix loops", g4, g4m),
      )
    }

    /** Side-by-side comparison table over the same cases. */
    fun compareReport(a: SuiteRun, b: SuiteRun): String {
      val sb = StringBuilder()
      sb.appendLine("case                     | ${a.strategyName.padEnd(24)} | ${b.strategyName}")
      // Rows follow a's case order. Ids present only in b get no row, and a duplicate id in b
      // keeps its last run.
      val byId = b.cases.associateBy { it.caseId }
      for (f in a.cases) {
        val d = byId[f.caseId]
        // padEnd pads but never truncates, so a cell longer than 24 characters shifts the columns
        // after it.
        val fCell = describeRun(f).padEnd(24)
        val dCell = d?.let { describeRun(it) } ?: "(not run)"
        sb.appendLine("${f.caseId.padEnd(24)} | $fCell | $dCell")
      }
      sb.appendLine("-".repeat(78))
      sb.appendLine(summarize(a))
      sb.appendLine(summarize(b))
      a.abortedReason?.let { sb.appendLine("!! ${a.strategyName} suite ABORTED early: $it") }
      b.abortedReason?.let { sb.appendLine("!! ${b.strategyName} suite ABORTED early: $it") }
      return sb.toString()
    }

    /**
     * A CONVERGED_GREEN run with an invalid seed is not converged, so it shows as "CONVERGED_"
     * (status name cut to 10 characters).
     */
    private fun describeRun(r: CaseRun): String =
      "${if (r.isConverged) "GREEN" else r.status.name.take(10)} i=${r.iterations} tok=${r.promptTokens + r.completionTokens}"

    private fun summarize(s: SuiteRun): String {
      // Shows ∞ instead of the Long.MAX_VALUE sentinel.
      val tpc = if (s.convergedCount == 0) "∞" else s.tokensPerConverged.toString()
      // The strategy name is part of the format string itself.
      return "${s.strategyName}: %d/%d green, tok/converged=%s, diffs=%.0f%%, cachehit=%.0f%%".format(
        s.convergedCount, s.cases.size, tpc, s.diffRatio * 100, s.cachedRatio * 100)
    }
  }

  /** A single evaluation fixture: a name, a description, and a mutation seeding errors. */
  data class FixCase(
    val id: String,
    val description: String,
    /** Mutates the project to seed errors. Returns Failure if the mutation itself broke. */
    val mutate: (ProjectStore, ProjectStore.Project) -> SandboxResult<Unit>,
  )

  /** One strategy's totals for one case. */
  data class CaseRun(
    val caseId: String,
    val status: FixLoop.LoopStatus,
    val seedValid: Boolean,        // initial errors > 0
    val iterations: Int,
    val durationMs: Long,
    val modelCalls: Int,
    val promptTokens: Long,
    val completionTokens: Long,
    val cachedTokens: Long,
    val diffEdits: Int,
    val fullFileEdits: Int,
    val note: String,
  ) { val isConverged: Boolean get() = seedValid && status == FixLoop.LoopStatus.CONVERGED_GREEN }

  /** One strategy run over the whole suite. */
  data class SuiteRun(
    val strategyName: String,
    val cases: List<CaseRun>,
    val abortedReason: String? = null,
  ) {
    /**
     * Invalid seeds never count as converged but stay in cases.size, so they lower the rate.
     */
    val convergedCount get() = cases.count { it.isConverged }
    /**
     * An empty suite gives 0.0, which fails G1. With 8 cases, 7/8 = 0.875 fails and only 8/8
     * passes.
     */
    val convergenceRate get() = if (cases.isEmpty()) 0.0 else convergedCount.toDouble() / cases.size

    val promptTokens get() = cases.sumOf { it.promptTokens }
    val completionTokens get() = cases.sumOf { it.completionTokens }
    val cachedTokens get() = cases.sumOf { it.cachedTokens }
    /**
     * Tokens from every case, converged or not, are divided by the converged count with
     * truncation. For example, 25000 tokens over 3 converged cases gives 8333.
     */
    val tokensPerConverged: Long get() = if (convergedCount == 0) Long.MAX_VALUE else (promptTokens + completionTokens) / convergedCount
    /**
     * No prompt tokens gives 0.0, which fails G4.
     */
    val cachedRatio get() = if (promptTokens == 0L) 0.0 else cachedTokens.toDouble() / promptTokens

    /** Sum of diff-applied edits to EXISTING files across all cases (full-file strategy reports 0). */
    val diffEdits get() = cases.sumOf { it.diffEdits }
    val fullFileEdits get() = cases.sumOf { it.fullFileEdits }
    /**
     * No edits at all gives 0.0, which fails G2.
     */
    val diffRatio get() = run { val total = diffEdits + fullFileEdits; if (total == 0) 0.0 else diffEdits.toDouble() / total }
  }

  /**
   * A ModelProvider wrapper that counts calls and accumulates usage.
   */
  class CountingModel(private val delegate: ModelProvider) : ModelProvider {
    var callCount = 0; private set
    var promptTokens = 0L; private set
    var completionTokens = 0L; private set
    var cachedTokens = 0L; private set

    override suspend fun generate(messages: List<ModelProvider.TurnMessage>, tools: List<ModelProvider.ToolSpec>): ModelProvider.TurnResponse {
      // Counters are updated only after the delegate returns, so a call that throws is neither
      // counted nor billed here.
      val resp = delegate.generate(messages, tools)
      callCount += 1
      promptTokens += resp.promptTokens
      completionTokens += resp.completionTokens
      cachedTokens += resp.cachedTokens
      return resp
    }
  }

  /** Runs the full fix-loop suite once with a strategy, returning aggregated totals. */
  suspend fun runSuite(
    paths: SandboxBootstrap.BootstrapPaths,
    manifest: ToolchainManifest,
    starterName: String,
    strategyName: String,
    newProvider: () -> ModelProvider,
    newStrategy: (ModelProvider) -> RepairStrategy,
    cases: List<FixCase> = fixCases(),
    maxIterations: Int = 4,
    onEvent: (String) -> Unit = {},
  ): SuiteRun {
    val runs = mutableListOf<CaseRun>()
    // Cases run one at a time. An AbortException ends the loop early and returns the runs
    // completed so far.
    for (case in cases) {
      onEvent("• ${case.id}: ${case.description}")
      val t0 = System.currentTimeMillis()
      // A new provider and counter per case, so each case's calls and token totals start at zero.
      val counting = CountingModel(newProvider())
      val strategy = newStrategy(counting)
      // The millisecond timestamp makes the id differ between runs of the same case.
      val projectId = "fixeval_${case.id}_${System.currentTimeMillis()}"

      val projR = store.createFromStarter(paths, manifest, starterName, projectId, case.id)
      // A failed clone returns before the try, so deleteProject is not called for it.
      if (projR is SandboxResult.Failure) {
        runs.add(errorCaseRun(case.id, "starter clone failed: ${projR.message}", t0))
        continue
      }
      val project = (projR as SandboxResult.Success).value

      // The project is deleted once the case is done, however it ends.
      try {
        // Seed the error via mutation.
        val mutR = case.mutate(store, project)
        if (mutR is SandboxResult.Failure) {
          runs.add(errorCaseRun(case.id, "mutation failed: ${mutR.message}", t0))
          // The continue still runs the finally block, so the project is deleted.
          continue
        }

        val tools = ProjectTools(store, tsc, project)
        val loop = FixLoop(tools, strategy, maxIterations = maxIterations)
        // May throw RepairAgent.AbortException, which is handled below.
        val result = loop.run()

        // Only "green after zero iterations" makes a seed invalid. An ERROR with zero iterations
        // still counts as valid.
        val seedValid = !(result.status == FixLoop.LoopStatus.CONVERGED_GREEN && result.iterations == 0)
        // Count diff vs full-file edits; the ToolCallingFixAgent tracks per-edit kinds.
        val (diff, full) = when (strategy) {
          is ToolCallingFixAgent -> strategy.resolvedCount to strategy.stillFailingCount
          else -> 0 to result.edits.size
        }
        // Only this point adds a run for a case that reached the fix loop, so an aborted case
        // leaves no CaseRun.
        runs.add(CaseRun(
          caseId = case.id,
          status = result.status,
          seedValid = seedValid,
          iterations = result.iterations,
          durationMs = System.currentTimeMillis() - t0,
          modelCalls = counting.callCount,
          promptTokens = counting.promptTokens,
          completionTokens = counting.completionTokens,
          cachedTokens = counting.cachedTokens,
          diffEdits = diff,
          fullFileEdits = full,
          note = if (seedValid) "" else "SEED INVALID: mutation produced no compiler errors",
        ))
        val last = runs.last()
        // The note is appended only when present, so valid seeds print without parentheses.
        onEvent("    ${last.status} iters=${last.iterations} ms=${last.durationMs} tok=${last.promptTokens}+${last.completionTokens}${if (last.note.isNotEmpty()) " (${last.note})" else ""}")
      } catch (e: RepairAgent.AbortException) {
        onEvent("    [ABORT] ${e.message}")
        // The aborting case is not in runs, and the finally still deletes its project before
        // returning.
        return SuiteRun(strategyName, runs, abortedReason = e.message)
      } finally {
        // Runs on normal completion, on continue, on an abort return and on any other exception,
        // which then propagates after the cleanup.
        store.deleteProject(projectId)
      }
    }
    return SuiteRun(strategyName, runs)
  }

  /**
   * Infrastructure failures are marked seedValid = false with zero usage, so they count against G1
   * but add no tokens or edits.
   */
  private fun errorCaseRun(caseId: String, note: String, t0: Long): CaseRun =
    CaseRun(caseId, FixLoop.LoopStatus.ERROR, seedValid = false, iterations = 0,
      durationMs = System.currentTimeMillis() - t0, modelCalls = 0,
      promptTokens = 0, completionTokens = 0, cachedTokens = 0, diffEdits = 0, fullFileEdits = 0, note = note)

  /**
   * Declared gates, mechanically evaluated by [evaluateGates].
   */
  data class Gate(val id: String, val description: String, val passed: Boolean, val measured: String)
}
