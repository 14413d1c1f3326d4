package app.core

/** Outcome of one [ProcessRunner.execute] run: exit code (-1 on timeout), both streams and the wall time. */
data class ProcessResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val durationMs: Long,
    val timedOut: Boolean,
) {
    /** Both streams as one log, stdout first. */
    val output: String get() = if (stderr.isEmpty()) stdout else if (stdout.isEmpty()) stderr else "$stdout\n$stderr"
}
