package com.dorletec.generator.ui.templates

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Android-free logic behind the website viewer: which files can be shown, line chunking, a small
 * single-pass syntax tokenizer, copy limits, and a stable file ordering.
 */
object TemplateCode {

    /** Spaces a tab expands to in [displayText]. */
    const val TAB_SPACES = "    "

    /** A line longer than this (in chars) gets chunked into virtual rows by [rows]. Must be > 1. */
    const val CHUNK_CHARS = 200

    /** Clipboard copy size, in bytes, above which the copy needs confirmation. */
    const val COPY_CONFIRM_BYTES = 200L * 1024

    /** Clipboard copy hard ceiling, in characters: above this the copy is refused. */
    const val COPY_MAX_CHARS = 400_000

    /** Largest text, in characters, that [shareAsText] allows to be shared as an inline string. */
    const val SHARE_TEXT_MAX_CHARS = 100_000

    /** Syntax used to highlight decoded text. */
    enum class Lang { MARKUP, CSS, JS, JSON, PLAIN }
    enum class Kind { TEXT, IMAGE, BINARY }

    /** A file's on-screen treatment: image/text/binary and, for text, its syntax [Lang]. */
    data class FileType(val kind: Kind, val lang: Lang, val library: Boolean)

    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "ico")

    /** Extensions that are never shown as text (fonts, audio/video, archives, wasm and the like). */
    private val BINARY_EXT = setOf(
        "wasm", "woff", "woff2", "ttf", "otf", "eot",
        "mp3", "ogg", "oga", "wav", "m4a", "aac", "flac", "mp4", "webm", "mov",
        "zip", "gz", "br", "pdf", "bin", "data", "glb",
        "whl", "jar", "pyc",
    )

    fun extension(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        /**
         * dot > 0 means a dotfile such as `.htaccess` has no extension. Only the last path segment
         * counts, so "a.b/file" gives "". "img/Logo.PNG" gives "png".
         */
        return if (dot > 0) name.substring(dot + 1).lowercase() else ""
    }

    fun classify(path: String): FileType {
        val ext = extension(path)
        val kind = when {
            ext in IMAGE_EXT -> Kind.IMAGE
            ext in BINARY_EXT -> Kind.BINARY
            else -> Kind.TEXT
        }
        // Images and binaries always get PLAIN, because they are never tokenized.
        val lang = if (kind != Kind.TEXT) {
            Lang.PLAIN
        } else when (ext) {
            "html", "htm", "xhtml", "xml", "svg" -> Lang.MARKUP
            "js", "mjs", "cjs" -> Lang.JS
            "css" -> Lang.CSS
            "json", "webmanifest", "map" -> Lang.JSON
            else -> Lang.PLAIN
        }
        return FileType(kind, lang, isLibrary(path))
    }

    /**
     * A dependency rather than a deliverable: code under a `vendor` directory or a minified
     * `.min.js`/`.min.mjs`/`.min.css` file. Such files rank below source in [ordered].
     */
    fun isLibrary(path: String): Boolean {
        val p = path.lowercase()
        val name = p.substringAfterLast('/')
        // dropLast(1) limits the check to directory names, so a file called `vendor` does not
        // count. Matching ignores case.
        return p.split('/').dropLast(1).any { it == "vendor" } ||
            name.endsWith(".min.js") || name.endsWith(".min.mjs") || name.endsWith(".min.css")
    }

    /**
     * Outcome of [copyCheck]. The char limit is checked before the byte limit, so TOO_BIG wins
     * over CONFIRM.
     */
    enum class CopyCheck { DIRECT, CONFIRM, TOO_BIG }

    /**
     * For example, 300 KB in bytes and 250,000 chars gives CONFIRM, while 450,000 chars gives
     * TOO_BIG whatever the byte size.
     */
    fun copyCheck(bytes: Long, chars: Int): CopyCheck = when {
        chars > COPY_MAX_CHARS -> CopyCheck.TOO_BIG
        bytes > COPY_CONFIRM_BYTES -> CopyCheck.CONFIRM
        else -> CopyCheck.DIRECT
    }

    /** Stable ordering of distinct paths: `index.html` first, then source before libraries,
     *  shallower before deeper, then the case-folded path. */
    fun ordered(files: List<String>): List<String> = files.distinct().sortedWith(
        compareBy<String> { it != "index.html" }
            .thenBy { isLibrary(it) }
            .thenBy { it.count { ch -> ch == '/' } }
            .thenBy { it.lowercase() },
    )

    /**
     * Decode text, or null for binary. A NUL byte in the first 8 KB is the binary test; otherwise
     * the bytes are decoded as **strict UTF-8** — any invalid sequence yields null instead of
     * lossy `U+FFFD` replacement. A leading BOM is dropped.
     */
    fun decodeText(bytes: ByteArray): String? {
        // Only the first 8192 bytes are checked for NUL. A later NUL still decodes, because NUL is
        // valid UTF-8.
        for (i in 0 until minOf(bytes.size, 8192)) if (bytes[i] == 0.toByte()) return null
        return try {
            // A fresh decoder set to REPORT throws on bad input instead of inserting U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
                .removePrefix("\uFEFF")
        } catch (e: CharacterCodingException) {
            null
        }
    }

    /**
     * Normalize text for display: CRLF and lone CR become `\n`, and tabs expand to [TAB_SPACES].
     */
    fun displayText(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", TAB_SPACES)

    /** True when a text of [chars] characters may be shared as an inline string. */
    fun shareAsText(chars: Int): Boolean = chars <= SHARE_TEXT_MAX_CHARS

    /** A growable IntArray (no boxing) copied into the final arrays once the size is known. */
    class IntList {
        private var data = IntArray(64)
        var size = 0
            private set
        fun add(v: Int) {
            // Doubling from 64 keeps add amortised O(1).
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = v
        }
        fun toArray(): IntArray = data.copyOf(size)
    }

    /**
     * A flat, line-addressed view of the text. Each row is a `[starts[i], ends[i])` span in
     * absolute text offsets, so syntax [Spans] map onto rows by plain offset intersection.
     * `lineNumbers[i] > 0` opens logical line N; `0` marks a wrapped continuation chunk of the line
     * above. If the text ends in `\n`, it does **not** open a trailing empty line.
     */
    class Rows(
        val starts: IntArray,
        val ends: IntArray,
        val lineNumbers: IntArray,
        val lineCount: Int,
        val maxLength: Int,
        val chunked: Boolean,
    ) {
        val size: Int get() = starts.size
    }

    /**
     * The row indices of line [line]: its first row (the one carrying the line number) through
     * its last continuation chunk. Empty when [line] is not positive or not present.
     */
    fun rowsOfLine(rows: Rows, line: Int): IntRange {
        if (line <= 0) return IntRange.EMPTY
        // Only the first row of a line carries its number, so indexOf finds where the line starts.
        // This is a linear scan over all rows.
        val first = rows.lineNumbers.indexOf(line)
        if (first < 0) return IntRange.EMPTY
        var last = first
        // Continuation chunks follow their line directly, so the run of zeros after `first` covers
        // the whole line.
        while (last + 1 < rows.size && rows.lineNumbers[last + 1] == 0) last++
        return first..last
    }

    fun rows(text: String, chunk: Int = CHUNK_CHARS): Rows {
        // The surrogate back-off shortens a row by one unit, so chunk must be at least 2 for each
        // row to keep a unit and the loop to end.
        require(chunk > 1) { "chunk must be > 1" }
        val starts = IntList()
        val ends = IntList()
        val nums = IntList()
        var maxLen = 0
        var lineCount = 1
        var chunked = false
        // A trailing '\n' terminates the last line rather than opening an empty new one.
        val textLen = if (text.endsWith('\n')) text.length - 1 else text.length
        var s = 0
        var line = 1
        // `<=` lets empty text still produce one row [0,0) numbered 1. "a\n" gives textLen 1 and a
        // single row [0,1) with lineCount 1.
        while (s <= text.length) {
            // A '\n' at/after textLen is the trailing terminator and must not open a final empty
            // line. `b` is the real break (-1 = final line).
            val b = text.indexOf('\n', s).let { if (it < 0 || it >= textLen) -1 else it }
            val e = if (b < 0) textLen else b
            val len = e - s
            // An empty line (len 0) still gets its own row, so blank lines keep their numbers.
            if (len <= chunk) {
                starts.add(s); ends.add(e); nums.add(line)
                if (len > maxLen) maxLen = len
            } else {
                // Split into virtual rows of at most `chunk` units, never splitting a UTF-16
                // surrogate pair across two rows. Only the line's first chunk carries the number.
                var first = true
                while (s < e) {
                    var cutHi = minOf(s + chunk, e)
                    // Back off one unit when the cut would leave a high surrogate at the end of
                    // this row, so the pair moves whole to the next row. With chunk 200, a high
                    // surrogate at s+199 gives a 199-unit row. The `cutHi - 1 > s` guard keeps
                    // every row non-empty, so the loop always advances.
                    if (cutHi < e && Character.isHighSurrogate(text[cutHi - 1]) && cutHi - 1 > s) cutHi--
                    starts.add(s); ends.add(cutHi); nums.add(if (first) line else 0)
                    if (cutHi - s > maxLen) maxLen = cutHi - s
                    s = cutHi; first = false
                }
                chunked = true
            }
            // Rows are produced in line order, so the last line written is the line count.
            lineCount = line
            if (b < 0) break
            s = b + 1
            line++
        }
        return Rows(starts.toArray(), ends.toArray(), nums.toArray(), lineCount, maxLen, chunked)
    }

    /** A highlighted token class; plain text is never stored as a span. */
    enum class Tok { COMMENT, STRING, KEYWORD, NUMBER, TAG, ATTR }

    /**
     * Parallel-array, start-sorted token spans over the whole text, with the token class stored
     * as the [Tok] ordinal and read back through [type].
     */
    class Spans(val starts: IntArray, val ends: IntArray, val types: IntArray) {
        fun type(i: Int): Tok = TOKS[types[i]]
        val size: Int get() = starts.size
        /** Index of the first span whose end is **after** [offset] (ends[i] > offset) — i.e. the
         *  first span that could intersect a range starting at [offset]; spans before it end at or
         *  before it. Equal to [size] when no span ends after it. */
        fun firstEndingAfter(offset: Int): Int {
            var lo = 0
            var hi = starts.size
            while (lo < hi) {
                // `ushr` halves the sum as unsigned, which stays correct even if lo + hi overflows
                // Int. The search needs ends in ascending order, which holds because spans never
                // overlap and are added in document order.
                val mid = (lo + hi) ushr 1
                if (ends[mid] <= offset) lo = mid + 1 else hi = mid
            }
            return lo
        }
    }

    /**
     * values() builds a new array on every call, so it is cached once for [Spans.type].
     */
    private val TOKS = Tok.values()

    private val JS_KEYWORDS = setOf(
        "async", "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default",
        "delete", "do", "else", "export", "extends", "false", "finally", "for", "from", "function", "get",
        "if", "import", "in", "instanceof", "let", "new", "null", "of", "return", "set", "static", "super",
        "switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void", "while", "with", "yield",
    )

    /**
     * One forward pass over the text producing non-overlapping spans in document order for
     * [lang]; PLAIN yields no spans. Markup delegates `<script>`/`<style>` bodies to the JS/CSS
     * scanners.
     */
    fun tokenize(text: String, lang: Lang): Spans {
        val t = Tokenizer(text)
        when (lang) {
            Lang.PLAIN -> {}
            Lang.JSON -> t.json(0, text.length)
            Lang.JS -> t.js(0, text.length)
            Lang.CSS -> t.css(0, text.length)
            Lang.MARKUP -> t.markup(0, text.length)
        }
        return Spans(t.starts.toArray(), t.ends.toArray(), t.types.toArray())
    }

    /**
     * Each scanner works on [from, to) and moves past everything it adds, so spans come out
     * start-sorted and never overlap, as [Spans] requires.
     */
    class Tokenizer(val text: String) {
        val starts = IntList()
        val ends = IntList()
        val types = IntList()

        fun add(start: Int, end: Int, tok: Tok) {
            // Drops empty spans, for example a block comment cut to zero width at the end of a
            // region.
            if (end <= start) return
            starts.add(start); ends.add(end); types.add(tok.ordinal)
        }

        /** End of a quoted string starting at [from] (the quote char). Honors `\` escapes and
         *  stops at [to]; unless [multiline], a bare newline ends the string. */
        private fun stringEnd(from: Int, to: Int, quote: Char, multiline: Boolean): Int {
            var i = from + 1
            while (i < to) {
                val c = text[i]
                // An escape skips the next char as well, so `\"` never closes the string. If the
                // skip jumps past [to], the string ends at [to].
                if (c == '\\') { i += 2; continue }
                if (c == quote) return i + 1
                // The newline is left out, so an unterminated string stops at its own line.
                if (c == '\n' && !multiline) return i
                i++
            }
            return to
        }

        /** End of a `//` comment: the next newline, or [to]. */
        private fun lineEnd(from: Int, to: Int): Int {
            var i = from
            while (i < to && text[i] != '\n') i++
            return i
        }

        private fun blockCommentEnd(from: Int, to: Int, close: String): Int {
            val idx = text.indexOf(close, from)
            // A close marker found past [to] is ignored, so a comment inside a script or style
            // body never runs beyond that body.
            return if (idx < 0 || idx + close.length > to) to else idx + close.length
        }

        private fun numberEnd(from: Int, to: Int): Int {
            var i = from + 1
            // Letters, '.', '_' and '%' are taken in, so `0xFF`, `1e5`, `12px` and `50%` each
            // become a single NUMBER span.
            while (i < to && (text[i].isLetterOrDigit() || text[i] == '.' || text[i] == '_' || text[i] == '%')) i++
            return i
        }

        private fun identStart(c: Char) = c.isLetter() || c == '_' || c == '$'
        private fun identPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

        fun json(from: Int, to: Int) {
            var i = from
            while (i < to) {
                val c = text[i]
                when {
                    c == '"' -> {
                        val e = stringEnd(i, to, c, false)
                        // A following optional whitespace then ':' marks an object key.
                        var k = e
                        // Unlike the CSS property check, this skips any whitespace, newlines
                        // included, before looking for ':'.
                        while (k < to && text[k].isWhitespace()) k++
                        add(i, e, if (k < to && text[k] == ':') Tok.ATTR else Tok.STRING)
                        i = e
                    }
                    // '-' starts a number only when a digit follows it.
                    c.isDigit() || (c == '-' && i + 1 < to && text[i + 1].isDigit()) -> { val e = numberEnd(i, to); add(i, e, Tok.NUMBER); i = e }
                    // A whole word is consumed even when it is not a literal, so its letters are
                    // never rescanned.
                    c.isLetter() -> {
                        var e = i + 1
                        while (e < to && text[e].isLetter()) e++
                        val w = text.substring(i, e)
                        if (w == "true" || w == "false" || w == "null") add(i, e, Tok.KEYWORD)
                        i = e
                    }
                    else -> i++
                }
            }
        }

        fun js(from: Int, to: Int) {
            var i = from
            while (i < to) {
                val c = text[i]
                val next = if (i + 1 < to) text[i + 1] else ' '
                when {
                    c == '/' && next == '/' -> { val e = lineEnd(i, to); add(i, e, Tok.COMMENT); i = e }
                    c == '/' && next == '*' -> { val e = blockCommentEnd(i + 2, to, "*/"); add(i, e, Tok.COMMENT); i = e }
                    c == '"' || c == '\'' -> { val e = stringEnd(i, to, c, false); add(i, e, Tok.STRING); i = e }
                    c == '`' -> { val e = stringEnd(i, to, c, true); add(i, e, Tok.STRING); i = e }
                    // A digit right after an identifier character does not start a number.
                    c.isDigit() && (i == from || !identPart(text[i - 1])) -> { val e = numberEnd(i, to); add(i, e, Tok.NUMBER); i = e }
                    identStart(c) -> {
                        var e = i + 1
                        while (e < to && identPart(text[e])) e++
                        // A preceding '.' means a member access (obj.default) - not a bare keyword.
                        val isMember = i > from && text[i - 1] == '.'
                        if (!isMember && text.substring(i, e) in JS_KEYWORDS) add(i, e, Tok.KEYWORD)
                        i = e
                    }
                    else -> i++
                }
            }
        }

        fun css(from: Int, to: Int) {
            var depth = 0
            var i = from
            while (i < to) {
                val c = text[i]
                val next = if (i + 1 < to) text[i + 1] else ' '
                when {
                    c == '/' && next == '*' -> { val e = blockCommentEnd(i + 2, to, "*/"); add(i, e, Tok.COMMENT); i = e }
                    c == '"' || c == '\'' -> { val e = stringEnd(i, to, c, false); add(i, e, Tok.STRING); i = e }
                    c == '{' -> { depth++; i++ }
                    // A stray '}' cannot push depth below zero, which would turn off property and
                    // hex detection for the rest of the file.
                    c == '}' -> { depth = (depth - 1).coerceAtLeast(0); i++ }
                    c == '@' && next.isLetter() -> {
                        var e = i + 1
                        while (e < to && (text[e].isLetterOrDigit() || text[e] == '-')) e++
                        add(i, e, Tok.KEYWORD); i = e
                    }
                    // A `#` run inside a rule block (e.g. a hex colour) is shown as a number.
                    depth > 0 && c == '#' && next.isLetterOrDigit() -> {
                        var e = i + 1
                        while (e < to && text[e].isLetterOrDigit()) e++
                        add(i, e, Tok.NUMBER); i = e
                    }
                    // A digit only starts a number where a value could begin; otherwise it is part
                    // of an identifier (`h1`, `x2y`) and is skipped.
                    c.isDigit() && (i == from || (!text[i - 1].isLetterOrDigit() && text[i - 1] != '-' && text[i - 1] != '_')) -> {
                        val e = numberEnd(i, to); add(i, e, Tok.NUMBER); i = e
                    }
                    // Identifiers, including `-x`/`--custom` names. Inside a rule block an
                    // identifier followed by ':' (blanks allowed in between) is a property name;
                    // anything else is skipped without a span.
                    c.isLetter() || c == '_' || (c == '-' && (next.isLetter() || next == '-')) -> {
                        var e = i + 1
                        while (e < to && (text[e].isLetterOrDigit() || text[e] == '-' || text[e] == '_')) e++
                        if (depth > 0) {
                            var k = e
                            // Only spaces and tabs may sit between a property name and ':'; a
                            // newline in between means no ATTR span.
                            while (k < to && (text[k] == ' ' || text[k] == '\t')) k++
                            if (k < to && text[k] == ':') add(i, e, Tok.ATTR)
                        }
                        i = e
                    }
                    else -> i++
                }
            }
        }

        fun markup(from: Int, to: Int) {
            var i = from
            while (i < to) {
                val lt = text.indexOf('<', i)
                // A '<' beyond [to] belongs to text outside this region.
                if (lt < 0 || lt >= to) break
                if (text.startsWith("<!--", lt)) { val e = blockCommentEnd(lt + 4, to, "-->"); add(lt, e, Tok.COMMENT); i = e; continue }
                var j = lt + 1
                val isClose = j < to && text[j] == '/'
                if (isClose) j++
                if (j >= to || !(text[j].isLetter() || text[j] == '!' || text[j] == '?')) { i = lt + 1; continue }
                // This IS a tag: from here the raw text elements (script/style) must be delegated
                // away or their raw body would be re-tokenized as markup (a JS `<br>` read as
                // <br>, a `<b>` string as a tag). Comments stay honored above this point.
                val nameStart = j
                j++
                while (j < to && (text[j].isLetterOrDigit() || text[j] == '-' || text[j] == ':' || text[j] == '_' || text[j] == '.')) j++
                add(lt, j, Tok.TAG)
                // Lowercased so `<SCRIPT>` and `<Style>` are treated as raw text elements too.
                val tagName = text.substring(nameStart, j).lowercase()
                // Attributes until '>' (or end). Quoted runs and unquoted values after '=' are
                // STRING; a bare name is ATTR.
                var k = j
                while (k < to && text[k] != '>') {
                    val c = text[k]
                    when {
                        // Quoted attribute values may span lines.
                        c == '"' || c == '\'' -> { val e = stringEnd(k, to, c, true); add(k, e, Tok.STRING); k = e }
                        // An unquoted value after '=' runs to the next whitespace or '>'.
                        c == '=' -> { k++; while (k < to && (text[k] == ' ' || text[k] == '\t')) k++; if (k < to && text[k]!='"' && text[k]!='\'' && text[k]!='>') { var e=k; while(e<to&&!text[e].isWhitespace()&&text[e]!='>') e++; add(k,e,Tok.STRING); k=e } }
                        c.isLetter() || c == '_' || c == ':' || c == '@' -> { var e = k + 1; while (e < to && !text[e].isWhitespace() && text[e] != '=' && text[e] != '>' && text[e] != '/' && text[e] != '"' && text[e] != '\'') e++; add(k, e, Tok.ATTR); k = e }
                        else -> k++
                    }
                }
                // The closing '>' is a separate TAG span. A '/' before it gets no span.
                if (k < to) { add(k, k + 1, Tok.TAG); k++ } // the '>'
                i = k
                // Only an opening script or style tag switches to raw text; a closing one does
                // not.
                if (!isClose && (tagName == "script" || tagName == "style")) {
                    // Raw text up to the matching close tag, delegated to the embedded language.
                    // Without a close tag the raw body runs to [to].
                    val closeAt = text.indexOf("</$tagName", k, ignoreCase = true).let { if (it < 0 || it > to) to else it }
                    if (tagName == "script") js(k, closeAt) else css(k, closeAt)
                    // The scan resumes at the close tag, so the next pass highlights it as a tag.
                    i = closeAt
                }
            }
        }
    }
}
