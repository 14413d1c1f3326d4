package com.dorletec.generator.sandbox

import app.core.ProcessResult
import java.io.File

/** A prepared Node toolchain the build and typecheck runners start scripts with. */
interface NodeRuntime {
    /** The toolchain's paths; null until it has been prepared. */
    val toolchain: SandboxBootstrap.BootstrapPaths?

    /** Runs the entry binary (node) with [scriptArgs], the script path first. */
    suspend fun exec(
        scriptArgs: List<String>,
        cwd: File?,
        extraEnv: Map<String, String>,
        timeoutMs: Long,
    ): SandboxResult<ProcessResult>

    /** Runs a tool script of the toolchain's node_modules (tsc and the like): the same run as [exec]. */
    suspend fun execNpm2(
        argv: List<String>,
        cwd: File?,
        env: Map<String, String>,
        timeoutMs: Long,
    ): SandboxResult<ProcessResult> = exec(argv, cwd, env, timeoutMs)
}
