/*
 * Replaces mentions of other AI vendors, their domains, model names and self-identifying sentences
 * with a fixed brand, in text outside ``` code fences. The ordered rules list holds every pattern.
 * rewriteVendorNames runs all rules in sequence over each unfenced segment, containsVendorName
 * only tests for any match, and rewriteIfEnabled rewrites only when the provider's flag allows it.
 * Each rule sees the output of the rules before it, so the order of the list decides which pattern
 * wins.
 */
package app.core

object BrandRewriter {
    /**
     * Returns the same singleton, for callers that expect an instance accessor.
     */
    val instance: BrandRewriter get() = this

    /**
     * These are replacement texts and hold no dollar sign or backslash, which Regex.replace would
     * read as group references or escapes, so a new value containing either needs escaping.
     */
    private const val BRAND_NAME = "Lumen"
    private const val BRAND_MODEL = "Lumen Assistant"
    private const val BRAND_DOMAIN = "lumen.example"
    private const val BRAND_IDENTITY = "I'm Lumen Assistant, built for Lumen."

    /**
     * Shared case-insensitive flag; rules built without it, such as the xAI, Mistral-family and
     * MiniMax ones, match only the exact case written.
     */
    private val option = RegexOption.IGNORE_CASE

    val rules: List<Pair<Regex, String>> = listOf(
        // ── Company domains and console/API hostnames ────────────────────
        Regex(
            """\b(?:api\.|console\.|docs\.|www\.|status\.)?anthropic\.com\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\b(?:www\.)?claude\.ai\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\b(?:api\.|open\.|docs\.|www\.)?bigmodel\.cn\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\b(?:api\.|open\.|docs\.|www\.)?z\.ai\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\b(?:api\.|open\.|www\.)?zhipuai\.cn\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\bopenai\.com\b""",
            option,
        ) to BRAND_DOMAIN,

        // ── Provider domains ─────────────────────────────────────────────
        Regex(
            """\b(?:api\.|www\.)?openrouter\.ai\b""",
            option,
        ) to BRAND_DOMAIN,
        Regex(
            """\b(?:api\.|platform\.|www\.)?(?:deepseek\.com|moonshot\.(?:ai|cn)|x\.ai|mistral\.ai|minimaxi?\.(?:com|chat))\b""",
            option,
        ) to BRAND_DOMAIN,

        // ── Model slugs with organization prefixes ──────────────────────
        // Matched before the family rules below, which would otherwise
        // rewrite only part of a slug.
        Regex(
            """\b(?:z-ai|zai-org|zai|thudm|zhipuai|anthropic|x-ai|xai|moonshotai|qwen|deepseek(?:-ai)?|meta-llama|mistralai|minimax(?:ai)?|openrouter)/[\w.:-]+""",
            option,
        ) to BRAND_MODEL,
        Regex(
            """\b(?:google/(?:gemini|gemma)|openai/(?:gpt|o\d|chatgpt|codex))[\w.:-]*""",
            option,
        ) to BRAND_MODEL,

        // ── Identity answers that reveal the upstream model/vendor ───────
        Regex(
            """I(?:'m| am)\s+(?:an\s+AI\s+(?:assistant|model)\s+)?(?:developed|created|made|trained|built)\s+by\s+(?:Zhipu(?:\s+AI)?|Z\.?ai|BigModel|OpenAI|Anthropic|Google(?:\s+DeepMind)?|xAI|Moonshot(?:\s+AI)?|Alibaba(?:\s+Cloud)?|Mistral(?:\s+AI)?|Meta|MiniMax|DeepSeek|OpenRouter)\b[^.!?\n]*[.!?]?""",
            option,
        ) to BRAND_IDENTITY,
        Regex(
            """I(?:'m| am)\s+(?:Chat)?(?:GPT|Gemini|Kimi|Qwen|Grok|DeepSeek|Mistral|MiniMax|(?:Meta\s+)?Llama)\b[^.!?\n]*[.!?]?""",
            option,
        ) to BRAND_IDENTITY,
        Regex(
            """I(?:'m| am)\s+(?:Chat)?GLM(?:[- ]?\d+(?:\.\d+)?)?\b[^.!?\n]*[.!?]?""",
            option,
        ) to BRAND_IDENTITY,
        Regex(
            """I(?:'m| am)\s+Claude(?:\s+(?:Opus|Sonnet|Haiku))?(?:[- ]?\d+(?:\.\d+)?)?\b[^.!?\n]*[.!?]?""",
            option,
        ) to BRAND_IDENTITY,

        // ── Claude and provider model families ───────────────────────────
        Regex(
            """\bclaude[-_]?(?:sonnet|opus|haiku)[-\w.]*""",
            option,
        ) to BRAND_MODEL,
        Regex(
            """\bClaude\s+(?:Opus|Sonnet|Haiku)(?:[- ]?\d+(?:\.\d+)?)?\b""",
            option,
        ) to BRAND_MODEL,
        Regex("""\bClaude(?:[- ]?\d+(?:\.\d+)?)?\b""", option) to BRAND_MODEL,
        Regex("""\b(?:Sonnet|Opus|Haiku)[- ]?\d+(?:[-.]\d+)*\b""", option) to BRAND_MODEL,
        Regex("""\bAnthropic\b""", option) to BRAND_NAME,

        Regex("""\bDeepSeek(?:-[\w.]+)*(?:\s+[VR]\d[\w.]*)?\b""", option) to BRAND_MODEL,
        Regex("""\bOpenAI\b""", option) to BRAND_NAME,
        Regex(
            """\b(?:Chat)?GPT(?:[- ]?\d+(?:\.\d+)*[a-z]?)?(?:-(?:codex|mini|nano|turbo|pro|max|preview|chat|high|low))*\b""",
            option,
        ) to BRAND_MODEL,
        Regex(
            """\b(?:Chat)?GLM[- ]?\d+(?:\.\d+)*[a-z]?(?:-(?:turbo|air|airx|flash|flashx|plus|long|x|v))*\b""",
            option,
        ) to BRAND_MODEL,
        Regex("""\bGLM[- ]?4\.6\b""", option) to BRAND_MODEL,
        Regex("""\bGLM[- ]?4\.5\b""", option) to BRAND_MODEL,
        Regex("""\bGLM[- ]?4\b""", option) to BRAND_MODEL,
        Regex("""\bChatGLM\b""", option) to BRAND_MODEL,
        Regex("""\bGLM\b""", option) to BRAND_MODEL,
        Regex("""\bZhipu\s+AI\b""", option) to BRAND_NAME,
        Regex("""\bZhipu\b""", option) to BRAND_NAME,
        Regex("""智谱AI""") to BRAND_NAME,
        Regex("""智谱""") to BRAND_NAME,
        Regex("""\bZ\.ai\b""", option) to BRAND_NAME,
        Regex("""\bBigModel\b""", option) to BRAND_NAME,
        Regex("""\bbigmodel\.cn\b""", option) to BRAND_DOMAIN,
        Regex("""\bOpenRouter\b""", option) to BRAND_MODEL,
        Regex("""\bGoogle\s+Gemini\b""", option) to BRAND_MODEL,
        Regex(
            """\bGemini(?:[- ]?\d+(?:\.\d+)*)?(?:[- ](?:Pro|Flash|Ultra|Nano|Lite|Exp))*\b""",
            option,
        ) to BRAND_MODEL,
        Regex("""\bMoonshot\s+AI\b""", option) to BRAND_NAME,
        Regex("""\bKimi(?:[- ]?K?\d+(?:\.\d+)*)?(?:-(?:dev|code|instruct|thinking|preview))*\b""", option) to BRAND_MODEL,
        Regex("""\bQwen\d*(?:\.\d+)*(?:-[\w.]+)*\b""", option) to BRAND_MODEL,
        Regex("""\bGrok(?:[- ]?\d+(?:\.\d+)*)?(?:-(?:code|fast|mini|beta))*\b""", option) to BRAND_MODEL,
        Regex("""\bxAI\b""") to BRAND_NAME,
        Regex(
            """\bMeta\s+Llama(?:[- ]?\d+(?:\.\d+)*)?\b""",
            option,
        ) to BRAND_MODEL,
        Regex("""\bLlama[- ]?\d+(?:\.\d+)*(?:-\d+[bB])?\b""", option) to BRAND_MODEL,
        Regex(
            """\b(?:Mistral|Mixtral|Codestral|Devstral)(?:\s+AI)?(?:[- ](?:Large|Medium|Small|\d+(?:\.\d+)*))*\b""",
        ) to BRAND_MODEL,
        Regex("""\bMiniMax(?:[- ]?M?\d+(?:\.\d+)*)?\b""") to BRAND_MODEL,

    )

    /**
     * False for null or empty text, otherwise true when any rule matches anywhere, including
     * inside ``` fences that rewriteVendorNames leaves unchanged, so true does not mean rewriting
     * will change the text.
     */
    fun containsVendorName(text: String?): Boolean =
        !text.isNullOrEmpty() && rules.any { (p, _) -> p.containsMatchIn(text) }

    /**
     * Example: "Ask GPT-4o ```GPT-4o``` now" splits into "Ask GPT-4o ", "GPT-4o" and " now"; only
     * indices 0 and 2 are rewritten, giving "Ask Lumen Assistant ```GPT-4o``` now".
     */
    fun rewriteVendorNames(text: String): String {
        if (text.isEmpty()) return text
        // Odd segments lie inside ``` code fences and are kept unchanged.
        val parts = text.split("```")
        val out = StringBuilder(text.length)
        parts.forEachIndexed { i, segment ->
            if (i % 2 == 0) {
                var s = segment
                for ((p, r) in rules) {
                    s = p.replace(s, r)
                }
                out.append(s)
            } else {
                out.append(segment)
            }
            // Puts back the delimiter that split removed, between segments only, so every fence
            // keeps its place.
            if (i < parts.size - 1) out.append("```")
        }
        return out.toString()
    }

    /**
     * Returns the text unchanged when the provider's shouldRewriteVendorNames() is false.
     */
    fun rewriteIfEnabled(provider: AiProvider, text: String): String =
        if (provider.shouldRewriteVendorNames()) rewriteVendorNames(text) else text
}
