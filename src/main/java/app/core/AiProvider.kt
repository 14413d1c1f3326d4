package app.core

/** AI providers whose keys and models AiKeyStore keeps; APPMINT is the app's own backend. */
enum class AiProvider {
    APPMINT, OPENAI, CLAUDE, GROQ, GROK, DEEPSEEK, OPENROUTER, CLOUDFLARE, ARENA;

    /** Replies from the app's own backend carry the brand name instead of the vendors' names. */
    fun shouldRewriteVendorNames(): Boolean = this == APPMINT

    companion object {
        fun fromName(name: String): AiProvider? = entries.firstOrNull { it.name == name }
    }
}
