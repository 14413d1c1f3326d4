package com.dorletec.generator.sandbox

/** One compiler finding, as [DiagnosticParser] reads it from `tsc --pretty false` output. */
data class TscDiagnostic(
    val severity: ErrorSeverity,
    val source: DiagnosticSource,
    val file: String,
    val line: Int,
    val column: Int,
    val code: String,
    val message: String,
) {
    /** The message text (the name the dev harness reads). */
    val text: String get() = message

    enum class ErrorSeverity { ERROR, WARNING, INFO }

    enum class DiagnosticSource { TSC }
}
