package app.core

/**
 * Pure string classification of a JS error description: decide whether it
 * looks like a syntax error caused by unsupported syntax, and compute a
 * stable signature so functionally-identical errors can be compared.
 */
object ErrorClassifier {

    // -----------------------------------------------------------------
    // Syntax-Error Detector
    //
    // Only fires on known-unsupported syntax markers, NOT runtime errors.
    // -----------------------------------------------------------------

    /** Markers of syntax the JS parser rejects. Match is case-insensitive
     *  against the raw error text. */
    private val SYNTAX_ERROR_MARKERS: List<String> = listOf(
        "Unexpected token '?'",
        "Unexpected token '?.'",
        "Unexpected token '??'",
        "Unexpected token '?\u200B'",         // U+200B zero-width space
        "Unexpected token '#'",
        "invalid group specifier name",
        "Unexpected token '||='",
        "Unexpected token '&&='",
        "Unexpected token '??='",
    )

    /**
     * Returns true only when [raw] mentions "SyntaxError" and contains one of
     * the unsupported-syntax markers.
     */
    fun isSyntaxError(raw: String): Boolean {
        // Text that contains a marker but not "SyntaxError" is rejected, so runtime errors never
        // count.
        if (!raw.contains("SyntaxError", ignoreCase = true)) return false
        // Each marker includes its closing quote. "'?.'" therefore does not match "'?'" and needs
        // its own entry.
        return SYNTAX_ERROR_MARKERS.any { raw.contains(it, ignoreCase = true) }
    }

    // -----------------------------------------------------------------
    // Error Signature
    // -----------------------------------------------------------------

    /**
     * Strip variable noise (ANSI codes, URLs, hex addresses, line:column
     * suffixes) so functionally-identical errors produce identical strings.
     *
     * Prefers structured patterns (read-undefined property, React #31,
     * React #185 max-update-depth) so minified-vs-dev variants normalise to
     * the same signature. Falls back to a collapsed + truncated raw message.
     */
    fun toErrorSignature(raw: String): String {
        // Truncation to 600 chars runs before the replacements. The result is further capped at
        // 160 chars.
        val cleaned = raw
            .take(600)
            .replace(ANSI_ESCAPE, "")               // ANSI colour codes
            .replace(URL_PATTERN, "<url>")          // http:// and https:// URLs
            .replace(HEX_ADDRESS, "<addr>")         // 0xDEADBEEF
            .replace(LINE_COLUMN, "")               // strip bundle:123:45

        // Checks run in order and the first hit wins. "Cannot read properties of undefined
        // (reading 'a.b')" gives "read-undefined b".
        PROPERTY_READ_UNDEFINED.find(cleaned)?.let {
            return "read-${it.groupValues[1].take(9)} ${it.groupValues[2].substringAfterLast('.')}"
        }
        PROPERTY_READ_ALT.find(cleaned)?.let {
            // The groups are reversed here, but "Cannot read property 'b' of null" still yields
            // the same shape: "read-null b".
            return "read-${it.groupValues[2].take(9)} ${it.groupValues[1].substringAfterLast('.')}"
        }
        // "undefined is not an object (evaluating 'a.b')" gives "read-undefined b", the same as
        // the first pattern for the same property.
        NOT_AN_OBJECT.find(cleaned)?.let {
            return "read-${it.groupValues[1].take(9)} ${it.groupValues[2].substringAfterLast('.')}"
        }
        // This pattern is tried before NOT_A_FUNCTION. Both reduce "a.b is not a function" to
        // "not-fn b".
        NOT_A_FUNCTION_IN.find(cleaned)?.let {
            return "not-fn ${it.groupValues[1].substringAfterLast('.')}"
        }
        NOT_A_FUNCTION.find(cleaned)?.let {
            return "not-fn ${it.groupValues[1].substringAfterLast('.')}"
        }
        // "Minified React error #185" gives "react-#185", matching the text fallback for "Maximum
        // update depth exceeded" below.
        Regex("""(?:Minified React error|error) #(\d+)""").find(cleaned)?.let {
            return "react-#${it.groupValues[1]}"
        }
        when {
            cleaned.contains("Maximum update depth exceeded") ||
                cleaned.contains("Too many re-renders") -> return "react-#185"
            cleaned.contains("Element type is invalid") -> return "react-#130"
            cleaned.contains("Objects are not valid as a React child") -> return "react-#31"
            cleaned.contains("Invalid hook call") -> return "react-#321"
            cleaned.contains("Rendered more hooks") ||
                cleaned.contains("Rendered fewer hooks") -> return "react-#310"
        }
        // Uses the first non-blank trimmed line. Blank input returns "unknown".
        val head = cleaned.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return "unknown"
        // Whitespace runs collapse to one space, then the text is cut to 160 chars.
        return head.replace(WHITESPACE, " ").take(160)
    }

    // -----------------------------------------------------------------
    // Compiled patterns, shared across calls.

    private val ANSI_ESCAPE = Regex("\u001B\\[[0-9;]*m")
    /**
     * \S+ also swallows a trailing ":line:col", so URL locations are replaced whole before
     * LINE_COLUMN runs.
     */
    private val URL_PATTERN = Regex("https?://\\S+")
    private val HEX_ADDRESS = Regex("0x[0-9a-fA-F]+")
    // Remove line/column suffixes like ":123:45".
    private val LINE_COLUMN = Regex(":\\d+:\\d+")

    private val WHITESPACE = Regex("\\s+")

    // Cannot read properties of null (reading 'foo')
    private val PROPERTY_READ_UNDEFINED = Regex(
        "Cannot read propert(?:y|ies) of (undefined|null)\\s*\\(reading '([^']+)'\\)",
    )
    // Cannot read property 'foo' of undefined
    private val PROPERTY_READ_ALT = Regex(
        "Cannot read property '([^']+)' of (undefined|null)",
    )
    // undefined is not an object (evaluating 'foo.bar')
    private val NOT_AN_OBJECT = Regex(
        "(undefined|null) is not an object \\(evaluating '([^']+)'\\)",
    )
    // foo.bar is not a function. (In 'foo.bar()', ...
    private val NOT_A_FUNCTION_IN = Regex(
        "'?([\\w.\$]+)'?\\s+is not a function\\. \\(In '[^']*'",
    )
    // xObject.foo is not a function
    private val NOT_A_FUNCTION = Regex("([\\w.\$]+) is not a function")
}
