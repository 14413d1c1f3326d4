package com.dorletec.generator.sandbox

import app.core.ProcessRunner
import java.io.File

/**
 * Runs `vite build` against a [ProjectStore.Project]'s source tree using the
 * prepared Node toolchain from [NodeRuntime].
 *
 *   - it invokes node directly against the project's `vite/bin/vite.js` entry
 *   - it sets `NODE_PRESERVE_SYMLINKS*`, `ESBUILD_BINARY_PATH` and `PATH`
 *     so vite finds the bundled esbuild binary.
 *
 * The output is just a report (exit code + dist/ contents size + the
 * stdout/stderr tail).
 */
class ViteBuildRunner(private val runtime: NodeRuntime) {

    data class BuildReport(
        val exitCode: Int,
        val durationMs: Long,
        val distBytes: Long,
        val distFileCount: Int,
        val stdout: String,
        val stderr: String,
    ) {
        /** One line: exit code, time and dist size (logcat). */
        fun printSummary() {
            android.util.Log.i("SandboxBuild", "vite exit=$exitCode in ${durationMs}ms, dist=$distFileCount file(s) / $distBytes B")
        }

        /** The captured output tails (logcat). */
        fun printDetails() {
            if (stdout.isNotBlank()) android.util.Log.d("SandboxBuild", stdout)
            if (stderr.isNotBlank()) android.util.Log.d("SandboxBuild", stderr)
        }
    }

    /**
     * @param devMode if true, build with `--mode development` and
     *   `NODE_ENV=development`.
     * @param timeoutMs hard cap on the Node process's runtime.
     */
    suspend fun build(
        project: ProjectStore.Project,
        timeoutMs: Long = 180_000,
        devMode: Boolean = false,
    ): SandboxResult<BuildReport> {
        val tc = runtime.toolchain
            ?: return SandboxResult.Failure("runtime not prepared")
        /**
         * esbuild is shipped as a native library in the toolchain's library directory; the build
         * cannot start without it.
         */
        val esbuild = File(tc.nativeLibraryDir, "libesbuild.so")
        if (!esbuild.exists()) {
            return SandboxResult.Failure("esbuild jniLib missing: ${esbuild.absolutePath}")
        }
        val viteJs = File(project.toolchainNodeModulesDir, "vite/bin/vite.js")
        if (!viteJs.exists()) {
            return SandboxResult.Failure("vite entry missing: ${viteJs.absolutePath}")
        }
        val distDir = File(project.rootDir, "dist")
        // Clear the previous dist so the report only reflects this run.
        if (distDir.exists()) distDir.deleteRecursively()

        // The vite CLI argv: `vite build`, with `--mode development` in dev mode.
        val argv = if (devMode) {
            listOf(viteJs.absolutePath, "build", "--mode", "development")
        } else {
            listOf(viteJs.absolutePath, "build")
        }

        val env = buildMap {
            put("ESBUILD_BINARY_PATH", esbuild.absolutePath)
            put("PATH", "${tc.nativeLibraryDir.absolutePath}:${tc.linkerLibDir.absolutePath}")
            // Node resolves modules from the symlinked path, not the link target, for both
            // imported modules and the entry script.
            put("NODE_PRESERVE_SYMLINKS", "1")
            put("NODE_PRESERVE_SYMLINKS_MAIN", "1")
            if (devMode) put("NODE_ENV", "development")
        }
        /**
         * Wall-clock time covers process start-up and the whole build, up to exit or timeout.
         */
        val t0 = System.currentTimeMillis()
        val r = ProcessRunner.execute(
            binary = tc.entryBinary,
            args = argv,
            cwd = project.rootDir,
            linkerLibDir = tc.linkerLibDir,
            extraEnv = env,
            timeoutMs = timeoutMs,
        )
        val tookMs = System.currentTimeMillis() - t0
        /**
         * Measured after the run; a build that left no dist reports 0 bytes and 0 files.
         */
        val (bytes, files) = measureDist(distDir)
        // Unresolved imports are only reported as warnings while the build
        // exits 0; detect them from the build output and report the build as
        // failed. Only checked when the build otherwise succeeded.
        val unresolved = "\"([^\"]+)\" is imported by \"([^\"]+)\"[^\\n]*treating it as an external dependency"
            .toRegex()
            .findAll(r.stdout + "\n" + r.stderr)
            .toList()
        /**
         * Non-zero exits keep their own code; the note is only added when the build claimed
         * success.
         */
        val unresolvedNote = if (r.exitCode == 0 && unresolved.isNotEmpty())
            "\nerror during build (unresolved imports are fatal — nothing external can load in the app):\n" +
                unresolved.joinToString("\n") { "  \"${it.groupValues[1]}\" imported by \"${it.groupValues[2]}\" could not be resolved" }
        else ""
        return SandboxResult.Success(
            BuildReport(
                exitCode = if (unresolvedNote.isNotEmpty()) 1 else r.exitCode,
                durationMs = tookMs,
                distBytes = bytes,
                distFileCount = files,
                stdout = r.stdout.truncate(),
                stderr = (r.stderr + unresolvedNote).truncate(),
            ),
        )
    }

    /**
     * Strings up to 3600 chars pass unchanged; a 5000-char log keeps the first 2400 and last 1200
     * chars, with a note that 1400 were cut.
     */
    fun String.truncate(headChars: Int = 2400, tailChars: Int = 1200): String {
        if (length <= headChars + tailChars) return this
        return take(headChars) +
            "\n…[${length - headChars - tailChars} chars truncated]…\n" +
            substring(length - tailChars)
    }

    /**
     * Counts regular files only; directories add nothing to either total.
     */
    fun measureDist(dir: File): Pair<Long, Int> {
        if (!dir.exists()) return 0L to 0
        var bytes = 0L
        var files = 0
        dir.walkTopDown().forEach {
            if (it.isFile) { bytes += it.length(); files += 1 }
        }
        return bytes to files
    }
}
