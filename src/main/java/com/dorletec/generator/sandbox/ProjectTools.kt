package com.dorletec.generator.sandbox

import java.io.File

/**
 * Tools to inspect, edit, and type-check a project's source tree.
 *
 * All file paths provided are relative to the project root. Those that would escape
 * the root are rejected.
 */
class ProjectTools(
    private val store: ProjectStore,
    private val tsc: TypecheckRunner,
    private val project: ProjectStore.Project,
) {

    /** Files written during this run. */
    val touchedFiles = LinkedHashSet<String>()

    /** Latest `tsc` report, populated by [typecheck] and [writeFile]. */
    var latestTypecheck: TypecheckRunner.TypecheckReport? = null

    // ---- file ops -------------------------------------------------------

    /** Lists all files under [subdir] (project-relative), skipping node_modules. Returns
     *  project-relative paths, not file contents. */
    fun listSourceFiles(subdir: String = ""): List<String> {
        // A path that escapes the project gives the same empty list as a missing directory.
        val root = resolvePath(subdir) ?: return emptyList()
        if (!root.exists()) return emptyList()
        // The walk still descends into node_modules. Its entries are dropped afterwards by the
        // path filter.
        return root.walkTopDown().filter { it.isSourceFile() }
            .map { it.relativePath() }
            .toList()
    }

    /** Returns the text of a project file, truncated after [maxBytes] characters. */
    fun readFile(path: String, maxBytes: Int = 32_768): SandboxResult<String> {
        val file = resolvePath(path) ?: return SandboxResult.Failure("path escapes project")
        if (!file.isFile) return SandboxResult.Failure("not a file: $path")
        val text = file.readText()
        // Counts UTF-16 chars. For example, a 40,000-char file returns its first 32,768 chars plus
        // the marker.
        return SandboxResult.Success(
            if (text.length > maxBytes) text.substring(0, maxBytes) + "\n…truncated" else text,
        )
    }

    /** Case-sensitive substring search across the project's files, skipping node_modules.
     *  Returns up to [maxHits] (path, 1-based line#, trimmed line-text capped at 200 chars)
     *  hits. */
    fun searchFiles(needle: String, maxHits: Int = 40): List<Hit> {
        // A blank needle would match every line, so it yields no hits.
        if (needle.isBlank()) return emptyList()
        val results = mutableListOf<Hit>()
        val root = project.rootDir
        for (file in root.walkTopDown().filter { it.isSearchableFile() }) {
            val rel = file.relativeTo(root).invariantSeparatorsPath
            var lineNo = 0
            // Stream the file line-by-line so we don't pull whole files into memory.
            file.useLines { lines ->
                for (line in lines) {
                    lineNo++
                    if (results.size >= maxHits) return results
                    if (line.contains(needle)) {
                        results.add(Hit(rel, lineNo, line.trim().take(200)))
                    }
                }
            }
        }
        return results
    }

    /** Overwrites the file with [contents] and optionally immediately type-checks. Returns
     *  the typecheck report if [autoTypecheck] is true, otherwise an empty success. */
    suspend fun writeFile(
        path: String,
        contents: String,
        autoTypecheck: Boolean,
    ): SandboxResult<TypecheckRunner.TypecheckReport?> {
        val file = resolvePath(path) ?: return SandboxResult.Failure("path escapes project")
        file.parentFile?.mkdirs()
        file.writeText(contents)
        // The path is stored as given, so "a/../b.ts" and "b.ts" are separate entries. The set
        // keeps first-write order.
        touchedFiles += path
        if (!autoTypecheck) return SandboxResult.Success(null)
        // A failed typecheck leaves the previous report in latestTypecheck, which may then predate
        // this write.
        return tsc.typecheck(project).also {
            if (it is SandboxResult.Success) latestTypecheck = it.value
        }
    }

    /** Runs the type checker and returns its report. Caches a successful result on
     *  [latestTypecheck]. */
    suspend fun typecheck(): SandboxResult<TypecheckRunner.TypecheckReport> {
        val result = tsc.typecheck(project)
        if (result is SandboxResult.Success) latestTypecheck = result.value
        return result
    }

    // ---- helpers --------------------------------------------------------

    private fun resolvePath(rel: String): File? {
        val base = project.rootDir
        val candidate = File(base, rel).canonicalFile
        val basePrefix = base.canonicalFile.absolutePath + File.separator
        val candidateAbs = candidate.absolutePath
        return if (candidateAbs.startsWith(basePrefix) || candidate == base.canonicalFile) candidate else null
    }

    private fun File.isSourceFile(): Boolean {
        if (!isFile) return false
        // Only a node_modules with separators on both sides is excluded. A file named
        // node_modules, or "my_node_modules", is kept.
        if (absolutePath.contains("${File.separator}node_modules${File.separator}")) return false
        return true
    }

    /** Regular files outside node_modules, checked against the file's own path. */
    private fun File.isSearchableFile(): Boolean {
        if (!isFile) return false
        if (path.contains("${File.separator}node_modules${File.separator}")) return false
        return true
    }

    private fun File.relativePath(): String = relativeTo(project.rootDir).invariantSeparatorsPath

    data class Hit(val path: String, val line: Int, val text: String)
}
