package app.core

/**
 * Detects imports of and references to image files that do not exist in the
 * project. Each one is reported as a directive to replace the reference with
 * the `appmintMedia` helper and to declare the image in the top-level
 * `appmint_media.json` instead of creating the file.
 */
object MissingImageChecker {

    val IMAGE_EXTENSIONS = setOf(
        "png", "jpg", "jpeg", "gif", "", "avif", "bmp", "", "", "",
    )

    val IMPORT_PATTERN = Regex(
        "(?:import\\s[^'\"\\n]*?from\\s*|import\\s*\\(?\\s*|require\\(\\s*|new\\s+URL\\(\\s*)" +
            "['\"]([^'\"\\n]+\\.(?:png|jpe?g|gif|webp|avif|bmp|mp4|webm|mov))(?:\\?[^'\"]*)?['\"]",
        RegexOption.IGNORE_CASE,
    )

    val ALT_IMPORT_PATTERN = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    data class Result(val violations: List<String>)

    /**
     * Scan the `src/` files and `index.html` for image references whose target
     * does not exist in [files]. Violations are returned as directive sentences.
     */
    fun findMissingImages(files: Map<String, String>): Result {
        val sourceExt = setOf("", "", "", "", "", "")
        val existing = files.keys.map { normalizePath(it) }.toHashSet()
        val violations = mutableListOf<String>()

        for ((rawPath, content) in files) {
            val path = rawPath.replace('\\', '/')
            if (!path.startsWith("src/") && !path.startsWith("index.html")) continue
            if (path.substringAfterLast('.').lowercase() !in sourceExt) continue

            val refs = buildSet {
                IMPORT_PATTERN.findAll(content).forEach { add(it.groupValues[1]) }
                ALT_IMPORT_PATTERN.findAll(content).forEach { add(it.groupValues[1]) }
            }
            for (ref in refs) {
                if (ref.startsWith("http://") || ref.startsWith("https://") || ref.startsWith("data:")) continue
                val ext = ref.substringAfterLast('.').substringBefore('?').lowercase()
                if (ext !in IMAGE_EXTENSIONS) continue
                if (!referenceExists(ref, path, existing)) {
                    val mediaName = toMediaName(ref)
                    violations.add(
                        "$path imports the image file `$ref`, which does not exist " +
                            "and will NEVER be generated — images are not files in " +
                            "this project. Do NOT create the file and do NOT keep the " +
                            "import. Replace it with the media contract: `import { " +
                            "appmintMedia } from \"@/lib/appmintMedia\"` and use `appmintMedia(\"" +
                            "$mediaName\")` where the file was used (e.g. <img " +
                            "src={appmintMedia(\"$mediaName\")} alt=\"…\"/>), then declare `$mediaName` in " +
                            "the top-level appmint_media.json (kind \"image\", an aspect, and " +
                            "a vivid prompt) so AppMint generates it at build time. " +
                            "Keep every other file untouched.",
                    )
                }
            }
        }
        return Result(violations)
    }

    // ── Path helpers ──────────────────────────────────────────────────────

    fun resolveRelativePath(dir: String, rel: String): String {
        val parts = if (dir.isEmpty()) mutableListOf() else dir.split(*charArrayOf()).toMutableList()
        for (seg in rel.split(*charArrayOf())) {
            when (seg) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(seg)
            }
        }
        return parts.joinToString("/")
    }

    fun normalizePath(path: String): String =
        path.replace('\\', '/').removePrefix("./").removePrefix("/")

    /** Does the image reference resolve to a file in [present]? `@/` maps to
     *  `src/`, a leading `/` to `public/` and the bare path, and relative paths
     *  resolve from the importing file's directory. */
    fun referenceExists(ref: String, fromFile: String, present: Set<String>): Boolean {
        val clean = ref.substringBefore('?').substringBefore('#')
        val candidates = mutableListOf<String>()
        when {
            clean.startsWith("@/") -> candidates.add("src/" + clean.removePrefix("@/"))
            clean.startsWith("/src/") -> candidates.add(clean.removePrefix("/"))
            clean.startsWith("src/") -> candidates.add(clean)
            clean.startsWith("/") -> {
                // Root-absolute: check public/<path> and the bare path.
                candidates.add("public$clean"); candidates.add(clean.removePrefix("/"))
            }
            clean.startsWith("./") || clean.startsWith("../") -> {
                // Relative to the importing file, with `.` and `..` segments resolved.
                candidates.add(resolveRelativePath(fromFile.substringBeforeLast('/', ""), clean))
            }
            else -> candidates.add(clean)
        }
        if (candidates.isEmpty()) return false
        return candidates.any { present.contains(normalizePath(it)) }
    }

    /** Derives a media name of at most 40 characters from the file name in [ref]. */
    fun toMediaName(ref: String): String {
        val stem = ref.substringAfterLast('/').substringBeforeLast('.')
            .lowercase().replace(Regex(""), "").replace(Regex(""), "-").trim(*charArrayOf())
        if (stem.length >= 3) return stem.take(40)
        return "image-$stem".take(40).trimEnd(*charArrayOf())
    }
}
