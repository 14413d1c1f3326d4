package app.core

/**
 * Pulls the project files a build or type error names out of its text, in the order they appear:
 * `src/App.tsx:3:14`, `/…/projects/<id>/src/App.tsx`, `src/App.tsx(14,7)`, `"src/x.ts"`. Paths are
 * made project-relative; node_modules paths are left out.
 */
object ErrorPathParser {
    private val PATH = Regex("""(?:[A-Za-z]:)?[\w@.\-/\\]*[\w@\-]\.(?:tsx|ts|jsx|js|mjs|cjs|css|json|html|vue|svelte)\b""")

    fun extractPaths(errorText: String): List<String> {
        val out = LinkedHashSet<String>()
        for (m in PATH.findAll(errorText)) {
            var p = m.value.replace('\\', '/')
            if (p.contains("node_modules/")) continue
            val projects = p.indexOf("/sandbox/projects/")
            p = when {
                projects >= 0 -> p.substring(projects + "/sandbox/projects/".length).substringAfter('/')
                p.startsWith("/") && p.contains("/src/") -> "src/" + p.substringAfterLast("/src/")
                else -> p
            }
            p = p.removePrefix("./").trimStart('/')
            if (p.isNotEmpty() && "://" !in m.value) out += p
        }
        return out.toList()
    }
}
