package com.dorletec.generator.sandbox

import app.core.DeviceIdentity

/**
 * Clones a "react-ts" starter project, seeds a misspelled import path into it and
 * lets [FixLoop] iterate towards a clean typecheck, logging each step to the activity.
 * [useRich]: true = tool-calling agent, false = single-turn full-file proposer.
 */
class LlmFixRunner(
    private val activity: SandboxPocActivity,
    private val useRich: Boolean,
) {
    suspend fun run() {
        val mode = if (useRich) "rich tool loop" else "single-turn full-file"
        activity.log("\n=== LlmFix ($mode) \u2014 IterateToGreen driven by /ai/agent (real worker) ===")
        // Returns silently when the runtime is not ready or has no toolchain.
        if (!activity.ensureRuntime()) return
        val tc = activity.runtime.toolchain ?: return
        val mf = activity.runtime.toolchainManifest
        val store = ProjectStore(activity.applicationContext)
        val driver = TypecheckRunner(activity.runtime)
        val id = "llmfix_" + System.currentTimeMillis()
        val created = store.createFromStarter(tc, mf, "react-ts", id, id)
        if (created is SandboxResult.Failure) { activity.log("[FAIL] starter clone: ${created.message}"); return }
        val project = (created as SandboxResult.Success).value
        try {
        activity.log("--- seeding the same typo the deterministic fixer handles, but harder to guess ---")
        val original = store.readProjectFile(project, "src/App.tsx")
        if (original is SandboxResult.Failure) { activity.log("[FAIL] ${original.message}"); return }
        store.writeProjectFile(project, "src/utilities.ts",
            "export const hello: string = 'hi';\n")
        // The import names "./utilties" but the file written is "src/utilities.ts", so the
        // typecheck fails until the path is corrected. The trailing console.log keeps `hello` in
        // use.
        store.writeProjectFile(project, "src/App.tsx",
            "import { hello } from \"./utilties\";\n" +
                    (original as SandboxResult.Success).value +
                    "\nconsole.log(hello);\n")

        val fixer = RepairAgents.createAgent(activity.applicationContext, RepairAgents.Role.FIXER)
        activity.log("provider: ${fixer.label()}")
        val userId = DeviceIdentity.getShortDeviceId(activity.applicationContext)
        activity.log("device id (userId sent to worker): $userId\u2026")
        val run = ProjectTools(store, driver, project)
        // Rich mode creates a second agent (APPLIER) used only by the snippet locator. Single-turn
        // mode uses the fixer alone.
        val strategy: RepairStrategy = if (useRich) {
            val applier = RepairAgents.createAgent(activity.applicationContext, RepairAgents.Role.APPLIER)
            ToolCallingFixAgent(fixer, fuzzy = FuzzyMatcher(applier))
        } else {
            CompilerFixProposer(fixer)
        }
        // There are at most 4 iterations, and each one is a request to the worker.
        val loop = FixLoop(run, strategy, maxIter = 4)

        activity.log("--- running iterate-to-green (each iter = real HTTPS call to worker) ---")
        // An abort or an upstream error ends the run with its reason logged.
        try {
            val r = loop.iterate(onIteration = { i: String -> activity.log("  $i") })
            activity.log("\nSTATUS: ${r.status}  iters=${r.iterations}  ms=${r.elapsedMs}")
            activity.log("changed: ${r.changed}")
            if (r.remaining.isNotEmpty()) {
                activity.log("remaining diagnostics (honest \u2014 no fake success):")
                // Only the first four diagnostics are logged, with message text cut to 80
                // characters.
                r.remaining.take(4).forEach { d ->
                    activity.log("  ${d.file} ${d.line}:${d.column}:${d.code} ${d.text.take(80)}")
                }
            }
        } catch (abort: RepairAgent.AbortException) {
            activity.log("[STOP] ${abort.message}")
        } catch (e: RepairAgent.AiException) {
            activity.log("[STOP] upstream error: ${e.message}")
        }
        } finally {
        // This is reached after a normal finish, either caught stop, an early return or any other
        // exception, and deletes the project by the same timestamp id.
        store.deleteProject(id)
        }
    }
}
