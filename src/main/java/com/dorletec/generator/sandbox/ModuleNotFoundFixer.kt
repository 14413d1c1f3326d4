package com.dorletec.generator.sandbox

import com.dorletec.generator.sandbox.RepairStrategy.RepairAction
import java.io.File

/**
 * Finds the first TS2307 ("Cannot find module 'X'") in the typecheck
 * diagnostics, looks at the project source files, and rewrites the
 * unresolved specifier to point at an existing project source file whose
 * basename is within Levenshtein distance <= 2 of the unresolved
 * specifier's basename (and longer than 2 characters).
 *
 * If no candidate's distance is small enough, returns `NoEdit`.
 */
class ModuleNotFoundFixer : RepairStrategy {

    companion object {
        // Matches: `error TS2307: Cannot find module 'foo/bar' or its ...`
        // Captures the offending specifier inside the quotes.
        private val CANNOT_FIND_MODULE_REGEX =
            Regex("Cannot find module ['\"]([^'\"]+)['\"]")
    }

    override suspend fun proposeEdits(
        tools: ProjectTools,
        report: TypecheckRunner.TypecheckReport,
    ): RepairAction {
        // Only the first TS2307 error is handled per call; any others are left for a later pass.
        val diag = report.diagnostics.firstOrNull {
            it.severity == TscDiagnostic.ErrorSeverity.ERROR && it.code == "TS2307"
        } ?: return RepairAction.NoEdit
        val match = CANNOT_FIND_MODULE_REGEX.find(diag.message) ?: return RepairAction.NoEdit
        val unresolved = match.groupValues[1]
        // The edit rewrites the file that reported the error, so its whole current text is read.
        val fileRes = tools.readFile(diag.file, Int.MAX_VALUE)
        if (fileRes is SandboxResult.Failure) return RepairAction.NoEdit
        val contents = (fileRes as SandboxResult.Success).value

        // List candidate source files and compare by basename without extension.
        val candidates = tools.listSourceFiles("src")
            .filter { it.endsWith(".ts") || it.endsWith(".tsx") }
        // Only the last path segment is compared, e.g. "../lib/utlis" gives "utlis", which is
        // distance 2 from "utils".
        val needle = unresolved.substringAfterLast('/')
        val best = candidates
            .map { it to it.substringAfterLast('/').substringBeforeLast('.') }
            .minByOrNull { (_, base) -> levenshtein(base, needle) }
            ?: return RepairAction.NoEdit
        val (bestPath, bestBase) = best
        // Rechecked because minByOrNull picks the closest candidate even when none is close.
        if (levenshtein(bestBase, needle) > 2) return RepairAction.NoEdit
        // Bases of two characters or fewer could be reached from almost any short name within two
        // edits, so they never qualify.
        if (bestBase.length <= 2) return RepairAction.NoEdit

        // Point the import at the matched file: path relative to the importing file's folder, without extension.
        val replacement = relativeSpecifier(diag.file, bestPath)
        val patched = contents
            .replace("'$unresolved'", "'$replacement'")
            .replace("\"$unresolved\"", "\"$replacement\"")
        return RepairAction.Edit(diag.file, patched)
    }

    private fun relativeSpecifier(fromFile: String, target: String): String {
        val fromDir = File(fromFile).parentFile ?: File("")
        val noExt = File(target).relativeTo(fromDir).invariantSeparatorsPath.substringBeforeLast('.')
        return if (noExt.startsWith("../")) noExt else "./$noExt"
    }

    /**
     * Two-row Levenshtein edit distance.
     */
    fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        // Row 0 is the cost of building each prefix of b from an empty string.
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in a.indices) {
            curr[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                curr[j + 1] = minOf(
                    curr[j] + 1,
                    prev[j + 1] + 1,
                    prev[j] + cost,
                )
            }
            // Swapping reuses the two arrays; after the last swap prev holds the final row.
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[b.length]
    }
}
