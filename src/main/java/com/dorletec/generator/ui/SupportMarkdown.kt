package com.dorletec.generator.ui

/**
 * Small, dependency-free Markdown-lite parser.
 *
 * Supports:
 *   * fenced code blocks (```lang ... ```)
 *   * unordered bullet lists (`- ` / `* ` / `• `) with optional indented continuation lines
 *   * headings (`# ...`), emitted as their own paragraph
 *   * paragraph text
 *
 * Inline markup (bold / italic / `code` / [links]) is left as plain text.
 *
 * The parse is pure (returns [Block]s).
 */
object SupportMarkdown {

    sealed class Block {
        /** A single body paragraph. Its lines are joined with newlines. */
        data class Paragraph(val text: String) : Block()
        /** A bulleted (unordered) list, in source order. */
        data class Bullets(val items: List<String>) : Block()
        /** A fenced code block. [language] may be empty. */
        data class Code(val language: String, val code: String) : Block()
    }

    /**
     * An opening fence may carry a language tag of word characters, +, #, . or -, e.g. "```kotlin"
     * gives language "kotlin"; a closing fence must carry none.
     */
    private val FENCE = Regex("""^\s*```\s*([\w+#.-]*)\s*$""")
    /**
     * Up to three leading spaces are allowed, so a line indented four or more is not a bullet and
     * can fold into the previous bullet instead.
     */
    private val BULLET = Regex("""^\s{0,3}[-*•]\s+(.*)$""")
    private val HEADING = Regex("""^\s{0,3}#{1,6}\s+(.*)$""")

    fun parse(text: String): List<Block> {
        val blocks = mutableListOf<Block>()

        // Normalise \r\n / \r to \n so every per-line continuation check
        // sees plain \n separators.
        val normalised = text.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalised.split('\n')
        val para = mutableListOf<String>()
        val bullets = mutableListOf<String>()

        fun flushPara() {
            if (para.isNotEmpty()) {
                val t = para.joinToString("\n").trim()
                if (t.isNotEmpty()) blocks += Block.Paragraph(t)
                para.clear()
            }
        }
        fun flushBullets() {
            if (bullets.isNotEmpty()) {
                // Items that are blank after trimming are dropped; that can leave an empty list,
                // which the final filter removes.
                blocks += Block.Bullets(bullets.map { it.trim() }.filter { it.isNotEmpty() })
                bullets.clear()
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]

            // Fenced code block: consume until the closing fence (or EOF).
            val fenceOpen = FENCE.matchEntire(line)
            if (fenceOpen != null) {
                flushPara()
                flushBullets()
                val lang = fenceOpen.groupValues[1]
                val buf = mutableListOf<String>()
                i++
                while (i < lines.size) {
                    val closeTry = FENCE.matchEntire(lines[i])
                    // A tagged fence inside a code block is kept as code text; only a bare fence
                    // closes it.
                    if (closeTry != null && closeTry.groupValues[1].isEmpty()) break
                    buf += lines[i]
                    i++
                }
                // At EOF this leaves i at lines.size + 1, which still ends the outer loop.
                i++ // skip the closing fence (or step past EOF)
                blocks += Block.Code(lang, buf.joinToString("\n").trimEnd('\n'))
                continue
            }

            // A blank line ends both the open paragraph and the open list.
            if (line.isBlank()) {
                flushPara()
                flushBullets()
                i++
                continue
            }

            val bulletM = BULLET.matchEntire(line)
            when {
                bulletM != null -> {
                    flushPara()
                    bullets += bulletM.groupValues[1]
                }
                // Indented non-bullet line right after a bullet folds into that
                // bullet as a continuation.
                bullets.isNotEmpty() && (line.startsWith(" ") || line.startsWith("\t")) -> {
                    // A continuation is joined with one space, e.g. "- foo" then "  bar" gives the
                    // item "foo bar".
                    bullets[bullets.size - 1] = (bullets.last().trimEnd() + " " + line.trim())
                }
                else -> {
                    // Any unindented non-bullet line ends the list, so a paragraph never merges
                    // into a bullet.
                    flushBullets()
                    val h = HEADING.matchEntire(line)
                    if (h != null) {
                        flushPara()
                        para += h.groupValues[1]
                        // Headings render as their own block (terminated right
                        // after) so they don't merge into following text.
                        flushPara()
                    } else {
                        para += line.trimEnd()
                    }
                }
            }
            i++
        }
        flushPara()
        flushBullets()

        // Drop any empty bullet-only blocks.
        return blocks.filter { !(it is Block.Bullets && it.items.isEmpty()) }
    }
}
