/*
 * Applies a fixed sequence of text repairs to a map of source files, each repair gated on phrases
 * or file names found in the error text. fix copies the input into an insertion-ordered working
 * map and runs thirteen repair steps in a set order. Each step reads the error text, rewrites
 * entries of that shared map in place and appends one note for each file it changes. Later steps
 * therefore see the output of earlier ones, so a file can be rewritten several times in one call.
 * The caller's map is never modified.
 */
package app.core

/**
 * ErrorFixer — turns a build / runtime / preview error into concrete file edits.
 *
 * It applies a set of deterministic repairs driven by parsing the error text.
 *
 * Returns a [Patch] with the rewritten files (key → new content) plus a human
 * summary. Returns null when nothing could be fixed.
 */
object ErrorFixer {

    /**
     * files is the whole working map, holding both changed and unchanged entries; notes has one
     * entry per applied change, in the order the steps ran.
     */
    data class Patch(val files: Map<String, String>, val notes: List<String>)

    /** An error naming a source file that has an empty `catch` block or a `.catch(() => {})`. */
    private val EMPTY_CATCH_PATTERN_UNUSED_PLACEHOLDER =
        Regex("""([\w./-]+\.(?:tsx?|jsx?|mjs)): (?:empty catch block|\.catch\(\(\) => \{\}\))""")

    private val emptyCatchBlock = Regex("")
    private val promiseCatchPattern = Regex("")

    private val hashRouteErrorPattern =
        Regex("")
    private val hashLinkPattern =
        Regex("")

    /**
     * Group 1 is the file name between backticks, with no backtick or newline inside it;
     * removeMarkdownFences reads it.
     */
    private val leftoverFenceErrorPattern =
        Regex("""`([^`\n]+)` contains a leftover ``` markdown code fence""")
    private val markdownFenceLinePattern =
        Regex("")

    private val conflictMarkerLinePattern =
        Regex("")

    /** `esm.sh` module URLs and the bare package names they are rewritten to. */
    private val esmShUrls = mapOf(
        "https://esm.sh/@supabase/supabase-js" to "@supabase/supabase-js",
    )

    /**
     * Group 1 is the specifier text after `@/` within quotes on the same line as the message, e.g.
     * "Cannot find module '@/components/Button'" gives "components/Button".
     */
    private val missingAliasModulePattern =
        Regex("""(?:Cannot find module|Module not found)[^\n]*['"]@/([^'"\n]+)['"]""")

    /**
     * Group 1 is a tag name starting with a letter, after an optional quote, e.g. "Expected
     * corresponding JSX closing tag for 'Card'" gives "Card".
     */
    private val unclosedJsxTagPattern =
        Regex("""(?:Expected corresponding JSX closing tag for|JSX element [^\n]*has no corresponding closing tag)\s*['"]?([A-Za-z][A-Za-z0-9]*)""")

    /**
     * Case-insensitive; after the message it lazily scans the rest of the line for the first token
     * ending in a script extension, e.g. "Multiple default exports in 'src/main.js'" gives
     * "src/main.js".
     */
    private val duplicateExportPattern =
        Regex("""(?:Duplicate export|Multiple default exports|A module cannot have multiple default exports)[^\n]*?(?:in\s+|file\s+)?['"]?([^'"\n\s]+\.(?:ts|tsx|js|jsx))""", RegexOption.IGNORE_CASE)

    /**
     * Used only as the gate for stripDanglingImportTail.
     */
    private val syntaxErrorPattern =
        Regex("""(?:Unexpected end of file|Expected ["}\)]|Unterminated string|Unterminated regular expression)""", RegexOption.IGNORE_CASE)

    private val importAliasErrorPattern =
        Regex("", RegexOption.IGNORE_CASE)

    /**
     * Every value is "getClient". fixAliasImports looks up the replacement by key;
     * undoAliasCallDamage uses only the set of values.
     */
    private val aliasToGetClientMap = mapOf(
        "createClient" to "getClient",
        "supabase" to "getClient",
        "supabaseClient" to "getClient",
        "getSupabaseClient" to "getClient",
        "getSupabase" to "getClient",
        "firebase" to "getClient",
        "firebaseApp" to "getClient",
        "auth" to "getClient",
        "storage" to "getClient",
    )

    private val aliasCallPattern =
        Regex("")

    private val trailingCommaJsxPattern =
        Regex("")

    /**
     * Steps only ever write to work, and each write is paired with a note.
     */
    fun fix(errors: String, files: Map<String, String>): Patch? {
        // The copy keeps the input's iteration order, which decides which path wins in the steps
        // that take the first key with a matching suffix.
        val work = LinkedHashMap(files)
        val notes = mutableListOf<String>()

        fixEsmShImports(errors, work, notes)

        fixImportCasing(errors, work, notes)

        fixJsxClosingTagCasing(errors, work, notes)

        removeDuplicateExportDefault(errors, work, notes)

        stripDanglingImportTail(errors, work, notes)

        // Runs after stripDanglingImportTail, so braces are counted on content that has already
        // lost any dangling import line.
        closeUnbalancedBraces(errors, work, notes)

        removeTrailingJsxCommas(errors, work, notes)

        fixAliasImports(errors, work, notes)

        undoAliasCallDamage(errors, work, notes)

        removeMarkdownFences(errors, work, notes)

        resolveConflictMarkers(errors, work, notes)

        fixEmptyCatchBlocks(errors, work, notes)

        convertHashLinks(errors, work, notes)

        // Because every write adds a note, an empty note list means no file was rewritten.
        return if (notes.isEmpty()) {
            null
        } else {
            Patch(work, notes)
        }
    }

    // ── Undo call-site `as`-alias damage ─────────────────────────────────
    // Where a matched call site's callee is one of the replacement names
    // (the values of `aliasToGetClientMap`), only its second group and `(` are kept.
    private fun undoAliasCallDamage(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Accepts the parser message in either quote style, ignoring case; no other error text
        // triggers this step.
        val looksLikeDamage = errors.contains("Expected \";\" but found \"(\"", ignoreCase = true) ||
            errors.contains("Expected ';' but found '('", ignoreCase = true)
        if (!looksLikeDamage) return

        // Iterates a snapshot so writing to work inside the loop does not disturb the iteration.
        for ((path, content) in work.toMap()) {
            if (!path.matches(Regex(""))) continue
            if (!aliasCallPattern.containsMatchIn(content)) continue
            // Since all map values are identical, this set has a single element.
            val knownAliases = aliasToGetClientMap.values.toSet() // "getClient"
            val matched = knownAliases.toList()

            var fixed = content
            var changed = false
            // Group 1 of each match is the callee. When it is in the set, the match is replaced by
            // group 2 plus "("; otherwise it is returned unchanged.
            fixed = aliasCallPattern.replace(fixed) { mr ->
                val name = mr.groupValues[1]
                if (name in matched) {
                    changed = true
                    "${mr.groupValues[2]}("
                } else mr.value
            }
            // The file is written back only when at least one match was replaced.
            if (changed) {
                work[path] = fixed
                notes += "Undid call-site `as`-alias damage in $path"
            }
        }
    }

    // ── `esm.sh` URL imports → bare package imports ──
    private fun fixEsmShImports(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        val looksLikeModuleLoad = errors.contains("", ignoreCase = true) ||
            errors.contains("http-resolve", ignoreCase = true) ||
            errors.contains("Failed to fetch https://", ignoreCase = true) ||
            errors.contains("@supabase/supabase-js", ignoreCase = true)
        if (!looksLikeModuleLoad) return

        for ((path, content) in work.toMap()) {
            val isSource = path.endsWith("") || path.endsWith("") ||
                path.endsWith("") || path.endsWith("")
            if (!isSource) continue
            // Files under `supabase_functions/` are left as-is.
            if (path.contains("supabase_functions/")) continue
            // Each URL in esmShUrls is applied in turn to the progressively rewritten text.
            var content2 = content
            var changed = false
            for ((url, bare) in esmShUrls) {
                // Escaping makes the dots and slashes of the URL literal in the pattern.
                val escapedUrl = Regex.escape(url)
                // `from 'https://esm.sh/x'` and `import('https://esm.sh/x')`
                val pattern = Regex("""((?:from\s+|import\(\s*)["'])$escapedUrl(["'])""")
                if (pattern.containsMatchIn(content2)) {
                    content2 = pattern.replace(content2) { mr -> "${mr.groupValues[1]}$bare${mr.groupValues[2]}" }
                    changed = true
                }
            }
            if (changed) {
                work[path] = content2
                notes += "Rewrote esm.sh URL import → bundled bare import in $path"
            }
        }
    }

    // ── Remove duplicate `export default` ────────────────────────
    private fun removeDuplicateExportDefault(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Collected into a set, so a file named by several messages is handled once.
        val names = duplicateExportPattern.findAll(errors)
            .map { it.trimmedGroup() }
            .toSet()
        if (names.isEmpty()) return

        for (name in names) {
            // With an insertion-ordered map, the earliest path ending with the reported name is
            // chosen.
            val path = work.keys.firstOrNull { it.endsWith(name) } ?: continue
            val src = work[path] ?: continue
            val first = src.indexOf("export default")
            if (first < 0) continue
            // 14 is the length of "export default", so the search resumes just past the first
            // occurrence.
            val second = src.indexOf("export default", first + 14)
            if (second < 0) continue
            // Example: "export default App;\nexport default App;" has the second occurrence at 20;
            // the text from 35 onward is "App;", giving "export default App;\nApp;". Only the
            // second occurrence is cut; a third is left in place.
            val truncated = src.substring(0, second)
            // Drops the second `export default` and the character after it.
            val after = src.substring(minOf(second + 15, src.length))
            val cleaned = truncated + after
            work[path] = cleaned
            notes += "Removed duplicate `export default` in $path"
        }
    }

    // ── Strip dangling import tails from truncated files ────────
    private fun stripDanglingImportTail(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // The step runs only when the errors match syntaxErrorPattern.
        if (!syntaxErrorPattern.containsMatchIn(errors)) return

        for ((path, content) in work.toMap()) {
            if (!path.matches(Regex(""))) continue
            val lines = content.split(*charArrayOf()).toMutableList()
            // Trailing blank lines are dropped first so the check looks at the last non-blank
            // line.
            while (lines.isNotEmpty() && lines.last().isBlank()) {
                lines.removeAt(lines.size - 1)
            }
            if (lines.isEmpty()) continue
            val last = lines.last().trim()
            // An import line counts as dangling only when it ends without ;, a quote, } or ). For
            // example "import { useState," is removed, while "import React from 'react'" is kept.
            // Only that one line is removed, so earlier lines of a multi-line import stay.
            val isDanglingImport = (
                last.startsWith("import ") ||
                last.startsWith("import{") ||
                last == "import" ||
                last.startsWith("import {")
            ) && !last.endsWith(";") &&
                !last.endsWith("'") && !last.endsWith("\"") &&
                !last.endsWith("}") && !last.endsWith(")")

            if (isDanglingImport) {
                lines.removeAt(lines.size - 1)
                work[path] = lines.joinToString("\n")
                notes += "Stripped dangling import tail in $path"
            }
        }
    }

    // ── JSX closing-tag casing ───────────────────────────────────
    // Rewrites a lowercased closing tag (e.g. `</img>`) to the casing the error names.
    private fun fixJsxClosingTagCasing(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Each distinct tag named in the errors is tried against every file.
        val tags = unclosedJsxTagPattern.findAll(errors).map { it.jsxTagName() }.toSet()
        if (tags.isEmpty()) return
        for ((path, content) in work.toMap()) {
            if (!path.endsWith("") && !path.endsWith("")) continue
            var changed = false
            var updated = content
            for (tag in tags) {
                // The lowercased closing tag is escaped so it is matched literally.
                val wrong = "</${Regex.escape(tag.lowercase())}>"
                val re = Regex(wrong)
                // An all-lowercase tag already has the right closing tag, so nothing changes.
                if (tag != tag.lowercase() && updated.contains("<$tag") && re.containsMatchIn(updated)) {
                    // The replacement is built from the reported tag and does not depend on the
                    // matched text.
                    updated = re.replace(updated) { it.closingTagFor(tag) }
                    changed = true
                }
            }
            if (changed) {
                work[path] = updated
                notes += "Fixed JSX closing-tag casing in $path"
            }
        }
    }

    /**
     * Group 1 of unclosedJsxTagPattern: the reported tag name.
     */
    private fun MatchResult.jsxTagName(): String = groupValues[1]

    /**
     * The result depends only on tag.
     */
    private fun MatchResult.closingTagFor(tag: String): String = "</${tag}>"

    // ── Named import alias errors ────────────────────────────────
    private fun fixAliasImports(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        val matches = importAliasErrorPattern.findAll(errors).toList()
        if (matches.isEmpty()) {
            return
        }

        for (match in matches) {
            // The file name comes from group 1 of the match, with a leading "./" removed, and the
            // imported name comes from group 3.
            val file = match.groupValues[1].removePrefix("./")
            val wrongName = match.groupValues[3]

            // Only names that are keys of aliasToGetClientMap are handled; any other name is
            // skipped.
            val replacement = aliasToGetClientMap[wrongName]
            if (replacement == null) {
                continue
            }

            // An exact path match wins over a suffix match.
            val path = work.keys.firstOrNull { it == file }
                ?: work.keys.firstOrNull { it.endsWith("/$file") || it.endsWith(file) }
            if (path == null) {
                continue
            }

            val src = work[path] ?: continue
            // Matches a single-line `import { … }` whose braces contain wrongName at a word start.
            // Group 1 is the opening, group 2 the clause list and group 3 the closing brace.
            val importRe = Regex("""(import\s*\{)([^}\n]*\b$wrongName[^}\n]*)(\})""")
            var dirty = false
            val updated = importRe.replace(src) { mr ->
                val prefix = mr.groupValues[1]
                // Clauses are split on commas and rejoined with commas; each clause keeps its own
                // surrounding whitespace, so formatting is preserved.
                val clauses = mr.groupValues[2].split(',').joinToString(",") { raw ->
                    val t = raw.trim()
                    val withAs = Regex("").matchEntire(t)
                    val ws = raw.takeWhile { it.isWhitespace() }
                    val trailingWs = raw.takeLastWhile { it.isWhitespace() }
                    when {
                        // Two clause forms are handled: one whose first group equals wrongName,
                        // and one that is exactly wrongName. Every other clause is kept verbatim.
                        withAs != null && withAs.groupValues[1] == wrongName -> {
                            dirty = true
                            "$ws$replacement${withAs.groupValues[2]}$trailingWs"
                        }
                        t == wrongName -> {
                            dirty = true
                            "$ws$replacement$wrongName$trailingWs"
                        }
                        else -> raw
                    }
                }
                "$prefix$clauses${mr.groupValues[3]}"
            }
            // Written back only when a clause was rewritten and the text actually differs.
            if (dirty && updated != src) {
                work[path] = updated
                notes += "Aliased import `$wrongName$replacement$wrongName$path"
            }
        }
    }

    // ── Re-case `@/…` import specifiers to match an existing file ──
    private fun fixImportCasing(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // A set of the `@/` specifiers the errors report as missing.
        val missing = missingAliasModulePattern.findAll(errors)
            .map { it.moduleAlias() }
            .toSet()
        if (missing.isEmpty()) return

        val searchRoots = listOf("src/", "app/", "")
        // Maps a lowercased relative path to its actual casing. When two files produce the same
        // lowercase key, the one seen last wins.
        val byLower = HashMap<String, String>()

        for ((path, _) in work) {
            for (root in searchRoots) {
                if (!path.startsWith(root)) continue
                val rel = path.removePrefix(root)
                    .removeSuffix("").removeSuffix("")
                    .removeSuffix("").removeSuffix("")
                byLower["${rel.lowercase()}"] = rel
            }
        }

        for (alias in missing) {
            val key = alias.lowercase()
            // Aliases with no case-insensitive counterpart among the files are skipped.
            val correct = byLower[key] ?: continue
            // A specifier whose casing already matches a file is not touched.
            if (correct == alias) continue

            // Every file containing the specifier gets every plain-text occurrence of it replaced.
            for ((path, content) in work.toMap()) {
                val needle = "@/$alias"
                if (content.contains(needle)) {
                    work[path] = content.replace(needle, "@/$correct")
                    notes += "Re-cased $needle$correct$path"
                }
            }
        }
    }

    /**
     * Group 1 of missingAliasModulePattern: the path after `@/`.
     */
    private fun MatchResult.moduleAlias(): String = groupValues[1]

    // ── Stray comma directly before a JSX closing tag ───────
    // Triggered by an "Unexpected ','" error — remove the comma.
    private fun removeTrailingJsxCommas(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // The step runs only for a parser complaint about an unexpected comma, in either quote
        // style.
        if (
            !errors.contains("Unexpected \",\"", ignoreCase = true) &&
            !errors.contains("Unexpected ','", ignoreCase = true)
            ) return
        for ((path, src) in work.toMap()) {
            if (!path.endsWith("") && !path.endsWith("")) continue
            if (!trailingCommaJsxPattern.containsMatchIn(src)) continue
            // Each match is replaced by its first group.
            val fixed = trailingCommaJsxPattern.replace(src, "$1")
            if (fixed != src) {
                work[path] = fixed
                notes += "Removed trailing comma before JSX tag close in $path"
            }
        }
    }

    /**
     * Returns group 1 of a duplicateExportPattern match. removeDuplicateExportDefault uses it as
     * the file-name suffix to look up.
     */
    private fun MatchResult.trimmedGroup(): String =
        groupValues[1].trimStart(*charArrayOf())

    // ── Close unbalanced braces from truncated files ───
    private fun closeUnbalancedBraces(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Errors such as "Expected \"}\" but found end of file" or
        // "Unexpected end of file" hint at a truncated file.
        val mightBeTruncated = errors.contains("Expected \"}\"", ignoreCase = true) ||
                errors.contains("Expected '}'", ignoreCase = true) ||
                errors.contains("Unexpected end of file", ignoreCase = true)
        if (!mightBeTruncated) return

        // Find the broken files — the ones mentioned in the error.
        val brokenPaths = findFilesMentionedInErrors(errors, work.keys)
        if (brokenPaths.isEmpty()) return

        for (path in brokenPaths) {
            val src = work[path] ?: continue
            if (!path.matches(Regex(""))) continue
            val imbalance = countBraceBalance(src)
            // Only a surplus of 1 to 3 opening braces is closed. A balanced file, a surplus of
            // closing braces or a larger gap is left alone. For example, an imbalance of 2 appends
            // "\n}}\n" after the trimmed content.
            if (imbalance in 1..3) {
                val fixed = src.trimEnd() + "\n" + "}".repeat(imbalance) + "\n"
                work[path] = fixed
                notes += "Closed $imbalance unbalanced brace(s) at end of $path"
            }
        }
    }

    /** Count `{` minus `}` while ignoring anything inside strings/comments. */
    private fun countBraceBalance(src: String): Int {
        // A positive result means more `{` than `}` outside strings and comments.
        var depth = 0           // depth of `{` minus `}`
        var state = 0           // 0=code, 1=line comment, 2=block comment, 3=single quote, 4=double quote, 5=backtick
        var prev = ' '
        var i = 0
        while (i < src.length) {
            val c = src[i]
            val next = if (i + 1 < src.length) src[i + 1] else ' '
            when (state) {
                0 -> {
                    when {
                        // The i++ here plus the one at the loop's end consumes both characters of
                        // the comment opener.
                        c == '/' && next == '/' -> { state = 1; i++ }
                        c == '/' && next == '*' -> { state = 2; i++ }
                        // A quote opens a string only when the preceding code character allows it.
                        // In `it's`, the apostrophe follows `t`, so it is treated as code and no
                        // string opens.
                        c == '\'' -> if (isRegexContextPrefix(prev)) state = 3
                        c == '"' -> if (isRegexContextPrefix(prev)) state = 4
                        c == '`' -> if (isRegexContextPrefix(prev)) state = 5
                        // Braces are counted only in state 0, so braces inside strings, comments
                        // and whole template literals, including `${…}` parts, are ignored.
                        c == '{' -> depth++
                        c == '}' -> depth--
                    }
                }
                // A line comment ends at the newline, which is then processed as code.
                1 -> if (c == '\n') state = 0
                2 -> if (c == '*' && next == '/') { state = 0; i += 2; continue }
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                3 -> when (c) {
                    '\'' -> state = 0
                    '\\' -> i++
                }
                4 -> when (c) {
                    '"' -> state = 0
                    '\\' -> i++
                }
                5 -> when (c) {
                    '`' -> state = 0
                    '\\' -> i++
                }
            }
            // prev tracks the last non-whitespace character seen in code. A closing quote sets
            // state back to 0 first, so the quote itself becomes prev.
            if (state == 0 && !c.isWhitespace()) prev = c
            i++
        }
        return depth
    }

    /** True when a quote following [prev] opens a string literal. */
    private fun isRegexContextPrefix(prev: Char): Boolean =
        !prev.isLetterOrDigit() && prev != '_' && prev != '$' && prev != ')' && prev != ']'

    /** Extract likely file paths mentioned in build-error output. */
    private fun findFilesMentionedInErrors(
        errors: String,
        knownPaths: Set<String>,
    ): List<String> =
        knownPaths.filter { path ->
            path.isNotBlank() && errors.contains(path, ignoreCase = true)
        }

    // ── Replace hash ("#/…") route links with normal paths ──
    // Only files named by the error are touched.
    private fun convertHashLinks(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Each error match is handled separately; a file named twice is processed twice.
        for (match in hashRouteErrorPattern.findAll(errors)) {
            val file = match.groupValues[1].removePrefix("./")
            // A suffix match must start at a `/`, so "App.tsx" matches "src/App.tsx" but not
            // "src/MyApp.tsx".
            val path = work.keys.firstOrNull { it == file || it.endsWith("/$file") }
                ?: continue
            val raw = work[path] ?: continue
            // Each match is rewritten as group 1, then "/", then group 3, so group 2 is dropped.
            var patched = hashLinkPattern.replace(raw) { mr ->
                "${mr.groupValues[1]}/${mr.groupValues[3]}"
            }
            patched = Regex("").replace(patched) { mr ->
                "${mr.groupValues[1]}/${mr.groupValues[2]}"
            }
            if (patched != raw) {
                work[path] = patched
                // The note names the file as written in the error, not the resolved path.
                notes += "converted \"#/...\" hash link(s) in $file to real path URLs " +
                    "(app routes with BrowserRouter)"
            }
        }
    }

    private fun fixEmptyCatchBlocks(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Group 1 is a script path followed by one of the two messages, e.g. "src/api.ts: empty
        // catch block" gives "src/api.ts".
        for (match in EMPTY_CATCH_PATTERN_UNUSED_PLACEHOLDER.findAll(errors)) {
            val file = match.groupValues[1].removePrefix("./")
            val path = work.keys.firstOrNull { it == file || it.endsWith("/$file") }
                ?: continue
            val raw = work[path] ?: continue

            var patched = emptyCatchBlock.replace(raw) { mr ->
                val bindingGroup = mr.groupValues[1]
                // The part before ":" drops a type annotation, so a binding of "e: unknown" logs
                // `e`; with no binding, "err" is used.
                val bindingName = mr.groupValues[2].substringBefore(":").trim().ifEmpty { "err" }
                // When the catch has no binding, "(err)" is inserted so the logged name is
                // defined.
                val renderedBinding = if (bindingGroup.isBlank()) "(err)" else bindingGroup
                "catch $renderedBinding { console.error(\"operation failed:\", $bindingName); }"
            }

            patched = promiseCatchPattern.replace(patched) { mr ->
                val binding = mr.groupValues[1].ifBlank { "err" }
                ".catch(($binding) => { console.error(\"operation failed:\", $binding); })"
            }

            if (patched != raw) {
                work[path] = patched
                notes += "made empty catch block(s) in $file log their error instead of swallowing it"
            }
        }
    }

    // ── Remove leftover git-merge / search-replace conflict marker lines ─
    private fun resolveConflictMarkers(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Triggered either by a parser complaint about `<<` or `>>` or by raw marker runs in the
        // error text.
        val hasConflict = errors.contains("Unexpected \"<<\"", ignoreCase = true) ||
            errors.contains("Unexpected \">>\"", ignoreCase = true) ||
            errors.contains("<<<<<<<") ||
            errors.contains(">>>>>>>")
        if (!hasConflict) return

        for ((path, content) in work.toMap()) {
            if (!path.matches(Regex(""))) continue
            // Files without a seven-character marker run are skipped before the line pattern is
            // applied.
            if (!content.contains("<<<<<<<") && !content.contains(">>>>>>>")) continue
            // Matching lines are replaced with nothing, and the rest of the file is kept as is.
            val cleaned = conflictMarkerLinePattern.replace(content, "")
            if (cleaned != content) {
                work[path] = cleaned
                notes += "Removed leftover conflict/SEARCH-REPLACE marker line(s) from $path"
            }
        }
    }

    private fun removeMarkdownFences(
        errors: String,
        work: MutableMap<String, String>,
        notes: MutableList<String>,
    ) {
        // Each reported file is resolved by exact path or by a suffix that starts at `/`.
        for (match in leftoverFenceErrorPattern.findAll(errors)) {
            val file = match.groupValues[1].removePrefix("./")
            val path = work.keys.firstOrNull { it == file || it.endsWith("/$file") }
                ?: continue
            val raw = work[path] ?: continue
            // Fence lines matching the pattern are deleted, and the file is written back only if
            // something changed.
            var patched = markdownFenceLinePattern.replace(raw, "")
            if (patched != raw) {
                work[path] = patched
                notes += "Removed leftover markdown fence line(s) from $path"
            }
        }
    }
}
