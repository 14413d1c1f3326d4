package app.core

/**
 * Maps OCR script keys to their model names, and detects the non-latin scripts a JS source
 * asks for.
 */
object OcrScriptRegistry {

    /** Script key to model name, in catalog order. */
    val modelNames: Map<String, String> = linkedMapOf(
        "latin" to "ocr",
        "devanagari" to "ocr_devanagari",
        "chinese" to "ocr_chinese",
        "japanese" to "ocr_japanese",
        "korean" to "ocr_korean"
    )

    /** Script keys in catalog order; `latin` is the always-on default. */
    private val scriptKeys: List<String> = modelNames.keys.toList()

    /** Build the comma-separated model-name list from a latin flag + a set of extra script keys. */
    fun joinModelNames(latin: Boolean, scripts: Collection<String>?): String {
        val names = mutableListOf<String>()
        if (latin) names.add(modelNames.getValue("latin"))
        // Walking the catalog keys rather than the argument keeps the output in catalog order and
        // drops duplicates. For example, latin plus {"korean", "chinese"} gives
        // "ocr,ocr_chinese,ocr_korean".
        for (key in scriptKeys) {
            if (key == "latin") continue
            // A null set or unknown keys add nothing, so latin=false with no known scripts returns
            // "".
            if (scripts?.contains(key) == true) names.add(modelNames.getValue(key))
        }
        return names.joinToString(",")
    }

    private val SCRIPT_TAG = Regex(
        """\bscript\s*:\s*['"`](devanagari|chinese|japanese|korean)['"`]""",
        RegexOption.IGNORE_CASE
    )
    private val PREPARE_CALL = Regex(
        """\b(?:prepareTextRecognition|prepare)\s*\(\s*['"`](devanagari|chinese|japanese|korean)['"`]""",
        RegexOption.IGNORE_CASE
    )

    /** The non-latin scripts (as registry keys) a JS source appears to request, e.g. `["devanagari"]`. */
    fun detectScripts(src: String): Set<String> {
        val found = mutableSetOf<String>()
        // IGNORE_CASE lets "Chinese" match, so the capture is lowercased to equal a registry key.
        SCRIPT_TAG.findAll(src).forEach { found.add(it.groupValues[1].lowercase()) }
        PREPARE_CALL.findAll(src).forEach { found.add(it.groupValues[1].lowercase()) }
        // Drops any capture that is not a registry key, so the result stays limited to the known
        // non-latin scripts.
        found.retainAll(modelNames.keys - "latin") // only known non-latin scripts
        return found
    }
}
