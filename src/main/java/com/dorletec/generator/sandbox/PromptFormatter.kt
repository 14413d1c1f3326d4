package com.dorletec.generator.sandbox

/**
 * Pure helpers for describing `tsc` diagnostics and the project's sources
 * to the model.
 *
 * No I/O. No state. Pure string work.
 */
object PromptFormatter {

    /**
     * Formats a TS diagnostic into a 1-line bullet for the model.
     * Output: `src/App.tsx:14:7 TS2305 Module "lucide-react" has no exported member 'Edit'.`
     */
    private fun describe(d: TscDiagnostic): String =
        "${d.file}:${d.line}:${d.column} ${d.code} ${d.message.take(200)}"

    /**
     * Diffs a set of TS diagnostics POST-edit against the PRE-edit set
     * and returns a human-readable summary for the corrective prompt.
     *
     * Strategy:
     *  - new errors     — diagnostics present now that were absent before
     *  - resolved       — diagnostics that were present before but not now
     *  - unchanged      — diagnostics that showed up in both
     *
     * Caps total output at [maxChars].
     */
    fun describeErrorChanges(
        previous: List<TscDiagnostic>?,
        current: List<TscDiagnostic>,
        maxChars: Int = 3000,
    ): String {
        // Only ERROR-severity diagnostics count. Warnings and info are never shown or diffed.
        val currentErrors = current.filter {
            it.severity == TscDiagnostic.ErrorSeverity.ERROR
        }
        // This returns before the diff, so when every earlier error is fixed the resolved count is
        // not reported.
        if (currentErrors.isEmpty()) return "No compiler errors."
        // Null means there was no earlier run. An empty list means an earlier run had no errors,
        // so every current error is reported as NEW.
        if (previous == null) {
            // First turn — just enumerate what's broken.
            val shown = currentErrors.joinToString("\n") { "  ${describe(it)}" }
            // take() may cut the last bullet mid-line.
            val msg = "Compiler errors (${currentErrors.size}):\n$shown"
            return msg.take(maxChars)
        }
        val previousErrors = previous.filter {
            it.severity == TscDiagnostic.ErrorSeverity.ERROR
        }
        // Keys ignore line and column. An error that only moved lines counts as unchanged, and
        // identical messages on different lines of one file collapse to a single entry.
        val previousKeys = previousErrors.map { it.fileLineCodeKey() }.toSet()
        val currentKeys = currentErrors.map { it.fileLineCodeKey() }.toSet()
        val newErrors = currentErrors.filterNot { it.fileLineCodeKey() in previousKeys }
            .distinctBy { it.fileLineCodeKey() }
        val stillFailing = currentErrors.filter { it.fileLineCodeKey() in previousKeys }
            .distinctBy { it.fileLineCodeKey() }
        // Counts distinct keys, not individual diagnostics.
        val resolvedCount = previousKeys.count { it !in currentKeys }

        return buildString {
            if (resolvedCount > 0) {
                append("$resolvedCount earlier error(s) RESOLVED by your edits.\n")
            }
            if (newErrors.isNotEmpty()) {
                append("NEW errors (${newErrors.size}) — introduced or uncovered by the last edits:\n")
                newErrors.forEach { append("  ${describe(it)}\n") }
            }
            if (stillFailing.isNotEmpty()) {
                append("STILL FAILING (${stillFailing.size}) — unchanged from before:\n")
                stillFailing.forEach { append("  ${describe(it)}\n") }
            }
        }.take(maxChars)
    }

    // Identity of a diagnostic across runs: file, code and the start of the message.
    private fun TscDiagnostic.fileLineCodeKey(): String =
        "${file}|${code}|${message.take(160)}"

    /**
     * endsWith also accepts ".d.ts" files.
     */
    private val SOURCE_EXTENSIONS = listOf(".ts", ".tsx", ".js", ".jsx")

    // Cap on the length of a normalized declaration head.
    private const val MAX_DECLARATION_HEAD_CHARS = 160

    /**
     * Builds a compact "source map" of the project: for each source file, the
     * file's path plus its top-level exported declarations.
     *
     * Rules:
     *  - includes only `.ts`/`.tsx`/`.js`/`.jsx` files, sorted by path;
     *  - extracts `export` declarations via the conservative pure extractor
     *    below, at most 12 distinct ones per file;
     *  - an unreadable file (null from [readFile]) still gets its path listed,
     *    just without symbols;
     *  - stops adding files once the output reaches [maxChars], with a one-line
     *    "… truncated" marker so the model knows the list is partial.
     *
     * @param paths       project-relative source paths (this function does the
     *                    filtering).
     * @param maxChars    cap on the returned summary length.
     * @param readFile    reads a project-relative path to its text, or null if
     *                    it can't be read.
     */
    fun buildSourceMap(
        paths: List<String>,
        maxChars: Int = 4_000,
        readFile: (String) -> String?,
    ): String {
        val builder = StringBuilder("Project source map (every file, with its real exported symbols):\n")
        val kept = paths
            .filter { p -> SOURCE_EXTENSIONS.any { p.endsWith(it) } }
            .sorted()
        for (p in kept) {
            // The cap is checked before a file is appended, so the last entry added can push the
            // text past maxChars.
            if (builder.length >= maxChars) {
                builder.append("… (map truncated at $maxChars chars)\n")
                break
            }
            builder.append(p)
            val content = readFile(p)
            if (content == null) {
                builder.append('\n')
                continue
            }
            // Lines are trimmed before matching, so indentation does not affect which lines count.
            val symbols = content.lineSequence()
                .map { it.trim() }
                .filter { line ->
                    // Only top-level export declarations.
                    line.startsWith("export ") || line.startsWith("export{")
                }
                .map { declarationHead(it) }
                .filter { it.isNotBlank() }
                .distinct()
                .take(12)
                .toList()
            if (symbols.isEmpty()) {
                builder.append('\n')
            } else {
                builder.append('\n')
                builder.append(symbols.joinToString("\n") { "  $it" })
                builder.append('\n')
            }
        }
        // The extra 100 chars leave room for the truncation marker and the last file's overrun. It
        // is still a hard cut and can fall mid-line.
        return builder.toString().take(maxChars + 100)
    }

    /**
     * Normalizes an `export ...` line to a short, declaration-only head, dropping
     * the body and initializer. Keeps enough to identify the symbol:
     *  - `export function foo(a, b): T`  → `export function foo(a, b): T`
     *  - `export const Foo = () => …`    → `export const Foo`
     *  - `export interface Bar`          → `export interface Bar`
     *  - `export { A, B }`               → `export { A, B }`
     * Heuristic but conservative: keeps what comes before the body's `{` and
     * before the initializer's `=`, trimmed, without a trailing `;` or `,`.
     */
    private fun declarationHead(line: String): String {
        // Cut at the first '{' that opens a body, but not for an export-list
        // `export {` (its '{' begins the list itself).
        var head = line
        // Example: "export function foo(a) {" becomes "export function foo(a) ". An export list
        // keeps its braces.
        val braceIdx = line.indexOf('{')
        if (braceIdx > 0 && !line.startsWith("export {") && !line.startsWith("export{")) {
            head = line.substring(0, braceIdx)
        }
        // Cut the initializer (after a top-level '='), but only for declarations
        // (an export-list `export { A, B }` has no initializer).
        val equalsIdx = head.indexOf('=')
        // True only when the first '=' is immediately followed by '>'. Example: "export const Foo
        // = () => {" is first cut at '{', and its first '=' is not an arrow, so it becomes "export
        // const Foo".
        if (equalsIdx > 0 && equalsIdx + 1 < head.length && head.substring(0, minOf(head.length, equalsIdx + 2)).contains("=>")) {
            // The first '=' belongs to an arrow — keep the whole head.
        } else if (equalsIdx > 0 && !head.trimStart().startsWith("export {")) {
            head = head.substring(0, equalsIdx)
        }
        // Trailing ';' and ',' are dropped after trimming. The result is capped at
        // MAX_DECLARATION_HEAD_CHARS.
        return head.trim().trimEnd(';', ',').take(MAX_DECLARATION_HEAD_CHARS)
    }
}
