/*
 * Runs a binary as a child process on the IO dispatcher and gathers its output. execute builds the
 * command and environment, starts the process and drains both pipes on StreamCollector threads. It
 * then waits up to the timeout and joins both threads before building a ProcessResult.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProcessRunner {

    suspend fun execute(
        binary: File,
        args: List<String>,
        cwd: File,
        linkerLibDir: File,
        extraEnv: Map<String, String>,
        timeoutMs: Long,
    ): ProcessResult = withContext(Dispatchers.IO) {
        cwd.mkdirs()

        val command = buildList {
            add(binary.absolutePath)
            addAll(args)
        }

        val builder = ProcessBuilder(command).apply {
            directory(cwd)
            redirectErrorStream(false)
        }

        // The environment is set up before start, because changes made after start would not reach
        // the child.
        val env = builder.environment()
        NodeSandboxEnv.applyEnvironment(
            env = env,
            cwd = cwd,
            linkerLibDir = linkerLibDir,
            extraEnv = extraEnv
        )

        val startTime = System.currentTimeMillis()

        command.joinToString(" ")
        cwd.absolutePath

        val process = builder.start()

        // Both pipes are drained at once, so the child does not stall on a full pipe while waitFor
        // blocks.
        val stdoutCollector = StreamCollector(process.inputStream)
        val stderrCollector = StreamCollector(process.errorStream)
        stdoutCollector.start()
        stderrCollector.start()

        // On timeout the child is killed, the exit code becomes -1 and timedOut is set.
        val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        val timedOut = !completed
        if (!completed) {
            process.destroyForcibly()
        }

        // Joining waits for each reader to reach end of stream, so the output is complete before
        // it is read.
        stdoutCollector.join()
        stderrCollector.join()

        val exitCode = if (completed) process.exitValue() else -1
        val durationMs = System.currentTimeMillis() - startTime

        ProcessResult(
            exitCode = exitCode,
            stdout = stdoutCollector.output,
            stderr = stderrCollector.output,
            durationMs = durationMs,
            timedOut = timedOut,
        )
    }

    class StreamCollector(
        val stream: InputStream
    ) : Thread() {
        val buffer = ByteArrayOutputStream()
        /**
         * Caps stored output at 2 MiB. Later bytes are still read but dropped, which keeps the
         * pipe drained.
         */
        private val maxBytes = 2_097_152

        val output: String
            get() = synchronized(buffer) {
                buffer.toString(Charsets.UTF_8.name())
            }

        override fun run() {
            val chunk = ByteArray(8192)
            try {
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    synchronized(buffer) {
                        // For example, with 2,095,000 bytes stored and 8,192 bytes read, only
                        // 2,152 more fit and the rest is discarded.
                        if (buffer.size() < maxBytes) {
                            val available = maxBytes - buffer.size()
                            buffer.write(chunk, 0, read.coerceAtMost(available))
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }
}
