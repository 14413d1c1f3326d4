package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks which project files to send along with a fix or edit request, within a character budget.
 *
 * The output is a payload string in the `// FILE: path` block format.
 */
object FilePicker {
  // Files that anchor nearly any fix: project identity and build entry.
  private val ENTRY_FILES = listOf(
    "package.json",
    "src/main.tsx",
    "src/App.tsx",
    "src/main.jsx",
    "src/App.jsx",
    "appmint_media.json",
    "supabase_schema.sql",
  )

  // Short, common words that show up in any prompt but carry no signal for picking a file.
  private val STOP_WORDS = setOf(
    "the", "and", "for", "with", "that", "this", "have", "has", "was", "were", "will", "into",
    "from", "your", "our", "you", "me", "it", "is", "be", "of", "to", "in", "on", "at", "an", "a",
    "or", "as", "if", "so", "do", "not", "can", "could", "should", "would",
    "add", "make", "please", "want", "need", "like", "just", "the", "them", "they", "there",
    "when", "where", "what", "which", "why", "how", "use", "using", "used",
  )

  // Component names in stack-frame lines (`at Foo` / `in Foo`).
  private val STACK_FRAME_REGEX =
    Regex("""(?m)^\s*(?:at|in)\s+([A-Z][A-Za-z0-9_$]*)\b""")

  // import | export ... from '...'  /  require('...')  /  side-effect import '...'.
  private val IMPORT_REGEX =
    Regex("""(?:import|export)\s[^'"\n]*?from\s*['"]([.@][^'"]+)['"]|import\s*['"]([.@][^'"]+)['"]|require\(\s*['"]([.@][^'"]+)['"]\s*\)""")

  /**
   * Picks the files to attach for an error-fix step: the regions around `path:line` references
   * in [errorText], then files named in it, then the files those import, within [maxChars].
   */
  suspend fun pickErrorContext(
    files: Map<String, String>,
    errorText: String,
    maxChars: Int = 12000,
    // Below this, the whole project is serialized.
    smallProjectChars: Int = 6000,
    // Lines kept on each side of an error line.
    windowLines: Int = 40,
    logTag: String = "AppMintCtxPick",
  ): Pick = withContext(Dispatchers.IO) {
    val totalSize = files.values.sumOf { it.length }
    if (totalSize <= smallProjectChars) {
      val full = serializeAll(files)
      return@withContext Pick(
        serialized = full,
        includedFiles = files.keys.toList(),
        omittedFiles = emptyList(),
        totalChars = full.length,
      )
    }

    // `<path>:<line>` references in the error text, grouped by resolved project file.
    val lineRefs = Regex("""([\w./@-]+\.(?:tsx?|jsx?|mjs|css|json|html)):(\d+)""")
      .findAll(errorText)
      .mapNotNull { match ->
        val path = match.groupValues[1].removePrefix("./")
        val resolved = files.keys.firstOrNull { it == path }
          ?: files.keys.firstOrNull { it.endsWith("/$path") }
          ?: return@mapNotNull null
        resolved to (match.groupValues[2].toIntOrNull())
      }
      .groupBy({ it.first }, { it.second })
      .mapValues { (_, lines) -> lines.filterNotNull() }
    if (lineRefs.isEmpty() && findComponentFiles(errorText, files).isEmpty()) {
      // No file:line or component references: fall back to the instruction-ranked pick.
      return@withContext pickInstructionContext(
        files = files,
        instruction = "",
        errorText = errorText,
        maxChars = maxChars,
        smallProjectChars = smallProjectChars,
        logTag = logTag,
      )
    }

    val pickedContents = mutableListOf<String>()
    val pickedPaths = mutableListOf<String>()
    var total = 0

    // Error files contribute the regions around their error lines, not their whole body.
    for ((path, errorLines) in lineRefs) {
      val content = files[path] ?: continue
      val lines = content.lines()
      pickedPaths.add(path)
      if (lines.size <= windowLines * 3) {
        // Small file: include it whole.
        pickedContents.add("// FILE: $path\n$content")
        total += content.length
        continue
      }
      val ranges = errorLines
        .sorted()
        .map { line ->
          val end = minOf(lines.size, line + windowLines)
          val start = maxOf(1, line - windowLines).coerceAtMost(maxOf(1, lines.size - windowLines))
          start to maxOf(start, end)
        }
        // Merge overlapping or adjacent ranges.
        .fold(mutableListOf<Pair<Int, Int>>()) { acc, range ->
          val last = acc.lastOrNull()
          if (last != null && range.first <= last.second + 1) {
            acc[acc.lastIndex] = last.first to maxOf(last.second, range.second)
          } else acc.add(range)
          acc
        }
      for ((start, end) in ranges) {
        val window = lines.subList(start - 1, end).joinToString("\n")
        pickedContents.add(
          "// FILE: $path (lines $start-$end of ${lines.size} — the region around the error; the rest of the file is unchanged and omitted)\n$window",
        )
        total += window.length
      }
    }

    // Files named in the error text or declaring a component from the stack.
    val errorContext =
      findMentionedPaths(errorText, files.keys) + findComponentFiles(errorText, files)
    for (path in errorContext - pickedPaths.toSet()) {
      val content = files[path] ?: continue
      if (total + content.length > maxChars) continue
      pickedContents.add("// FILE: $path\n$content")
      total += content.length
      pickedPaths.add(path)
    }
    // Grow by files that the picked files import.
    for (neighbor in findImportNeighbors(files, pickedPaths.toSet())) {
      if (neighbor in pickedPaths) continue
      val content = files[neighbor] ?: continue
      if (total + content.length > maxChars) continue
      pickedContents.add("// FILE: $neighbor (imported by an error file — the fault may originate here)\n$content")
      total += content.length
      pickedPaths.add(neighbor)
    }

    val omitted = files.keys.filter { it !in pickedPaths }
    val body = buildString {
      if (omitted.isNotEmpty()) {
        append("// NOTE: only the error regions are shown. ${omitted.size} other files exist and are unchanged.\n\n")
      }
      append(pickedContents.joinToString("\n\n"))
    }
    Pick(body, pickedPaths, omitted, body.length)
  }

  /**
   * Picks files for an instruction-driven call: entry files and paths named in the text first,
   * then files ranked by semantic score when available, else by keyword score, up to [maxChars].
   */
  suspend fun pickInstructionContext(
    files: Map<String, String>,
    instruction: String,
    errorText: String = "",
    maxChars: Int = 30000,
    smallProjectChars: Int = 12000,
    logTag: String = "AppMintCtxPick",
  ): Pick = withContext(Dispatchers.IO) {
    val totalSize = files.values.sumOf { it.length }
    if (totalSize <= smallProjectChars) {
      val full = serializeAll(files)
      return@withContext Pick(full, files.keys.toList(), emptyList(), full.length)
    }

    val keywords = extractKeywords("$instruction $errorText")
    val paths = findMentionedPaths("$instruction $errorText", files.keys)
    val ranked = files
      .map { (path, content) -> path to scoreFile(path, content, keywords, paths) }
      .sortedByDescending { it.second }

    val picked = mutableMapOf<String, String>()
    var total = 0
    for (entry in ENTRY_FILES) {
      val content = files[entry] ?: continue
      picked[entry] = content
    }
    for (path in paths) {
      if (picked.containsKey(path)) continue
      val content = files[path] ?: continue
      picked[path] = content
    }

    // Semantic scores lead the ranking when available; otherwise the keyword scores are used.
    val semanticRanked = SemanticFileRanker.scoreFiles(instruction, files)
    total += picked.values.sumOf { it.length }
    if (semanticRanked != null) {
      semanticRanked.entries
        .sortedByDescending { it.value }
        .map { it.key }
        .forEach { path ->
          if (picked.containsKey(path)) return@forEach
          val content = files[path] ?: return@forEach
          if (total + content.length > maxChars) return@forEach
          picked[path] = content
          total += content.length
        }
    } else for ((path, score) in ranked) {
      if (picked.containsKey(path)) continue
      if (score <= 0) break
      val content = files[path] ?: continue
      if (total + content.length > maxChars) continue
      picked[path] = content
      total += content.length
    }

    val omitted = files.keys.filter { it !in picked.keys }
    val body = serializeWithOmitted(picked, omitted)
    Pick(body, picked.keys.toList(), omitted, body.length)
  }

  /**
   * Finds project files imported by the anchor files, up to [maxNeighbors]. Resolves relative
   * imports and `/index` files; `@/x` aliases map to `src/x`.
   */
  private fun findImportNeighbors(
    files: Map<String, String>,
    anchorPaths: Set<String>,
    maxNeighbors: Int = 6,
  ): List<String> {
    val neighbors = linkedSetOf<String>()
    for (path in anchorPaths) {
      val content = files[path] ?: continue
      val baseDir = path.substringBeforeLast('/', "")
      for (match in IMPORT_REGEX.findAll(content)) {
        if (neighbors.size >= maxNeighbors) break
        val raw = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: continue
        val resolved = when {
          raw.startsWith("@/") -> "src/" + raw.removePrefix("@/")
          raw.startsWith(".") -> {
            val joined = if (baseDir.isNotEmpty()) "$baseDir/$raw" else raw
            normalizePath(joined)
          }
          else -> continue
        } ?: continue
        resolveImportPath(resolved, files.keys)?.let(neighbors::add)
      }
    }
    return neighbors.toList()
  }

  /** Resolves an extension-less import path to the real project file key. */
  private fun resolveImportPath(base: String, knownPaths: Set<String>): String? {
    if (base in knownPaths) return base
    for (ext in listOf(".tsx", ".ts", ".jsx", ".js", ".css", ".json")) {
      if (base + ext in knownPaths) return base + ext
    }
    for (suffix in listOf("/index.tsx", "/index.ts", "/index.jsx", "/index.js")) {
      if (base + suffix in knownPaths) return base + suffix
    }
    return null
  }

  /** Scores one file against the keywords and the paths named in the text. */
  private fun scoreFile(path: String, content: String, keywords: List<String>, hardPaths: Set<String>): Int {
    if (path in hardPaths) return Int.MAX_VALUE // hard anchors always go in
    val lowercasePath = path.lowercase()
    val text = content.lowercase()
    var score = 0
    for (keyword in keywords) {
      if (lowercasePath.contains(keyword)) score += 20
      // Count up to 5 occurrences.
      var count = 0
      var idx = 0
      while (true) {
        idx = text.indexOf(keyword, startIndex = idx)
        if (idx < 0) break
        count++
        if (count >= 5) break
        idx += keyword.length
      }
      score += count * 2
    }
    return score
  }

  /**
   * Renders a set of files in the `// FILE: path` block format.
   * Files outside `src/` sort first, then by path.
   */
  private fun serializeFiles(files: Map<String, String>): String {
    return files.entries
      .sortedWith(compareBy<Map.Entry<String, String>>({ it.key.startsWith("src/") }, { it.key }))
      .joinToString("\n\n") { (path, content) -> "// FILE: $path\n$content" }
  }

  /** File blocks preceded by a note listing every project file that is NOT attached. */
  private fun serializeWithOmitted(picked: Map<String, String>, omitted: List<String>): String {
    val body = serializeFiles(picked)
    if (omitted.isEmpty()) return body
    return buildString {
      append("// NOTE: ${omitted.size} additional files in this project are not shown to save tokens.\n")
      append("// If you need to edit any of them, just name it (e.g. // FILE: src/pages/Login.tsx)\n")
      append("// and return its full new contents; unchanged files are preserved as-is.\n")
      append("// Available omitted files:\n")
      omitted.take(80).forEach { append("//   $it\n") }
      if (omitted.size > 80) append("//   ...and ${omitted.size - 80} more\n")
      append("\n")
      append(body)
    }
  }

  /** Serialises every file — used when the project is smaller than the budget. */
  private fun serializeAll(files: Map<String, String>) = serializeFiles(files)

  /** Finds the files declaring the components named in the error's stack frames. */
  private fun findComponentFiles(errorText: String, files: Map<String, String>): Set<String> {
    // Only run the stack-frame scan when the error text hints at one.
    if (!errorText.contains("Component stack", ignoreCase = true) &&
      !STACK_FRAME_REGEX.containsMatchIn(errorText)
    ) {
      return emptySet()
    }
    val symbols = STACK_FRAME_REGEX.findAll(errorText)
      .map { it.groupValues[1] }
      .filter { it !in setOf("AppmintBoundary", "StrictMode", "Fragment", "Suspense", "Router", "Routes", "Route", "BrowserRouter") }
      .distinct()
      .take(4)
      .toList()
    if (symbols.isEmpty()) return emptySet()

    val matches = mutableSetOf<String>()
    for (symbol in symbols) {
      val name = Regex.escape(symbol)
      val declaration = Regex("""\b(?:function\s+$name\b|const\s+$name\s*[=:]|class\s+$name\b)""")
      val entry = files.entries.firstOrNull { (path, content) ->
        (path.endsWith(".tsx") || path.endsWith(".jsx") || path.endsWith(".ts") || path.endsWith(".js")) &&
          declaration.containsMatchIn(content)
      }
      entry?.let { matches.add(it.key) }
    }
    return matches
  }

  private fun extractKeywords(text: String): List<String> {
    val rawTokens = Regex("""[A-Za-z0-9_/.\-]+""").findAll(text)
      .map { it.value.lowercase() }
      .filter { it.length >= 3 && it !in STOP_WORDS }
      .toList()
    // Dedupe while preserving order.
    val seen = HashSet<String>()
    return rawTokens.filter(seen::add)
  }

  private fun findMentionedPaths(text: String, knownPaths: Set<String>): Set<String> {
    val hits = HashSet<String>()
    for (path in knownPaths) {
      if (text.contains(path)) hits.add(path)
    }
    return hits
  }

  /** Normalises `src/./foo/../bar` style paths; returns null if the path escapes the project root. */
  private fun normalizePath(path: String): String? {
    val segments = mutableListOf<String>()
    for (raw in path.split('/')) {
      when (raw) {
        "", "." -> continue
        ".." -> {
          if (segments.isEmpty()) return null
          segments.removeAt(segments.lastIndex)
        }
        else -> segments.add(raw)
      }
    }
    return segments.joinToString("/")
  }

  /** Outcome of a pick. */
  data class Pick(
    val serialized: String,
    val includedFiles: List<String>,
    val omittedFiles: List<String>,
    val totalChars: Int,
  )
}
