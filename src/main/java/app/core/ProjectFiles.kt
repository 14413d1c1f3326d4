/*
 * Keeps a project in memory as an ordered map from path to text and offers text-returning
 * operations to list, read, outline, search and edit it. Results come back as strings that begin
 * with "ERROR:" or "OK:" rather than as exceptions. Paths go through normalizePath and
 * resolvePath, which accept backslashes, a leading "./" and a mismatched leading "/". Writes,
 * deletes and replacements add the resolved path to changedPaths, and edits to .json files are
 * checked first by validateJson. replaceText tries an exact match first, then findFuzzyRange,
 * which maps a match in whitespace-collapsed text back to offsets in the original.
 */
package app.core

class ProjectFiles(initial: Map<String, String>) {
    /**
     * Insertion order is kept, so listFiles and search report files in the order they were added.
     */
    val files = LinkedHashMap<String, String>(initial)
    /**
     * A path stays here in first-touch order even if it is deleted later.
     */
    val changedPaths = LinkedHashSet<String>()

    // 検索対象とするテキストファイルの拡張子
    private val textExtensions = setOf("ts", "tsx", "js", "jsx", "mjs", "css", "json",
                                       "html", "vue", "svelte")

    // ---- 読み取り ----------------------------------------------------

    fun listFiles(): String {
        if (files.isEmpty()) return "(project is empty)"
        return files.entries.joinToString("\n") { (path, content) ->
            "$path  (${content.length} chars)"
        }
    }

    /**
     * Line bounds are 1-based and inclusive and are clamped to the file, so startLine 0 and
     * endLine 99 on a 3-line file give lines numbered "1: " to "3: ". With neither bound, the raw
     * content is returned without numbers.
     */
    fun readFile(path: String, startLine: Int?, endLine: Int?): String {
        val resolved = resolvePath(path) ?: return "ERROR: file not found: $path"
        val content = files[resolved] ?: return "ERROR: file not found: $path"
        if (startLine == null && endLine == null) return content
        val lines = content.lines()
        val from = (startLine ?: 1).coerceAtLeast(1)
        val to = (endLine ?: lines.size).coerceAtMost(lines.size)
        // This happens when startLine lies past the end, for example startLine 5 on a 3-line file.
        if (from > to) return "ERROR: invalid range $from..$to (file has ${lines.size} lines)"
        return lines.subList(from - 1, to).mapIndexed { i, ln ->
            "${from + i}: $ln"
        }.joinToString("\n")
    }

    /**
     * File outline — import/export 行とトップレベル宣言の行を行番号付きで返す。
     */
    fun outline(path: String): String {
        val resolved = resolvePath(path) ?: return "ERROR: file not found: $path"
        val content = files[resolved] ?: return "ERROR: file not found: $path"

        // The pattern is anchored after optional indentation, so indented declarations inside
        // blocks also match; each listed line is trimmed and cut to 160 chars.
        val re = Regex("""^\s*(import .*|export .*|(export\s+)?(default\s+)?(async\s+)?function\s+\w+|(export\s+)?(const|let|class|interface|type|enum)\s+\w+)""")
        val entries = content.lines().mapIndexedNotNull { i, line ->
            if (re.containsMatchIn(line)) "${i + 1}: ${line.trim().take(160)}" else null
        }
        if (entries.isEmpty()) return "(no top-level declarations found in $resolved)"
        return "Outline of $resolved:\n" + entries.joinToString("\n")
    }

    // ---- 検索 --------------------------------------------------------

    // 識別子を単語境界付きの正規表現で検索し、出現行を返す
    fun findReferences(symbol: String): String {
        val name = symbol.trim()
        if (name.isEmpty()) return "ERROR: empty symbol"
        // The lookarounds reject a neighbouring word character or "$", so "foo" does not match
        // inside "foobar" or "$foo". Lines are counted, not occurrences, and at most 80 are
        // listed.
        val raw = search(Regex.escape(name).let { "(?<![\\w\$])$it(?![\\w\$])" }, regex = true, maxResults = 80)
        // Only the count header is reworded; the no-match message is passed through unchanged.
        return raw.replaceFirst("match(es)", "reference(s) to `$name`")
    }

    // ---- オフライン構文ガード（.json を JSON としてパース）-------
    /** JSON として壊れる content を書き込ませない。null なら可＝書き込んでよい */
    fun validateJson(path: String, content: String): String? {
        // Non-.json paths and blank content always pass, so a .json file can be emptied.
        if (!path.endsWith(".json", ignoreCase = true)) return null
        if (content.isBlank()) return null
        val err = JsonValidator.validate(content) ?: return null
        return "ERROR: that change would leave $path invalid JSON — " +
            "${err.message} at character ${err.offset}. The file was NOT modified. " +
            "Read it again and re-apply the change keeping the braces balanced."
    }

    // ---- 書き込み ----------------------------------------------------

    fun writeFile(path: String, content: String): String {
        // An existing key is found first, so "/src/a.json" overwrites "src/a.json" instead of
        // creating a second entry.
        val p = resolvePath(path) ?: normalizePath(path)
        // Any ".." substring is rejected, including a name such as "a..b".
        if (p.isEmpty() || p.contains("..")) return "ERROR: invalid path: $path"

        validateJson(p, content)?.let { return it }

        val existed = files.containsKey(p)
        files[p] = content
        changedPaths += p
        return if (existed) "OK: overwrote $p (${content.length} chars)"
        else "OK: created $p (${content.length} chars)"
    }

    fun deleteFile(path: String): String {
        val p = resolvePath(path) ?: return "ERROR: file not found: $path"
        // resolvePath returns only existing keys, so this always removes an entry.
        files.remove(p)
        changedPaths += p
        return "OK: deleted $p"
    }

    /**
     * Replaces oldText with newText in the file.
     * oldText must appear exactly ONCE — ERROR otherwise (include more context).
     * Falls back to a whitespace-fuzzy match and reports it as such, or it fails.
     */
    fun replaceText(path: String, oldText: String, newText: String): String {
        val p = resolvePath(path)
            ?: return "ERROR: file not found: $path (use write_file to create it)"
        val content = files[p] ?: return "ERROR: file not found: $path"

        // An empty oldText would otherwise match at index 0.
        if (oldText.isEmpty()) return "ERROR: oldText is empty — use write_file to replace the whole file"

        val first = content.indexOf(oldText)
        if (first >= 0) {
            // Searching again from first + 1 also catches overlapping repeats, e.g. "aa" inside
            // "aaa".
            if (content.indexOf(oldText, first + 1) >= 0) {
                return "ERROR: oldText appears more than once in $p — include more surrounding context so it's unique"
            }
            val updated = content.substring(0, first) + newText + content.substring(first + oldText.length)
            validateJson(p, updated)?.let { return it }
            files[p] = updated
            changedPaths += p
            return "OK: edited $p (1 replacement)"
        }

        // Plan B: ignore differences in leading/trailing whitespace and blank
        // lines, but only accept the match if it is also unique.
        findFuzzyRange(content, oldText)?.let { (from, until) ->
            val updated = content.substring(0, from) + newText + content.substring(until)
            // Only the original characters from the first to the last matched non-space character
            // are replaced, so whitespace around the match is kept and newText goes in verbatim.
            validateJson(p, updated)?.let { return it }
            files[p] = updated
            changedPaths += p
            return "OK: edited $p (1 replacement, whitespace-fuzzy match)"
        }

        return "ERROR: oldText not found in $p — read the file again with start_line/end_line and copy the exact text"
    }

    // ---- 内部 --------------------------------------------------------

    /**
     * 空白・空行・インデントの差を無視して一意にマッチさせ、
     * 正規化空間で一意に一致した範囲を元ファイル上の範囲として返す。
     * newText は呼び出し側がそのまま差し込むので、その内部フォーマットは変更されない。
     */
    fun findFuzzyRange(haystack: String, needle: String): Pair<Int, Int>? {
        // The needle is collapsed the same way, so whole-line comments in it are dropped too.
        // Example: "a  =\n  1" collapses to "a = 1" with map [0,1,3,4,7]; needle "a = 1" hits at
        // 0, ends at map[4] = 7, range 0 to 8.
        val (hay, hayMap) = collapseWhitespace(haystack)
        val (ned, _) = collapseWhitespace(needle)
        val nedTrim = ned.trim()
        if (nedTrim.isEmpty()) return null

        val hit = hay.indexOf(nedTrim)
        if (hit < 0) return null
        if (hay.indexOf(nedTrim, hit + 1) >= 0) return null  // 一意でない → フォールバックも安全に諦める

        val fromInContent = hayMap[hit]
        val lastNeedleIdx = hit + nedTrim.length - 1
        if (lastNeedleIdx !in hayMap.indices) return null
        // The end is exclusive: one past the original index of the last matched character.
        val untilInContent = hayMap[lastNeedleIdx] + 1

        return fromInContent to untilInContent
    }

    /**
     * 連続する空白文字を単一スペースに畳み、各出力文字の元位置も返す。
     * 行頭（空白以外が一度も現れていない位置）から始まる `//` コメント行は
     * 行末まで読み飛ばす。行の途中の `//` は通常文字として扱う。
     */
    fun collapseWhitespace(text: String): Pair<String, IntArray> {
        val normalizedBuffer = StringBuilder(text.length)
        // The output is never longer than the input, so a map of text.length entries always has
        // room.
        val indexMap = IntArray(text.length)

        var i = 0
        var writeIndex = 0
        // Starting as true means leading whitespace never produces a space.
        var lastWasSpace = true   // 先頭の空白は持たない

        while (i < text.length) {
            // 行頭コメントの除外: 直前の \n から評価開始位置までが完全に空なら行頭と見なす
            if (text[i] == '/' && i + 1 < text.length && text[i + 1] == '/') {
                var lineStart = i
                while (lineStart > 0 && text[lineStart - 1] != '\n') {
                    lineStart--
                }
                // "//" is skipped only when nothing but whitespace precedes it on its line; in "x
                // = 1 // c" it is kept. The skip stops at "\n", which is then handled as
                // whitespace.
                val lineBeforeIsEmpty = text.substring(lineStart, i).isBlank()

                if (lineBeforeIsEmpty) {
                    // コメント行を行末（\n または 文字列終端）までスキップ
                    while (i < text.length && text[i] != '\n') {
                        i++
                    }
                    continue
                }
            }

            val char = text[i]
            if (char.isWhitespace()) {
                if (!lastWasSpace) {
                    normalizedBuffer.append(' ')
                    // A whitespace run maps to the index of its first character.
                    indexMap[writeIndex++] = i
                    lastWasSpace = true
                }
            } else {
                normalizedBuffer.append(char)
                indexMap[writeIndex++] = i
                lastWasSpace = false
            }
            i++
        }

        // 末尾の空白を取り除く
        if (normalizedBuffer.isNotEmpty() && normalizedBuffer.last() == ' ') {
            normalizedBuffer.setLength(normalizedBuffer.length - 1)
            // Lowering writeIndex drops the trailing space's map entry when copyOf trims the
            // array.
            writeIndex--
        }

        return normalizedBuffer.toString() to indexMap.copyOf(writeIndex)
    }

    fun search(
        query: String,
        regex: Boolean = false,
        maxResults: Int = 60
    ): String {
        if (query.isBlank()) return "ERROR: empty query"
        val matcher: Regex? = if (regex) {
            try { Regex(query) } catch (e: Exception) {
                return "ERROR: bad regex: ${e.message}"
            }
        } else null

        val hits = ArrayList<String>()
        var total = 0
        for ((path, content) in files) {
            // Files whose extension is not in textExtensions are skipped, including paths with no
            // extension.
            if (!isTextFile(path)) continue
            content.lineSequence().forEachIndexed { idx, line ->
                val ok = if (matcher != null) matcher.containsMatchIn(line)
                         else line.contains(query)
                if (ok) {
                    // total counts every matching line, even past maxResults, so the header can
                    // say "showing first N".
                    total++
                    if (hits.size < maxResults) {
                        hits += "$path:${idx + 1}: ${line.trim().take(200)}"
                    }
                }
            }
        }
        return if (hits.isEmpty()) {
            "No matches for ${if (regex) "regex" else "text"} \"$query\"."
        } else {
            val head = "$total match(es)" +
                (if (total > hits.size) " (showing first ${hits.size})" else "")
            head + ":\n" + hits.joinToString("\n")
        }
    }

    fun isTextFile(path: String): Boolean {
        // With no dot the extension is "", which never matches; "A.JSON" becomes "json".
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in textExtensions
    }

    fun resolvePath(path: String): String? {
        val p = normalizePath(path)
        if (files.containsKey(p)) return p
        // ルート "/" 始まりゆれの許容
        return files.keys.firstOrNull {
            // A leading "/" on either side is ignored, so "/src/a.ts" finds the key "src/a.ts";
            // the first such key in insertion order wins.
            it == p || it.removePrefix("/") == p || p.removePrefix("/") == it
        }
    }

    /**
     * trim runs after removePrefix, so " ./a" becomes "./a" and keeps its prefix.
     */
    fun normalizePath(path: String): String =
        path.replace('\\', '/').removePrefix("./").trim()
}
