package app.core

object CodeFormatter {

    val supportedExtensions = setOf("ts", "tsx", "js", "jsx", "mjs", "css", "vue", "svelte")

    fun isSupportedFile(path: String): Boolean {
        // A path without '.' gives "" and is unsupported; "App.TSX" gives "tsx".
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in supportedExtensions
    }

    fun formatSource(path: String, content: String): String {
        // Unsupported files are returned unchanged.
        if (!isSupportedFile(path)) return content

        val originalLength = content.length

        // Pass 1-2: Build a copy of content, comments included, along with a parallel
        // flag array telling which characters of that copy lie inside template literals.
        val (maskedContent, templateMask) = maskNonCode(content)

        // Pass 3: Operate on the copied content line by line, using the flags to decide
        // which lines are inside template literals.
        val builder = StringBuilder(maskedContent.length)
        val masked = maskedContent.split('\n')
        var consecutiveBlankLines = 0
        var origOffset = 0

        for (maskedLine in masked) {
            val lineStart = origOffset
            val lineLen = maskedLine.length
            // The +1 counts the line break, so offsets match positions in maskedContent.
            origOffset += lineLen + 1 // +1 for '\n'

            // A line is in a template literal if any of its character positions
            // (or its line break) is flagged as template content.
            val lineEnd = minOf(lineStart + lineLen, templateMask.size - 1)
            // The guard covers an empty mask, where lineEnd is -1.
            val inTemplate = lineStart <= lineEnd &&
                    (lineStart..lineEnd).any { templateMask[it] }

            // Template lines are kept as-is, including trailing spaces and runs of blank lines.
            if (inTemplate) {
                builder.append(maskedLine)
                builder.append('\n')
                consecutiveBlankLines = 0
                continue
            }

            // Trim trailing whitespace
            val trimmed = maskedLine.trimEnd()

            if (trimmed.isBlank()) {
                // A run of blank lines collapses to one blank line.
                consecutiveBlankLines++
                if (consecutiveBlankLines <= 1) {
                    builder.append(trimmed)
                    builder.append('\n')
                }
            } else {
                consecutiveBlankLines = 0
                builder.append(trimmed)
                builder.append('\n')
            }
        }

        // Trim trailing blank lines — keep exactly one trailing newline
        var result = builder.toString()
        // Empty or all-blank input yields the single line "\n".
        result = result.trimEnd('\n', ' ', '\t') + "\n"

        val removed = originalLength - result.length
        if (removed > 0) {
            val percentRemoved = removed * 100 / originalLength
        }

        return result
    }

    // Returns a copy of the source; comments, string and template literals are copied
    // unchanged, and quotes inside comments open no literal.
    // Also returns a parallel BooleanArray indicating which positions in the returned
    // copy are inside template literals (backticks).
    fun maskNonCode(src: String): Pair<String, BooleanArray> {
        val out = StringBuilder(src.length)
        val tmpl = BooleanArray(src.length)
        val n = src.length
        // Stack of open quote chars (' " `) and '{' markers for nested ${ ... } expressions.
        val stack = ArrayDeque<Char>()

        // The nearest '`' or '{' on the stack decides, so code inside ${ } counts as not template.
        fun inTemplate(): Boolean {
            for (depth in stack.indices.reversed()) {
                val c = stack[depth]
                if (c == '`') return true
                if (c == '{') return false
            }
            return false
        }

        // Append char to output, recording whether it is inside a template literal
        fun emit(c: Char) {
            // Output never grows beyond src, because characters are only copied or dropped, so
            // this index stays in range.
            tmpl[out.length] = inTemplate()
            out.append(c)
        }

        var i = 0
        while (i < n) {
            val c = src[i]
            val top = stack.lastOrNull()

            // Inside a single- or double-quoted string: copy chars unchanged.
            if (top == '\'' || top == '"') {
                emit(c)
                // Check for escape
                if (c == '\\' && i + 1 < n) {
                    emit(src[i + 1])
                    i += 2
                    continue
                }
                // End of single-quoted or double-quoted string (not template literals)
                if (top != null && c == top || c == '\n') {
                    stack.removeLast()
                }
                i++
                continue
            }

            // Inside a template literal
            if (top == '`') {
                // An escaped backtick does not close the template.
                if (c == '\\' && i + 1 < n) {
                    // escape sequence — copy both chars
                    emit(c); emit(src[i + 1])
                    i += 2
                    continue
                }
                if (c == '`') {
                    // End template
                    emit(c)
                    stack.removeLast()
                    i++
                    continue
                }
                if (c == '$' && i + 1 < n && src[i + 1] == '{') {
                    // Interpolated expression start — push brace, switch to code mode
                    emit(c); emit(src[i + 1])
                    // The '{' marker returns the scanner to code mode until the matching '}'.
                    stack.addLast('{')
                    i += 2
                    continue
                }
                emit(c)
                i++
                continue
            }

            // We're in code mode (or inside a ${ expression)

            // Block comment: /* — copied up to and including the closing */, or to the end
            if (c == '/' && i + 1 < n && src[i + 1] == '*') {
                val start = i
                i += 2
                while (i + 1 < n && !(src[i] == '*' && src[i + 1] == '/')) {
                    i++
                }
                i += 2
                // An unterminated block comment runs to the end of the source.
                i = minOf(i, n)
                for (k in start until i) emit(src[k])
                continue
            }

            // Line comment: // — copied up to, but not including, the newline
            if (c == '/' && i + 1 < n && src[i + 1] == '/') {
                // The newline is left in place, so the line count is kept.
                while (i < n && src[i] != '\n') {
                    emit(src[i])
                    i++
                }
                continue
            }
            // Start of string or template: ', ", `
            if (c == '"' || c == '\'' || c == '`') {
                stack.addLast(c)
                emit(c)
                i++
                continue
            }

            // Inside expression (nested ${ ... }): track plain braces
            if (c == '{' && top == '{') {
                // Plain { inside expression — push marker
                stack.addLast('{')
                emit(c)
                i++
                continue
            }
            // Only braces inside ${ } are tracked; top-level braces fall through as plain code.
            if (c == '}' && top == '{') {
                // End of nested/top-level expression
                stack.removeLast()
                emit(c)
                i++
                continue
            }

            emit(c)
            i++
        }

        // The mask is cut to the output length, one flag per output char.
        return out.toString() to tmpl.copyOf(out.length)
    }
}
