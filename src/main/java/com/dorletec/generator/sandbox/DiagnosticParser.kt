package com.dorletec.generator.sandbox

/**
 * Pure parser: converts `tsc` text output into [TscDiagnostic]s.
 *
 * Recognized line shape (with `--pretty false`):
 * ```
 * path/to/File.tsx(LINE,COL): error TSxxxx: message
 * ```
 *
 * Lines that don't match this shape (such as indented continuation lines)
 * are ignored.
 */
object DiagnosticParser {

    /**
     * The lazy path group stops at the first "(LINE,COL):" that lets the rest match, so paths
     * containing other parentheses still parse. Severity is limited to error, warning and info.
     */
    private val DIAGNOSTIC_PATTERN = Regex(
        // file(line,col): severity TSxxxx: message
        // The file may be a path like "src/foo.tsx" or an absolute one.
        "^(.+?)\\((\\d+),(\\d+)\\):\\s+(error|warning|info)\\s+(TS\\d+):\\s+(.*)$"
    )

    fun parse(stdout: String, stderr: String): List<TscDiagnostic> {
        // The newline keeps a final stdout line without a line break from merging with the first
        // stderr line.
        val combined = "$stdout\n$stderr"
        val diagnostics = mutableListOf<TscDiagnostic>()
        for (rawLine in combined.lineSequence()) {
            // Strips a trailing \r from CRLF output; otherwise '.' and '$' would not match and the
            // line would be dropped.
            val line = rawLine.trimEnd()
            if (line.isBlank()) continue
            val match = DIAGNOSTIC_PATTERN.matchEntire(line) ?: continue
            val (file, lineStr, colStr, severity, code, message) = match.destructured
            diagnostics += TscDiagnostic(
                severity = when (severity) {
                    "error" -> TscDiagnostic.ErrorSeverity.ERROR
                    "warning" -> TscDiagnostic.ErrorSeverity.WARNING
                    else -> TscDiagnostic.ErrorSeverity.INFO
                },
                source = TscDiagnostic.DiagnosticSource.TSC,
                file = file,
                line = lineStr.toInt(),
                column = colStr.toInt(),
                code = code,
                message = message,
            )
        }
        return diagnostics
    }
}
