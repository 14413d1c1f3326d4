package com.dorletec.generator.sandbox

import java.io.File

/**
 * Runs the TypeScript compiler against a project so the TS errors the
 * exported project's own build would hit (its build script runs `tsc`)
 * get caught and surfaced to the model.
 *
 * Design: invokes `tsc --noEmit --pretty false` via [NodeRuntime] with
 * `NODE_PATH` set to the toolchain's node_modules directory, which also
 * holds the typescript package.
 */
class TypecheckRunner(private val runtime: NodeRuntime) {

    data class TypecheckReport(
        val exitCode: Int,
        val durationMs: Long,
        val timedOut: Boolean,
        val diagnostics: List<TscDiagnostic>,
        val rawStdout: String,
        val rawStderr: String,
    ) {
        /**
         * Derived only from the parsed diagnostics. A timeout or crash that prints no matching
         * line gives false, so also check timedOut and exitCode.
         */
        val hasErrors: Boolean
            get() = diagnostics.any { it.severity == TscDiagnostic.ErrorSeverity.ERROR }
    }

    suspend fun typecheck(
        project: ProjectStore.Project,
        timeoutMs: Long = 90_000L,
    ): SandboxResult<TypecheckReport> {
        // Checked first so a missing toolchain yields a descriptive Failure instead of a failed
        // launch.
        val tscEntry = File(project.toolchainNodeModulesDir, "typescript/bin/tsc")
        if (!tscEntry.exists()) {
            return SandboxResult.Failure(
                "tsc entry missing: ${tscEntry.absolutePath}"
            )
        }
        // --noEmit writes no files. "--pretty false" produces the one-line shape DiagnosticParser
        // matches.
        val argv = listOf(
            tscEntry.absolutePath,
            "--noEmit",
            "--pretty", "false",
        )
        val env = mapOf(
            "NODE_PATH" to project.toolchainNodeModulesDir.absolutePath,
        )
        // The working directory is the project root, so tsc picks up the project's tsconfig.json
        // from there.
        val result = runtime.execNpm2(argv, project.rootDir, env, timeoutMs)
        // A non-zero tsc exit is still a Success. Errors travel in the report's diagnostics.
        return when (result) {
            is SandboxResult.Failure -> result
            is SandboxResult.Success -> {
                val raw = result.value
                val diagnostics = DiagnosticParser.parse(raw.stdout, raw.stderr)
                SandboxResult.Success(
                    TypecheckReport(
                        exitCode = raw.exitCode,
                        durationMs = raw.durationMs,
                        timedOut = raw.timedOut,
                        diagnostics = diagnostics,
                        rawStdout = raw.stdout,
                        rawStderr = raw.stderr,
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Turns a [TypecheckReport] into the agent-facing failure message.
         * The absolute project root is stripped from each reported path so the
         * model sees project-relative paths, e.g.
         * `src/App.tsx(14,7): error TS2307: …`.
         *
         * @param rootDir  absolute project root; its prefix is stripped from any
         *                 tsc-reported path.
         * @param max      cap on how many diagnostics to render.
         */
        fun formatFailureMessage(
            rootDir: File,
            report: TypecheckReport,
            max: Int,
        ): String {
            // Backslashes are normalized, and exactly one '/' is appended. This keeps "/data/p"
            // from stripping part of "/data/p2/…".
            val rootPrefix = rootDir.absolutePath
                .replace('\\', '/')
                .trimEnd('/') + "/"
            fun relative(d: TscDiagnostic): String {
                // Paths outside the root, or already relative, pass through unchanged.
                val rel = d.file.replace('\\', '/').removePrefix(rootPrefix)
                // A blank path has no useful location, so position is omitted too.
                if (rel.isBlank()) {
                    return "error ${d.code}: ${d.message}"
                }
                return "$rel(${d.line},${d.column}): error ${d.code}: ${d.message}"
            }
            val errors = report.diagnostics.filter {
                it.severity == TscDiagnostic.ErrorSeverity.ERROR
            }
            return buildString {
                append(
                    "TypeScript compilation failed (tsc --noEmit). " +
                        "The bundler accepted this code because esbuild strips types " +
                        "without checking them — but the exported project's own " +
                        "build script runs `tsc && vite build`, so this does not " +
                        "build for the creator:\n\n"
                )
                // max must be non-negative, because take() rejects a negative count. With 0, only
                // the header and the "more" line remain.
                append(errors.take(max).joinToString("\n") { relative(it) })
                if (errors.size > max) {
                    append("\n… and ${errors.size - max} more type error(s).")
                }
            }
        }
    }
}
