package app.core

/** AI providers whose keys and models AiKeyStore keeps; APPMINT is the app's own backend. */
enum class AiProvider {
    APPMINT, OPENAI, CLAUDE, GROQ, GROK, DEEPSEEK, OPENROUTER, CLOUDFLARE, ARENA;

    /** Replies from the app's own backend carry the brand name instead of the vendors' names. */
    fun shouldRewriteVendorNames(): Boolean = this == APPMINT

    /** The app's own backend needs no key; any other provider counts once a key is stored for it. */
    fun isConfigured(): Boolean = this == APPMINT || AiKeyStore.peek()?.hasProviderKey(this) == true

    /** The name shown to the user. */
    fun displayName(): String = when (this) {
        APPMINT -> "Lumen"
        OPENAI -> "OpenAI"
        CLAUDE -> "Claude"
        GROQ -> "Groq"
        GROK -> "Grok"
        DEEPSEEK -> "DeepSeek"
        OPENROUTER -> "OpenRouter"
        CLOUDFLARE -> "Cloudflare"
        ARENA -> "Arena"
    }

    companion object {
        fun fromName(name: String): AiProvider? = entries.firstOrNull { it.name == name }
    }
}
