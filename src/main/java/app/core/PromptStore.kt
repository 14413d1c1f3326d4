package app.core

/**
 * The system prompts the AI editors send, kept as one bundle. [ensureBundle] makes sure the bundle
 * is loaded before a request is built; it is built once per process.
 */
object PromptStore {

    @Volatile private var bundle: Map<String, String>? = null

    /** The loaded prompt bundle (prompt name to text), loading it on first use. */
    fun ensureBundle(): Map<String, String> =
        bundle ?: synchronized(this) { bundle ?: builtIn().also { bundle = it } }

    /** The prompt [name] from the bundle ("" when the bundle has none). */
    fun prompt(name: String): String = ensureBundle()[name].orEmpty()

    private fun builtIn(): Map<String, String> = mapOf(
        "edit" to "You edit an existing app. You get its files and an instruction. Change only what the " +
            "instruction needs and answer with every changed file in full, each as a fenced block whose " +
            "first line is `// FILE: <path>`.",
    )
}
