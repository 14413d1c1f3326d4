package app.core

import kotlin.comparisons.compareValues

/**
 * Vite project scaffolding: entry/html resolution, config injection,
 * build-tool config generation. Stateless — receives data, returns data.
 */
internal object ViteScaffold {

    // ─── Compiled regex patterns ─────────────────────────────────────────

    val viteConfigPattern = Regex("^vite\\.config\\.(m?[jt]s)$", RegexOption.IGNORE_CASE)
    val tsconfigPattern = Regex("^tsconfig(\\.\\w+)?\\.json$", RegexOption.IGNORE_CASE)
    val postcssTailwindPattern = Regex("^(postcss|tailwind)\\.config\\.\\w+$", RegexOption.IGNORE_CASE)
    private val entryCandidates = listOf("src/main.tsx", "src/main.ts", "src/main.jsx", "src/main.js")
    private val importingFilePattern = Regex("", RegexOption.IGNORE_CASE)

    // Default config files written by addScaffoldFiles
    private const val DEFAULT_VITE_CONFIG =
        "import { defineConfig } from \"vite\";\nimport react from \"@vitejs/plugin-react\";\nimport path from \"node:path\";\nexport default defineConfig(({ mode }) => {\n  const dev = mode === \"development\" || process.env.NODE_ENV === \"development\";\n  return {\n    plugins: [react()],\n    resolve: { alias: { \"@\": path.resolve(__dirname, \"src\") } },\n    define: { \"process.env.NODE_ENV\": JSON.stringify(dev ? \"development\" : \"production\") },\n    build: { target: \"es2017\", outDir: \"dist\", emptyOutDir: true, minify: !dev, rollupOptions: { output: { inlineDynamicImports: true } } }\n  };\n});\n"

    private const val DEFAULT_TSCONFIG =
        "{\n  \"compilerOptions\": {\n    \"target\": \"ES2020\",\n    \"lib\": [\"ES2020\", \"DOM\", \"DOM.Iterable\"],\n    \"module\": \"ESNext\",\n    \"moduleResolution\": \"bundler\",\n    \"jsx\": \"react-jsx\",\n    \"strict\": true,\n    \"esModuleInterop\": true,\n    \"skipLibCheck\": true,\n    \"baseUrl\": \".\",\n    \"paths\": { \"@/*\": [\"src/*\"] }\n  },\n  \"include\": [\"src\"]\n}\n"

    // ─── Source root detection ────────────────────────────────────────

    /** Validate and clean up a candidate source-dir value. Returns null if unsafe or invalid. */
    private fun sanitizeSourceDir(s: String): String? {
        val d = s.trim().removePrefix("./").removeSuffix("/*").removeSuffix("*").removeSuffix("/")
        if (d.startsWith("/") || d.split(*charArrayOf()).any { it == ".." }) return null
        if (d == ".") return ""
        return d
    }

    /**
     * Detects the source root from the vite `@` alias or from tsconfig/jsconfig files.
     * Defaults to "src".
     */
    fun detectSourceRoot(files: Map<String, String>): String {
        // 1) vite.config: @ alias
        val vite = files.entries.firstOrNull { viteConfigPattern.matches(it.key) }?.value
        if (vite != null) {
            // @: path.resolve(__dirname, "src")
            Regex("""['"]?@['"]?\s*:\s*path\.resolve\(\s*__dirname\s*(?:,\s*['"]([^'"]*)['"])?\s*\)""")
                .find(vite)?.let { m -> sanitizeSourceDir(m.groupValues[1].ifEmpty { "." })?.let { return it } }
            // @: fileURLToPath(new URL("src", import.meta.url))
            Regex("""['"]?@['"]?\s*:\s*fileURLToPath\(\s*new URL\(\s*['"]([^'"]+)['"]\s*,\s*import\.meta\.url""")
                .find(vite)?.let { m -> sanitizeSourceDir(m.groupValues[1])?.let { return it } }
        }

        // 2) tsconfig / jsconfig files, tsconfig.json first
        files.entries
            .filter { it.key.matches(Regex("^(tsconfig[\\w.-]*|jsconfig)\\.json$")) }
            .sortedWith(TsconfigFirstComparator())
            .forEach { (_, content) ->
                Regex("")
                    .find(content)?.let { m -> sanitizeSourceDir(m.groupValues[1])?.let { return it } }
            }

        return "src"
    }

    private class TsconfigFirstComparator : Comparator<Map.Entry<String, String>> {
        override fun compare(o1: Map.Entry<String, String>, o2: Map.Entry<String, String>): Int {
            val p1 = if (o1.key == "tsconfig.json") 0 else 1
            val p2 = if (o2.key == "tsconfig.json") 0 else 1
            return compareValues(p1, p2)
        }
    }

    // ─── index.html ──────────────────────────────────────────────────

    /**
     * Builds a minimal index.html with the given title (angle brackets removed,
     * "App" when blank) that loads [entryPoint] as a module script.
     */
    fun buildIndexHtml(title: String, entryPoint: String): String {
        val safeTitle = title.replace("<", "").replace(">", "")
        return """
<!doctype html>
<html lang="en">
  <head>
    <meta charset="UTF-8" />
    <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover" />
    <meta name="theme-color" content="#111827" />
    <title>${safeTitle.ifBlank { "App" }}</title>
  </head>
  <body>
    <div id="root"></div>
    <script type="module" src="/${entryPoint.removePrefix("/")}"></script>
  </body>
</html>
""".trimStart()
    }

    // ─── File injection ──────────────────────────────────────────────

    /**
     * For projects with a package.json: replaces vite, tsconfig and postcss/tailwind
     * configs with the defaults and writes an index.html when it is missing or invalid.
     * Returns [files] itself when nothing changed.
     */
    fun addScaffoldFiles(files: Map<String, String>): Map<String, String> {
        if (files.isEmpty()) return files
        val hasPackageJson = files.keys.any { it.equals("package.json", ignoreCase = true) }
        if (!hasPackageJson) return files
        var changed = false
        val result = LinkedHashMap<String, String>(files.size + 3)

        // Copy all existing files
        for ((key, value) in files) {
            val cleanKey = key.removePrefix("./")
            // Drop existing vite, tsconfig and postcss/tailwind configs
            if (cleanKey.matches(viteConfigPattern) ||
                cleanKey.matches(tsconfigPattern) ||
                cleanKey.matches(postcssTailwindPattern)
            ) {
                changed = true
                continue
            }
            result[key] = value
        }

        // vite.config.ts
        if (result["vite.config.ts"] != DEFAULT_VITE_CONFIG) {
            result["vite.config.ts"] = DEFAULT_VITE_CONFIG
            changed = true
        }

        // tsconfig.json
        if (result["tsconfig.json"] != DEFAULT_TSCONFIG) {
            result["tsconfig.json"] = DEFAULT_TSCONFIG
            changed = true
        }

        // index.html + entry
        val entryPoint = entryCandidates.firstOrNull { result.containsKey(it) }
        val html = result["index.html"]
        if (entryPoint != null && (html == null || !isValidIndexHtml(html))) {
            result["index.html"] = buildIndexHtml(appNameFromPackageJson(result["package.json"]), entryPoint)
            changed = true
        }
        return if (changed) result else files
    }

    // ─── CSS injection ───────────────────────────────────────────────

    /**
     * Ensure the entry file imports the project CSS. Uses src/index.css, or else the
     * least nested .css file under src/. Nothing changes if an import of it already exists.
     */
    fun injectCssImport(files: Map<String, String>, entryPoint: String): Map<String, String> {
        val cssPath = files.keys.firstOrNull { it.equals("src/index.css", ignoreCase = true) }
            ?: files.keys.filter { it.startsWith("src/", ignoreCase = true) && it.endsWith(".css", ignoreCase = true) }
                .minByOrNull { it.count { ch -> ch == '/' } } ?: return files

        // Already imported?
        val escapedCssName = Regex.escape(cssPath.substringAfterLast('/'))
        val existingImport = Regex("""import\s+["'][^"']*$escapedCssName""" + "")
        if (files.any { (path, content) ->
                path.contains(importingFilePattern) && existingImport.containsMatchIn(content)
            }
        ) return files

        val content = files[entryPoint] ?: return files
        val importLine = "import \"${relativeImportPath(entryPoint, cssPath)}\";\n"
        val newFiles = LinkedHashMap(files)
        newFiles[entryPoint] = importLine + content
        return newFiles
    }

    // ─── Validation helpers ──────────────────────────────────────────

    /**
     * Checks that index.html is a valid module entry document: it must look like an
     * HTML document (starts with <!doctype or contains <html) and contain a module
     * <script> with a src attribute.
     */
    internal fun isValidIndexHtml(html: String): Boolean {
        val t = html.trim()
        if (!t.startsWith("<!doctype", ignoreCase = true) && !t.contains("<html", ignoreCase = true)) return false
        val scriptTagRe = Regex("<script\\b(?=[^>]*\\btype\\s*=\\s*[\"']module[\"'])(?=[^>]*\\bsrc\\s*=)[^>]*>", RegexOption.IGNORE_CASE)
        return scriptTagRe.containsMatchIn(t)
    }

    private fun relativeImportPath(fromFile: String, toFile: String): String {
        val fromDir = fromFile.substringBeforeLast('/', "")
        return if (fromDir.isNotEmpty() && toFile.startsWith("$fromDir/"))
            "./${toFile.removePrefix("$fromDir/")}"
        else "./${toFile.substringAfterLast('/')}"
    }

    // ─── Config generation ───────────────────────────────────────────

    fun appNameFromPackageJson(packageJson: String?): String {
        if (packageJson == null) return "App"
        val name = Regex(""""name"\s*:\s*"([^"]+)"""").find(packageJson)?.groupValues?.get(1) ?: return "App"
        return name.split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            .ifBlank { "App" }
    }

    fun buildTsconfigWithAlias(aliasDir: String): String = DEFAULT_TSCONFIG
        .replace(
            """"@/*": ["src/*"]""",
            if (aliasDir.isEmpty()) "" else "" + aliasDir + ""
        )

    fun buildViteConfigWithAlias(aliasDir: String): String = DEFAULT_VITE_CONFIG
        .replace(
            """path.resolve(__dirname, "src")""",
            if (aliasDir.isEmpty()) """path.resolve(__dirname)""" else """path.resolve(__dirname, "$aliasDir")"""
        )
}
