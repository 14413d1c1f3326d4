package app.core

// On-device pre-scan that picks the files most likely relevant to a task
// and builds a context block listing the project files plus outlines of the
// top hits.
//
// Score formula (caller-independent):
//   filepath contains keyword    →  8 points
//   content contains keyword     →  1 point per occurrence (capped 20/kw)
//   TOTAL                         →  sum
//
// No keywords, an empty project map, no scoring files or a low-confidence
// ranking all short-circuit to null with NO injection.

/**
 * On-device file prescan. Returns a ready-to-inject context block or null
 * when no files score well enough.
 */
object FilePrescanner {

    /**
     * Extensions are compared lowercased. A path without a dot gets "" and is excluded.
     */
    private val SOURCE_EXTENSIONS = setOf("ts", "tsx", "js", "jsx", "mjs", "css", "html", "vue", "svelte", "json")

    private val STOP_WORDS = setOf(
        "the", "and", "for", "with", "that", "this", "from", "into", "when",
        "then", "fix", "make", "add", "remove", "change", "update", "use",
        "using", "should", "would", "could", "doesnt", "doesn", "isnt", "isn",
        "but", "not", "have", "has", "app", "page", "screen", "button",
        "component", "section", "feature", "issue", "bug", "error", "problem",
        "code", "file", "files",
    )

    /**
     * Predict the top [topK] most relevant files for [task].
     *
     * @param task natural-language coding task
     * @param files every project path mapped to its content
     * @return formatted context block, or null when there are no keywords,
     *   no files, or no confident prediction.
     */
    fun buildContext(
        task: String,
        files: Map<String, String>,   // path -> content
        topK: Int,
    ): String? {
        val keywords = extractTerms(task)
        if (keywords.isEmpty() || files.isEmpty()) return null

        // sortedWith is stable, so equal scores keep the map's iteration order.
        val scored = files.asSequence()
            .filter { (path, _) -> isSourceFile(path) }
            .map { (path, content) -> path to scoreFile(path, content, keywords) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending { it.second })
            .toList()

        if (scored.isEmpty()) return null

        // Confidence threshold: skip when the top score is low or barely
        // ahead of the runner-up.
        val top1 = scored[0].second
        // A single scoring file gets 0 here and skips the ratio check.
        val top2 = scored.getOrNull(1)?.second ?: 0
        if (top1 < 6) {
            return null
        }
        // From 25 up, the top score always passes. Below that, 20 vs 18 gives a ratio of 1.11 and
        // returns null, while 20 vs 17 (1.18) passes.
        if (top1 < 25 && top2 > 0) {
            val ratio = top1.toDouble() / top2.toDouble()
            // ratio<1.15 means top-2 score is within 15% of top-1
            if (ratio < 1.15 && scored.size > 1) {
                return null
            }
        }

        // topK must be non-negative, because take throws on a negative count. With 0, only the
        // file list is emitted.
        val predicted = scored.take(topK).map { it.first }

        val sb = StringBuilder()
        sb.append("[on-device pre-scan] These files MAY be relevant to the task — verify with ")
        sb.append("read_file before editing. If none match the bug, fall back to your normal ")
        sb.append("search / find_references / list_files flow.\n\n")
        sb.append("PROJECT FILES:\n")
        // Lists the first 80 keys of every file, including non-source and vendor paths, in map
        // order.
        files.keys.take(80).forEach { sb.append("  ").append(it).append('\n') }
        if (files.size > 80) sb.append("  …and ").append(files.size - 80).append(" more\n")
        sb.append('\n')
        for (p in predicted) {
            val content = files[p] ?: continue
            sb.append("OUTLINE OF ").append(p).append(":\n")
            sb.append(extractOutline(content))
            sb.append("\n---\n")
        }
        return sb.toString()
    }

    // -----------------------------------------------------------------
    // Term extraction
    // -----------------------------------------------------------------

    /** Pull out quoted strings, capitalized words, and content words via a
     *  stop-word blocklist; emit lowercased terms. */
    private fun extractTerms(task: String): Set<String> {
        val out = mutableSetOf<String>()
        // Quoted strings — "Confirm Delete", 'my button'
        Regex("""["']([^"']{2,40})["']""").findAll(task).forEach {
            // Quoted phrases may contain spaces and are matched as whole substrings, for example
            // "my button".
            out.add(it.groupValues[1].lowercase())
        }
        // Capitalized identifiers (PascalCase likely from code references)
        Regex("""\b[A-Z][a-zA-Z0-9]{2,}\b""").findAll(task).forEach {
            // Capitalized words skip the stop-word check. "Fix the Button" adds "fix", "the" and
            // "button".
            out.add(it.value.lowercase())
        }
        // Plain words ≥ 4 chars not in the stop-word set
        Regex("[a-zA-Z][a-zA-Z0-9]{3,}").findAll(task).forEach { m ->
            val w = m.value.lowercase()
            // Only words of 4 or more chars reach this check, one letter plus at least three more.
            if (w !in STOP_WORDS) out.add(w)
        }
        return out
    }

    private fun isSourceFile(path: String): Boolean {
        val ext = path.substringAfterLast('.', "").lowercase()
        if (ext !in SOURCE_EXTENSIONS) return false
        // Skip vendor/generated dirs so we don't score node_modules.
        if (path.contains("node_modules/") || path.startsWith("dist/") || path.startsWith("build/")) return false
        return true
    }

    // -----------------------------------------------------------------
    // Scoring
    // -----------------------------------------------------------------

    /** Score a file = sum over keywords of [path contains kw] * 8 +
     *  [occurrences of kw in content] * 1 (capped at 20 per keyword). */
    private fun scoreFile(path: String, content: String, keywords: Set<String>): Int {
        val pathLc = path.lowercase()
        val contentLc = content.lowercase()
        var score = 0
        // Example: keyword "cart" in "src/Cart.tsx" with 30 content hits scores 8 + 20 = 28.
        for (kw in keywords) {
            if (pathLc.contains(kw)) score += 8
            // Count content occurrences capped at 20 per keyword.
            score += countOccurrences(contentLc, kw).coerceAtMost(20)
        }
        return score
    }

    private fun countOccurrences(haystack: String, needle: String): Int {
        // Without this guard an empty needle would loop forever, because indexOf("") returns from
        // and from never advances.
        if (needle.isEmpty()) return 0
        var n = 0
        var from = 0
        // Counts non-overlapping matches. "aaaa" with "aa" gives 2.
        while (true) {
            val idx = haystack.indexOf(needle, from)
            if (idx < 0) break
            n++
            from = idx + needle.length
        }
        return n
    }

    // -----------------------------------------------------------------
    // Outline extraction (no parser — just structural line capture)
    // -----------------------------------------------------------------

    /** Capture top-level-ish declarations: imports, exports, function/class/const/type/interface/enum names. */
    private fun extractOutline(content: String): String {
        val pattern = Regex(
            """^\s*(import .*|export .*|(export\s+)?(default\s+)?(async\s+)?function\s+\w+|(export\s+)?(const|let|class|interface|type|enum)\s+\w+)""",
        )
        val sb = StringBuilder()
        // Outline line numbers are 1-based.
        content.lineSequence().forEachIndexed { i, line ->
            if (pattern.containsMatchIn(line)) {
                // Trim the line to 140 chars.
                sb.append(i + 1).append(": ").append(line.trim().take(140)).append('\n')
            }
        }
        return if (sb.isEmpty()) "(no top-level declarations)\n" else sb.toString()
    }
}
