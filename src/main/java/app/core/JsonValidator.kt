/*
 * Validates JSON text by recursive descent without building any value. validate creates a
 * JsonParser, skips leading whitespace, parses one value, skips trailing whitespace and rejects
 * leftovers. The parser's only state is position, which each parse method advances past what it
 * consumed. Each parse method expects position to sit on its first character, and failures are
 * thrown as JsonParseException with an offset that validate turns into an Error.
 */
package app.core

/**
 * Checks whether a string is one complete JSON value. Comments are skipped
 * like whitespace. Every nesting level recurses, so input nested beyond the
 * JVM stack budget is reported as a normal error instead of throwing
 * [StackOverflowError].
 */
object JsonValidator {

    /**
     * offset is a character index into the validated text; it is 0 for the stack-depth case.
     */
    data class Error(val message: String, val offset: Int)

    /**
     * JSON number grammar with an optional minus, no leading zeros, and digits required after '.'
     * and in the exponent; parseNumber applies it only to a span it has already scanned.
     */
    private val numberPattern = Regex("""-?(?:0|[1-9]\d*)(?:\.\d+)?(?:[eE][+-]?\d+)?""")

    /** Returns null when [text] is a complete JSON value, otherwise the first
     *  error and the offset where it was found. */
    fun validate(text: String): Error? {
        val parser = JsonParser(text)
        return try {
            parser.skipWhitespace()
            parser.parseValue()
            parser.skipWhitespace()
            // For 1 2 the value ends at index 1 and the whitespace skip moves to 2. Because 2 < 3,
            // trailing data is reported at offset 2.
            if (parser.position < text.length)
                throw JsonParseException("Unexpected trailing data", parser.position)
            null
        } catch (error: JsonParseException) {
            Error(error.message, error.offset)
        } catch (error: StackOverflowError) {
            // Nesting deeper than the stack budget: a normal finding, not a crash.
            Error("Nested too deeply to validate", 0)
        }
    }

    class JsonParseException(override val message: String, val offset: Int)
        : RuntimeException(message) {
        // Only the message and offset are used, so no stack trace is captured.
        override fun fillInStackTrace(): Throwable = this
    }

    /** Recursive-descent validator over the JSON value grammar. */
    class JsonParser(val text: String) {
        var position = 0

        fun skipWhitespace() {
            while (position < text.length) {
                // A '/' that does not start a comment is left unread, so parseValue then rejects
                // it through parseNumber with "Unexpected token".
                when (text[position]) {
                    ' ', '\t', '\n', '\r' -> position++
                    '/' -> if (position + 1 < text.length
                        && (text[position + 1] == '*' || text[position + 1] == '/')) {
                        // start keeps the comment's opening offset so an unterminated block
                        // comment is reported where it began.
                        val start = position
                        // A line comment stops before its newline, which the next loop pass
                        // consumes; reaching the end of text also ends it without error.
                        if (text[position + 1] == '/') {
                            // Line comments are tolerated.
                            position++
                            while (position < text.length && text[position] != '\n') position++
                        } else {
                            position += 2
                            while (position + 1 < text.length
                                && !(text[position] == '*' && text[position + 1] == '/')) position++
                            if (position + 1 >= text.length)
                                throw JsonParseException("Unterminated comment", start)
                            position += 2
                        }
                    } else return
                    else -> return
                }
            }
        }

        /**
         * Dispatches on the first character only; anything unmatched, such as a stray ']', falls
         * to parseNumber, which rejects it.
         */
        fun parseValue() {
            if (position >= text.length)
                throw JsonParseException("Unexpected end of input", position)
            when (text[position]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> expectWord("true")
                'f' -> expectWord("false")
                'n' -> expectWord("null")
                else -> parseNumber()
            }
        }

        fun parseObject() {
            val start = position
            position++ // '{'
            skipWhitespace()
            // The empty object is handled before the loop, so inside the loop a key is mandatory:
            // {"a":1,} fails with "Expected a quoted key" at the '}'.
            if (position < text.length && text[position] == '}') { position++; return }
            while (true) {
                skipWhitespace()
                if (position >= text.length) throw JsonParseException("Unterminated object", start)
                if (text[position] != '"') throw JsonParseException("Expected a quoted key", position)
                parseString()
                skipWhitespace()
                if (position >= text.length) throw JsonParseException("Unterminated object", start)
                if (text[position] != ':') throw JsonParseException("Expected ':' after the key", position)
                position++
                skipWhitespace()
                parseValue()
                skipWhitespace()
                if (position >= text.length) throw JsonParseException("Unterminated object", start)
                when (text[position]) {
                    ',' -> position++
                    '}' -> { position++; return }
                    else -> throw JsonParseException("Expected ',' or '}'", position)
                }
            }
        }

        fun parseArray() {
            val start = position
            position++ // '['
            skipWhitespace()
            // Only an immediately empty array is accepted. In [1,] the value after the comma
            // starts at ']', which parseNumber rejects with "Unexpected token" at 3.
            if (position < text.length && text[position] == ']') { position++; return }
            while (true) {
                skipWhitespace()
                if (position >= text.length) throw JsonParseException("Unterminated array", start)
                parseValue()
                skipWhitespace()
                if (position >= text.length) throw JsonParseException("Unterminated array", start)
                when (text[position]) {
                    ',' -> position++
                    ']' -> { position++; return }
                    else -> throw JsonParseException("Expected ',' or ']'", position)
                }
            }
        }

        fun parseString() {
            val start = position
            position++ // opening quote
            while (true) {
                if (position >= text.length) throw JsonParseException("Unterminated string", start)
                // Only a raw newline ends a string with an error; other control characters such as
                // tabs pass as ordinary characters.
                when (text[position]) {
                    '"' -> { position++; return }
                    '\\' -> {
                        if (position + 1 >= text.length)
                            throw JsonParseException("Unterminated string", start)
                        when (val escape = text[position + 1]) {
                            'u' -> {
                                if (position + 5 >= text.length)
                                    throw JsonParseException("Unterminated string", start)
                                for (i in position + 2..position + 5) {
                                    if (text[i].digitToIntOrNull(16) == null)
                                        throw JsonParseException("Bad \\u escape", position)
                                }
                                position += 6
                            }
                            in "" -> position += 2
                            else -> throw JsonParseException("Bad escape \\$escape", position)
                        }
                    }
                    '\n' -> throw JsonParseException("Unterminated string", start)
                    else -> position++
                }
            }
        }

        fun parseNumber() {
            val start = position
            if (position < text.length && (text[position] == '-' || text[position] == '+')) position++
            var hasDigits = false
            // This scan fixes the token's span before validation. A sign is taken only right after
            // e or E, and reading position-1 is in range because a sign at start was already
            // consumed.
            while (position < text.length) {
                val c = text[position]
                when {
                    c.isDigit() -> { hasDigits = true; position++ }
                    c == '.' || c == 'e' || c == 'E' -> position++
                    (c == '-' || c == '+') && (text[position - 1] == 'e' || text[position - 1] == 'E') -> position++
                    else -> break
                }
            }
            // With no digit at all the token is not a number, so a lone '-' or an unexpected ']'
            // lands here.
            if (!hasDigits) throw JsonParseException("Unexpected token", start)
            // Spans such as 01, 1. and 1e have digits but fail the pattern, so they are reported
            // as "Invalid number" at their start.
            if (!numberPattern.matches(text.substring(start, position)))
                throw JsonParseException("Invalid number", start)
        }

        fun expectWord(word: String) {
            // Only the word's letters are checked. truex consumes true, and the leftover x is
            // reported later, for example as trailing data at 4.
            if (!text.startsWith(word, position))
                throw JsonParseException("Unexpected token", position)
            position += word.length
        }
    }
}
