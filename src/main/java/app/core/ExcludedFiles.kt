package app.core

/**
 * Code blocks of an AI reply that are not project files: empty blocks, shell commands to run
 * (`npm install …`, `cd app`) and folder-tree sketches (`├── src`).
 */
object ExcludedFiles {
    private val COMMAND = Regex("""^\s*(?:\$\s*)?(?:npm|npx|yarn|pnpm|cd|mkdir|git|node)\b""")
    private val TREE = Regex("""^[\s│|]*(?:├──|└──|\|--|`--)""")

    fun isExcluded(content: String): Boolean {
        val lines = content.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return true
        return lines.all { COMMAND.containsMatchIn(it) } || lines.count { TREE.containsMatchIn(it) } * 2 >= lines.size
    }
}
