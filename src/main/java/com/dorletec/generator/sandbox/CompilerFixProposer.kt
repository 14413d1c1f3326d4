/*
 * Proposes a single-file fix for a compiler error. It takes the first error-severity diagnostic
 * from a typecheck report, reads the file that diagnostic points to, and asks the model to return
 * the whole rewritten file as JSON. proposeEdits drives the flow: buildPrompt formats the
 * diagnostic and source, then parseFileEdit uses firstJsonObject to turn the reply into an Edit.
 * No error, an unreadable or oversized file, a model exception, or an unparsable or empty reply
 * each end in NoEdit; only cancellation is rethrown.
 */
package com.dorletec.generator.sandbox

import com.dorletec.generator.sandbox.RepairStrategy.RepairAction

import com.dorletec.generator.sandbox.TypecheckRunner.TypecheckReport
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * The repair-phase model has one job: pick the top compiler error, rewrite
 * the file that holds it, return the new file. No search/replace DSL, no
 * multi-file plans, no exploratory reads beyond the target file.
 */
class CompilerFixProposer(
    private val provider: ModelProvider,
    /** Maximum number of characters read from the target file. */
    private val maxSourceChars: Int = 24_000,
) : RepairStrategy {

    override suspend fun proposeEdits(tools: ProjectTools, diag: TypecheckReport): RepairAction {
        // Report order decides which error counts as top, and warnings are skipped.
        val top = diag.diagnostics.firstOrNull {
            it.severity == TscDiagnostic.ErrorSeverity.ERROR
        } ?: return RepairAction.NoEdit

        // A file longer than maxSourceChars is not edited, since the model would see only part of it.
        val source = when (val r = tools.readFile(top.file, maxBytes = maxSourceChars + 1)) {
            is SandboxResult.Success -> r.value
            is SandboxResult.Failure -> return RepairAction.NoEdit
        }
        // Reading one character past the limit exposes oversized files: with the default, a
        // 24_001-character result returns NoEdit while exactly 24_000 proceeds.
        if (source.length > maxSourceChars) return RepairAction.NoEdit

        val messages = listOf(
            ModelProvider.TurnMessage(
                role = "system",
                content = "You are a senior TypeScript engineer fixing compiler errors in a Vite + React + TS project. " +
                    "You return a single JSON object with the full new file contents. " +
                    "You do not use fallbacks, do not suppress errors, and do not comment out code to make the compiler quiet.",
            ),
            ModelProvider.TurnMessage(
                role = "user",
                content = buildPrompt(top, diag.diagnostics.size, source),
            ),
        )

        // A model failure other than cancellation yields NoEdit instead of propagating.
        val response = try {
            provider.generate(messages, tools = emptyList())
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working, which the generic catch below would
            // otherwise swallow.
            throw e
        } catch (e: Exception) {
            return RepairAction.NoEdit
        }

        // The top error's file is passed as the fallback path for replies that omit or blank the
        // path.
        return parseFileEdit(response.text, top.file) ?: RepairAction.NoEdit
    }

    internal fun buildPrompt(top: TscDiagnostic, totalErrors: Int, source: String): String = """
        There are $totalErrors TypeScript error(s) in this project. Fix the highest-priority one.

        Top error:
          file: ${top.file}
          at:   line ${top.line} column ${top.column}
          code: ${top.code}
          msg:  ${top.message}

        Current contents of ${top.file}:
        --- BEGIN ---
        $source
        --- END ---

        Respond ONLY with a single JSON object on one line, no prose, no markdown fences:
          {"path":"<relative/path/to/file>","contents":"<full new file contents>"}

        Rules: (1) return the complete new file, not a diff. (2) prefer editing the file the
        error is in. (3) do not disable checks or comment out failing code — actually fix it.
    """.trimIndent()

    /**
     * Scans from the first opening brace and tracks nesting only outside string literals, so
     * braces inside values do not end the object early. For example, in `ok {"a":"}"} x` it
     * returns `{"a":"}"}`. It returns null if the braces never balance.
     */
    private fun firstJsonObject(text: String): String? {
        val start = text.indexOf('{').takeIf { it >= 0 } ?: return null
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            when {
                // A backslash causes the next character to be skipped, so an escaped quote does
                // not toggle inString.
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' -> depth += 1
                c == '}' -> {
                    depth -= 1
                    if (depth == 0) return text.substring(start, i + 1)
                }
            }
        }
        return null
    }

    private fun parseFileEdit(text: String, defaultPath: String): RepairAction.Edit? {
        val obj = firstJsonObject(text) ?: return null
        return try {
            val json = JSONObject(obj)
            val path = json.optString("path", defaultPath).ifBlank { defaultPath }
            val contents = json.optString("contents", "")
            // Blank contents count as no usable answer, so a file is never replaced with
            // whitespace.
            if (contents.isBlank()) null else RepairAction.Edit(path, contents)
        } catch (e: Exception) {
            // Malformed JSON inside the braces yields null, which the caller turns into NoEdit.
            null
        }
    }
}
