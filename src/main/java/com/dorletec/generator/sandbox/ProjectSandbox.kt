package com.dorletec.generator.sandbox

import android.content.Context
import app.core.ProcessResult
import app.core.ProcessRunner
import java.io.File

/**
 * AI-chat's handle on the toolchain: assembles the toolchain paths, gives
 * the model loop a single [exec] surface, and provides a single project
 * directory the AI edits.
 *
 * Commands are passed as an explicit `argv` list, not as shell strings.
 */
class ProjectSandbox(
    private val context: Context,
) : NodeRuntime {

    /**
     * Only prepare() assigns this, and only on success; while it is null, exec() and execNpm()
     * return a Failure.
     */
    override var toolchain: SandboxBootstrap.BootstrapPaths? = null
        private set

    /**
     * Loaded on first access, not when the sandbox is built, and then reused for every later read.
     */
    private val manifest: ToolchainManifest by lazy {
        ToolchainManifest.loadManifest(context)
    }

    /**
     * The project directory the AI edits: `sandbox/project` under the
     * app's files directory.
     */
    val projectDir: File
        get() = File(context.filesDir, "sandbox/project")

    val isPrepared: Boolean get() = toolchain != null

    /** The manifest this sandbox prepares the toolchain against. */
    val toolchainManifest: ToolchainManifest get() = manifest

    /** The manifest's component list. */
    val components: List<ToolchainManifest.Component> get() = manifest.components

    /**
     * Idempotent: resolves the toolchain paths from the manifest once.
     * A failure is returned as is and leaves the sandbox unprepared.
     */
    suspend fun prepare(): SandboxResult<Unit> {
        // This early return keeps prepare() idempotent: once paths are set, later calls never
        // resolve them again.
        if (toolchain != null) return SandboxResult.Success(Unit)
        val paths = SandboxBootstrap.machineToolchain(context) ?: when (val r = SandboxBootstrap.prepareSandbox(context, manifest)) {
            is SandboxResult.Success -> r.value
            is SandboxResult.Failure -> return r
        }
        // Assigned only after a Success, so a failed prepare() leaves this null and a later call
        // tries again.
        toolchain = paths
        return SandboxResult.Success(Unit)
    }

    /**
     * Run the toolchain entry binary with explicit argv. cwd defaults to
     * [projectDir].
     */
    override suspend fun exec(
        scriptArgs: List<String>,
        cwd: File?,
        extraEnv: Map<String, String>,
        timeoutMs: Long,
    ): SandboxResult<ProcessResult> {
        // Copied into a local because toolchain is a var, so Kotlin cannot smart-cast the property
        // itself.
        val tc = toolchain
            ?: return SandboxResult.Failure("prepare() must succeed before exec()")
        // Success only means the toolchain was ready. The command's own outcome is carried inside
        // the ProcessResult.
        return SandboxResult.Success(
            ProcessRunner.execute(
                binary = tc.entryBinary,
                args = scriptArgs,
                cwd = cwd ?: projectDir,
                linkerLibDir = tc.linkerLibDir,
                extraEnv = extraEnv,
                timeoutMs = timeoutMs,
            )
        )
    }

    /**
     * Runs npm through the entry binary by prepending the toolchain's npm
     * CLI script to [npmArgs].
     */
    suspend fun execNpm(
        npmArgs: List<String>,
        cwd: File? = null,
        extraEnv: Map<String, String> = emptyMap(),
        timeoutMs: Long = 60_000L,
    ): SandboxResult<ProcessResult> {
        // This check is needed here to read npmCliScript, even though exec() checks again.
        val tc = toolchain
            ?: return SandboxResult.Failure("prepare() must succeed before execNpm()")
        // Construct: <npm-cli script> <npm args...>.
        val args = listOf(tc.npmCliScript.absolutePath) + npmArgs
        // For example, npmArgs ["install"] becomes the argv [<npm cli path>, "install"] for the
        // entry binary, run in projectDir when cwd is null.
        return exec(args, cwd, extraEnv, timeoutMs)
    }
}
