/*
 * Turns a model's text reply into a map from normalized file path to content, then rewrites those
 * files. parseResponse removes think blocks, cuts the reply into fenced blocks line by line, and
 * finds each block's path from its fence label, a header comment or the text just before the
 * fence. When too little looks like a project, it falls back to a single index.html.
 * normalizeClientModules runs only on framework results and redirects client-library imports to
 * '@/lib/appmintData'; processFiles patches Google sign-in buttons and OAuth redirects, and
 * parseDeletedFiles collects DELETE: paths. The object holds only compiled patterns, so calls
 * share no mutable state.
 */
package app.core

/**
 * Extracts files from AI responses.
 */
object ProjectParser {

    /**
     * isFramework is true only for parseResponse's multi-file result; the index.html fallback and
     * the empty result carry false, and normalizeClientModules returns non-framework projects
     * untouched.
     */
    data class ParsedProject(
        val files: Map<String, String>,
        val isFramework: Boolean
    ) {
        fun isFilesEmpty() = files.isEmpty()
    }

    /**
     * startIdx is the character offset of the opening fence line within the think-stripped
     * response, used to look back at the 150 characters before the block for a path.
     */
    private data class TempBlock(val label: String, val content: String, val startIdx: Int)

    /**
     * Case-insensitive, with an optional src/ prefix and js, ts, jsx, tsx, mjs or mts style
     * extensions; for example "src/lib/AppmintData.ts" matches.
     */
    private val libFilePattern = Regex("""^(?:src/)?lib/appmint(Data|Media|Boundary)\.(?:m?[jt]sx?)$""", RegexOption.IGNORE_CASE)
    private val CONFLICT_BLOCK_PATTERN = Regex("")
    private val CONFLICT_FILE_PATTERN = Regex(
        "",
        RegexOption.IGNORE_CASE
    )

    /**
     * Returns a set, so repeated markers collapse; the marker may follow //, # or <!-- and the
     * path runs up to whitespace or '>', so "<!-- DELETE: ./src/old.tsx -->" yields "src/old.tsx".
     */
    fun parseDeletedFiles(response: String): Set<String> {
        val cleaned = stripThinkBlocks(response)
        val noCodeBlocks = cleaned.replace(Regex(""), "")
        // Case-insensitive: matches "DELETE:", "delete:", "Delete:" etc.
        val pattern = Regex("""(?im)^\s*(?://|#|<!--)?\s*DELETE:\s*([^\s>]+)""")
        /**
         * Paths are normalized before the empty filter, so a marker whose path normalizes to
         * nothing is dropped.
         */
        return pattern.findAll(noCodeBlocks).map { normalizePath(it.groupValues[1].trim()) }.filter { it.isNotEmpty() }.toSet()
    }

    fun normalizeClientModules(project: ParsedProject): ParsedProject {
        // Returns the same instance, not a copy, when there is nothing to do.
        if (!project.isFramework || project.files.isEmpty()) return project
        // First: add any missing scaffold files
        val withScaffold = ViteScaffold.addScaffoldFiles(project.files)
        // Second: strip any leftover conflict markers from AI-generated files
        val cleaned = stripConflictMarkers(withScaffold)
        val libFileRe = Regex("""^(?:src/)?lib/(supabase(?:Client)?|firebase(?:Client|Config)?|auth(?:Client)?|storage(?:Client)?)\.(?:m?[jt]sx?)$""", RegexOption.IGNORE_CASE)
        val libFileExclude = mutableSetOf<String>()
        val filtered = LinkedHashMap<String, String>()
        for ((p, c) in cleaned) {
            // Files matching the appmint library pattern are dropped too, so only non-library
            // files reach the rewrite loop.
            if (libFileRe.matches(p) || isAppmintLibFile(p)) {
                libFileExclude.add(p)
            } else {
                filtered[p] = c
            }
        }
        if (libFileExclude.isEmpty()) {
            // cleaned differs by identity from project.files only when scaffolding or conflict
            // stripping built a new map; otherwise the original project is returned.
            return if (cleaned !== project.files) ParsedProject(cleaned, true) else project
        }

        // The closing quote is back-reference 4 because this text is embedded after three groups
        // in removeImportStatement; rewritePathRe uses back-reference 1 because there the quote is
        // its first group.
        val importPath = "(['\"])(?:@/|\\.{1,2}/(?:[^'\"]+/)?)lib/(?:supabase(?:Client)?|firebase(?:Client|Config)?|auth(?:Client)?|storage(?:Client)?)(?:\\.(?:m?[jt]sx?))?\\4"
        // Groups: 1 is a default import before a comma, 2 the braced named list, 3 a bare default
        // import directly before from, and 4 the opening quote.
        val removeImportStatement = Regex(
            """import\s+(?:(\w+)\s*,\s*)?(?:\{([^}]+)\}\s+)?(\w+\s+)?from\s+$importPath\s*;?""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        )
        val rewritePathRe = Regex("""(['\"])(?:@/|\.{1,2}/(?:[^'\"]+/)?)lib/(?:supabase(?:Client)?|firebase(?:Client|Config)?|auth(?:Client)?|storage(?:Client)?)(?:\.(?:m?[jt]sx?))?\1""", RegexOption.IGNORE_CASE)

        // Any imported client name listed here is renamed to getClient; names not listed keep
        // their remote name.
        val importedSymbolToRewrite = mapOf(
            "createClient" to "getClient",
            "supabase" to "getClient",
            "supabaseClient" to "getClient",
            "getSupabaseClient" to "getClient",
            "getSupabase" to "getClient",
            "firebase" to "getClient",
            "firebaseApp" to "getClient",
            "auth" to "getClient",
            "storage" to "getClient"
        )

        val out = LinkedHashMap<String, String>(filtered.size)
        for ((path, content) in filtered) {
            // Example: "import supabase from '../lib/supabaseClient';" gives group 3 "supabase "
            // and becomes "import { getClient as supabase } from '@/lib/appmintData';".
            var processed = removeImportStatement.replace(content) { match ->
                val defaultImport = match.groupValues[1].ifEmpty { match.groupValues[3].trim() }.takeIf { it.isNotEmpty() }
                val namedImportsRaw = match.groupValues[2]
                val namedImports = if (namedImportsRaw.isNotBlank()) {
                    namedImportsRaw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                } else emptyList()
                val quote = match.groupValues[4]
                val replacementParts = mutableListOf<String>()
                if (defaultImport != null) {
                    replacementParts.add("getClient as $defaultImport")
                }
                namedImports.forEach { part ->
                    val renamedMatch = Regex("").matchEntire(part)
                    // An aliased entry is split into remote and local names; a plain entry uses
                    // the same name for both.
                    val (remote, local) = if (renamedMatch != null) {
                        renamedMatch.groupValues[1] to renamedMatch.groupValues[2]
                    } else {
                        part to part
                    }
                    val rewritten = importedSymbolToRewrite[remote] ?: remote
                    replacementParts.add(rewritten + "" + local)
                }
                "import { ${replacementParts.joinToString(", ")} } from ${quote}@/lib/appmintData${quote};"
            }
            // Catches specifiers the import pass did not cover, such as dynamic imports or
            // re-exports: "'@/lib/auth.ts'" becomes "'@/lib/appmintData'", keeping the original
            // quote character.
            processed = rewritePathRe.replace(processed) { match ->
                "${match.groupValues[1]}@/lib/appmintData${match.groupValues[1]}"
            }
            // The OAuth redirect patch runs on every kept file, whatever its extension.
            processed = ensureOAuthRedirect(processed)
            out[path] = processed
        }
        return ParsedProject(out, true)
    }

    /**
     * Returns the input map instance when nothing changed, which lets normalizeClientModules
     * detect changes by identity.
     */
    private fun stripConflictMarkers(files: Map<String, String>): Map<String, String> {
        val result = LinkedHashMap<String, String>(files.size)
        var anyStripped = false
        for ((path, content) in files) {
            // Stripping is tried only when the path matches the conflict file pattern and the
            // content holds a literal marker; a file whose content the block pattern leaves
            // unchanged is copied as is.
            if (CONFLICT_FILE_PATTERN.matches(path) && (content.contains("<<<<<<<") || content.contains(">>>>>>>"))) {
                val stripped = content.replace(CONFLICT_BLOCK_PATTERN, "")
                if (stripped != content) {
                    anyStripped = true
                    result[path] = stripped
                    continue
                }
            }
            result[path] = content
        }
        return if (anyStripped) result else files
    }

    /**
     * The path is trimmed before matching, so surrounding whitespace does not stop a match.
     */
    fun isAppmintLibFile(path: String) = libFilePattern.matches(path.trim())

    /**
     * Strip <think>...</think> blocks from AI response.
     * These must be stripped before any file-block parsing.
     */
    private fun stripThinkBlocks(text: String): String {
        // Removes every block, not just the first
        return Regex("""<think>[\s\S]*?</think>""", RegexOption.IGNORE_CASE)
            .replace(text, "")
            .trim()
    }

    /**
     * Files whose lowercased extension is outside the set are copied unchanged; the rest go
     * through Google sign-in injection first and the OAuth redirect patch second, keeping input
     * order.
     */
    fun processFiles(files: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>(files.size)
        for ((path, original) in files) {
            val ext = path.substringAfterLast('.', "").lowercase()
            if (ext !in setOf("", "", "", "", "")) {
                out[path] = original
                continue
            }
            var filtered = original
            filtered = injectGoogleSignIn(filtered, path)
            filtered = ensureOAuthRedirect(filtered)
            out[path] = filtered
        }
        return out
    }

    /**
     * Example: " ./src/App.tsx " becomes "src/App.tsx"; the "./" prefix is removed before
     * backslashes become slashes.
     */
    private fun normalizePath(path: String): String {
        return path.trim().removePrefix("./").replace('\\', '/')
    }

    /**
     * Rejects empty labels, edit: labels and bare language names; any other label containing a
     * slash or dot counts, so "src/App.tsx" passes and "css" does not.
     */
    private fun isFileLabel(label: String): Boolean {
        if (label.isEmpty()) return false
        if (label.startsWith("edit:", ignoreCase = true)) return false
        val langs = setOf("html", "", "javascript", "", "typescript", "", "", "css", "json", "xml", "bash", "", "text", "plaintext", "")
        if (label.lowercase() in langs) return false
        return label.contains('/') || label.contains('.')
    }

    /**
     * Same test as isFileLabel, applied after the same normalization as normalizePath.
     */
    private fun isFilePath(path: String): Boolean {
        val p = path.trim().removePrefix("./").replace('\\', '/')
        if (p.isEmpty()) return false
        val langs = setOf("html", "", "javascript", "", "typescript", "", "", "css", "json", "xml", "bash", "", "text", "plaintext", "")
        if (p.lowercase() in langs) return false
        return p.contains('/') || p.contains('.')
    }

    private fun findPathInHeader(content: String): String? {
        val firstLines = content.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(3).toList()
        val pathPattern = Regex("""(?:file|path|filepath)?[:\s]+(\S+\.\w+|\S+/\S+)""", RegexOption.IGNORE_CASE)
        val fallbackPattern = Regex("")
        for (line in firstLines) {
            if (!line.startsWith("//") && !line.startsWith("#") && !line.startsWith("/*") && !line.startsWith("<!--")) continue
            // Example: "// file: src/App.tsx" leaves "file: src/App.tsx", from which pathPattern
            // captures "src/App.tsx".
            val inner = line.removePrefix("//").removePrefix("#").removePrefix("/*").removeSuffix("*/").removePrefix("<!--").removeSuffix("-->").trim()
            // Try standard pattern first
            pathPattern.find(inner)?.let { return it.groupValues[1] }
            // Then the fallback pattern, accepted only if it looks like a file path
            fallbackPattern.find(inner)?.let { if (isFilePath(it.groupValues[1])) return it.groupValues[1] }
        }
        val first = firstLines.firstOrNull() ?: return null
        // A bare first line can also serve as the path, but never when it starts with a bracket,
        // quote, '=' or '!', which keeps code lines such as "{" or "<div" out.
        if (Regex("").matches(first) && isFilePath(first) && first.first() !in "{<([=!\"'`") return first
        return null
    }

    /**
     * Each of the three patterns is tried in order, and only its last match is used, the one
     * nearest the fence; trailing "**" and ":" are trimmed before the isFilePath check.
     */
    private fun findPathBeforeCode(text: String): String? {
        Regex("").findAll(text).toList().lastOrNull()?.let { if (isFilePath(it.groupValues[1])) return it.groupValues[1] }
        Regex("").findAll(text).toList().lastOrNull()?.let { val p = it.groupValues[1].removeSuffix("**").removeSuffix(":"); if (isFilePath(p)) return p }
        Regex("").findAll(text).toList().lastOrNull()?.let { val p = it.groupValues[1].removeSuffix(":"); if (isFilePath(p)) return p }
        return null
    }

    /**
     * Starts at <!DOCTYPE or else <html, and ends after the last </html> found past the start;
     * with no closing tag the rest of the text is taken and "\n</html>" is appended, so
     * "<html><body>hi" becomes "<html><body>hi\n</html>".
     */
    private fun extractHtmlDocument(response: String): String? {
        var start = response.indexOf("<!DOCTYPE", ignoreCase = true)
        if (start < 0) start = response.indexOf("<html", ignoreCase = true)
        if (start < 0) return null
        var end = response.lastIndexOf("</html>", ignoreCase = true)
        if (end > start) end += "</html>".length
        else end = response.length
        val doc = response.substring(start, end)
        if (!doc.contains("</html>", ignoreCase = true)) return "$doc\n</html>"
        return doc
    }

    /**
     * Parse AI response into file map. Supports:
     * - ```lang path/file.ext (with path in fence)
     * - path/file.ext\n``` (path before fence)
     * - <!-- file: path --> / // file: path (in block)
     * - Fallback: single HTML document
     */
    fun parseResponse(response: String): ParsedProject {
        val cleaned = stripThinkBlocks(response)
        val temp = ArrayList<TempBlock>()
        val blockPattern = Regex("")
        var inCode = false
        var currentLabel = ""
        var currentStart = 0
        val currentContent = StringBuilder()
        var pos = 0

        // pos counts each line's length plus one for the '\n' removed by split, so it stays a
        // character offset into cleaned.
        for (line in cleaned.split('\n')) {
            val m = blockPattern.find(line)
            if (m != null) {
                // Any fence line toggles state; only an opening fence supplies the label, and a
                // closing fence's text is ignored.
                if (!inCode) {
                    inCode = true
                    currentLabel = m.groupValues[1].trim()
                    currentStart = pos
                    currentContent.setLength(0)
                } else {
                    inCode = false
                    temp.add(TempBlock(currentLabel, currentContent.toString(), currentStart))
                    currentLabel = ""
                }
            } else if (inCode) {
                currentContent.append(line).append('\n')
            }
            // Fence lines advance pos too, so a block's startIdx is the offset where its opening
            // fence line begins.
            pos += line.length + 1
        }

        // An unclosed final block is kept only when it holds non-blank text.
        if (inCode && currentContent.isNotBlank()) {
            temp.add(TempBlock(currentLabel, currentContent.toString(), currentStart))
        }

        val files = linkedMapOf<String, String>()
        // Set when a path looks like part of a multi-file project
        var hasUsefulResponse = false

        for ((label, content, idx) in temp) {
            if (label.startsWith("edit:", ignoreCase = true)) {
                continue
            }
            // Blocks for which ExcludedFiles.isExcluded returns true never yield a file here or in
            // the fallback.
            if (ExcludedFiles.isExcluded(content)) {
                continue
            }

            // Path precedence: a file-like fence label, then a header comment, then the 150
            // characters before the fence.
            var path: String? = if (isFileLabel(label)) label else null
            if (path == null) path = findPathInHeader(content)
            if (path == null) {
                val before = cleaned.substring((idx - 150).coerceAtLeast(0), idx)
                path = findPathBeforeCode(before)
            }

            if (path != null) {
                val normalized = normalizePath(path)
                // A later block with the same normalized path overwrites the earlier content,
                // while the key keeps its first position in the linked map.
                files[normalized] = stripFileHeader(content, normalized)
                // A package.json or any path with a directory marks the reply as a multi-file
                // project, which disables the fallback below.
                if (normalized.equals("package.json", ignoreCase = true) || normalized.contains('/')) {
                    hasUsefulResponse = true
                }
            }
        }

        // Example: one block labeled "index.html" gives one file with no slash, so the fallback
        // returns it as index.html with isFramework false.
        if (files.size < 2 && !hasUsefulResponse && !files.containsKey("package.json")) {
            // Fallback: a single HTML document becomes index.html
            val candidates = temp.filter { !ExcludedFiles.isExcluded(it.content) }
            // Preference order: the first non-excluded block labeled html, then the first
            // non-excluded block of any label, then a raw HTML document found in the text.
            val html = candidates.firstOrNull { it.label.equals("html", ignoreCase = true) }?.content
                ?: candidates.firstOrNull()?.content
                ?: extractHtmlDocument(cleaned)
            if (html != null && html.isNotBlank()) {
                return ParsedProject(mapOf("index.html" to html.trim()), false)
            }
            return ParsedProject(emptyMap(), false)
        }
        return ParsedProject(files, true)
    }

    /**
     * Only the first line can be removed: a comment naming the path or containing "FILE" in any
     * case, or a line equal to the path or its base name; for example "// src/App.tsx" is dropped.
     */
    private fun stripFileHeader(content: String, path: String): String {
        val lines = content.split('\n')
        if (lines.isEmpty()) return content
        val first = lines[0].trim()
        if (first.startsWith("//") || first.startsWith("#") || first.startsWith("/*") || first.startsWith("<!--")) {
            val inner = first.removePrefix("//").removePrefix("#").removePrefix("/*").removeSuffix("*/").removePrefix("<!--").removeSuffix("-->").trim()
            if (inner.contains(path, ignoreCase = true) || inner.contains("FILE", ignoreCase = true)) return lines.drop(1).joinToString("\n")
        }
        val base = path.substringAfterLast('/')
        if (first.equals(path, ignoreCase = true) || first.equals(base, ignoreCase = true)) return lines.drop(1).joinToString("\n")
        return content
    }

    /** Inject onClick signInWithGoogle into Google sign-in button when missing. */
    private val onClickPattern = Regex("")

    /**
     * Runs only when a GoogleButton tag or button text such as "Sign in with Google" is present;
     * it adds the import first, then patches GoogleButton tags, then plain buttons.
     */
    private fun injectGoogleSignIn(content: String, path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase()
        if (ext != "" && ext != "") return content
        val hasGoogleButton = Regex("""<GoogleButton[\s>]""").containsMatchIn(content)
        val hasGoogleLanguage = Regex(""">\s*(?:Continue|Sign\s*[-]?\s*in|Login|Log\s*in)\s+with\s+Google\s*<""", RegexOption.IGNORE_CASE).containsMatchIn(content)
        if (!hasGoogleButton && !hasGoogleLanguage) return content

        var result = content
        var needsImport = false
        // The import is requested when the name or the appmintData import is missing;
        // addSignInImport itself skips a name that is already imported.
        needsImport = !Regex("""\bsignInWithGoogle\b""").containsMatchIn(result) || !Regex("""from\s+['"]@/lib/appmintData['"]""").containsMatchIn(result)
        if (needsImport) {
            result = addSignInImport(result, "signInWithGoogle")
        }

        // Handle brace-aware GoogleButton injection
        val origResult = result
        val sb = StringBuilder()
        var lastEnd = 0
        var changed = false
        var searchPos = 0
        // Copies the unchanged spans between tags into sb and rebuilds each matched tag; the text
        // is copied only if at least one tag changed.
        while (searchPos < origResult.length) {
            val start = origResult.indexOf("<GoogleButton", searchPos)
            if (start < 0) break
            // Must be followed by whitespace, slash, or >
            val afterToken = origResult.getOrNull(start + "<GoogleButton".length)
            // Skips longer tag names such as "<GoogleButtonIcon".
            if (afterToken != null && !afterToken.isWhitespace() && afterToken != '/' && afterToken != '>') {
                searchPos = start + "<GoogleButton".length
                continue
            }
            val tagEnd = findTagEnd(origResult, start)
            // With no closing '>' the scan moves on by one character and leaves the tag as is.
            if (tagEnd < 0) { searchPos = start + 1; continue }

            val fullTag = origResult.substring(start, tagEnd + 1)
            var attrPart = fullTag.substring("<GoogleButton".length, fullTag.length - 1)
            val isSelfClosing = attrPart.trimEnd().endsWith("/")
            if (isSelfClosing) attrPart = attrPart.trimEnd().dropLast(1)

            // Example: '<GoogleButton label="Go" />' has no onClick, so it becomes '<GoogleButton
            // label="Go" onClick={signInWithGoogle} />'.
            val newAttrs = if (onClickPattern.containsMatchIn(attrPart)) {
                onClickPattern.replace(attrPart, "onClick={signInWithGoogle}")
            } else {
                val cleaned = attrPart.trimEnd()
                "$cleaned onClick={signInWithGoogle}"
            }

            sb.append(origResult, lastEnd, start)
            sb.append("<GoogleButton").append(newAttrs)
            sb.append(if (isSelfClosing) " />" else ">")
            lastEnd = tagEnd + 1
            searchPos = lastEnd
            changed = true
        }
        if (changed) {
            sb.append(origResult, lastEnd, origResult.length)
            result = sb.toString()
        }
        // Patch plain <button> with Google text
        val plainBtn = Regex("""<button([^>]*)>(\s*(?:Continue|Sign\s*[-]?\s*in|Login|Log\s*in)\s+with\s+Google\s*)</button>""", RegexOption.IGNORE_CASE)
        // Only buttons whose whole inner text is the Google phrase match; buttons with nested
        // elements are left as they are.
        if (plainBtn.containsMatchIn(result)) {
            result = plainBtn.replace(result) { m ->
                val attrs = m.groupValues[1]
                val newAttrs = if (Regex("").containsMatchIn(attrs)) Regex("").replace(attrs, "onClick={signInWithGoogle}")
                else "$attrs onClick={signInWithGoogle}"
                "<button${newAttrs}>${m.groupValues[2]}</button>"
            }
        }

        return result
    }

    /**
     * Returns the index of the first '>' outside quotes and braces, or -1; in '<GoogleButton
     * onClick={() => a > b}>' the arrow and comparison are skipped because they lie inside braces.
     */
    private fun findTagEnd(s: String, start: Int): Int {
        var braceDepth = 0
        var quote: Char? = null
        for (i in (start + 1) until s.length) {
            val ch = s[i]
            if (quote != null) {
                if (ch == quote) quote = null
                continue
            }
            if (ch == '"' || ch == '\'' || ch == '`') { quote = ch; continue }
            if (ch == '{') braceDepth++
            else if (ch == '}') { if (braceDepth > 0) braceDepth-- }
            else if (ch == '>' && braceDepth == 0) return i
        }
        return -1
    }

    /**
     * Example: 'import { getClient } from "@/lib/appmintData"' becomes "import { getClient,
     * signInWithGoogle } from '@/lib/appmintData';"; an "as" alias of the name counts as present.
     */
    private fun addSignInImport(content: String, name: String): String {
        val match = Regex("""import\s*\{([^}]*)\}\s*from\s*['"]@/lib/appmintData['"]\s*;?""").find(content)
        if (match != null) {
            val names = match.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (names.any { it == name || it.startsWith("$name ") }) return content
            val newList = (names + name).joinToString(", ")
            return content.replaceRange(match.range, "import { $newList } from '@/lib/appmintData';")
        }
        // With no appmintData import, the new line goes right after the last import statement
        // found, or at the very top if there is none.
        val lastImport = Regex("""(?m)^import\s+(?:[\s\S]*?from\s*)?['"][^'"]+['"]\s*;?""").findAll(content).lastOrNull()
        val importLine = "import { $name } from '@/lib/appmintData';"
        return if (lastImport != null) {
            val before = content.substring(0, lastImport.range.last + 1)
            val after = content.substring(lastImport.range.last + 1)
            "$before\n$importLine$after"
        } else {
            "$importLine\n$content"
        }
    }

    private fun ensureOAuthRedirect(content: String): String {
        // Files already assigning window.location from a .url value are treated as done and
        // returned unchanged.
        if (!content.contains("signInWithOAuth")) return content
        if (Regex("""window\.location(?:\.href)?\s*=[^;]*\.url""").containsMatchIn(content)) return content
        val regex = Regex("", RegexOption.MULTILINE)
        // Each match becomes two lines at the matched indent: the awaited signInWithOAuth call
        // stored in __appmintOauth, and a redirect to its data.url when present.
        return regex.replace(content) { m ->
            val indent = m.groupValues[1]
            val varName = "__appmintOauth"
            "${indent}const $varName = await ${m.groupValues[2]}.signInWithOAuth${m.groupValues[3]};\n" +
                "${indent}if (__appmintOauth?.data?.url) window.location.href = __appmintOauth.data.url;"
        }
    }
}
