package app.core

/**
 * Parses a plan text: the screens listed after its "Screens:" line, its palette
 * line, and the preamble around the screen list. Pure string parsing.
 *
 * Screen lines follow the "Screens:" line, one bullet per screen:
 *
 *   - Home: appbar: Home, list: Tracks, button: Play — main screen
 *
 * Blocks are comma-separated "type: label" pairs; an optional description
 * follows a dash surrounded by spaces. A malformed line is skipped, not fatal.
 */
object ScreenPlanParser {

    data class Block(val type: String, val label: String)
    data class Screen(val name: String, val blocks: List<Block>, val description: String)

    /**
     * Hex colors from the palette line, e.g.
     * "Palette: bg #101418, surface #1C2228, ink #F2F4F6, accent #4FD1C5".
     * Any role may be absent.
     */
    data class Palette(val bg: String?, val surface: String?, val ink: String?, val accent: String?) {
        val isEmpty get() = bg == null && surface == null && ink == null && accent == null
    }

    /** Block types the parser recognizes; any other type becomes a "box". */
    private val blockTypes = setOf(
        "appbar", "text", "input", "list", "box", "row", "image", "button"
    )

    /**
     * Screens listed as "-" bullets after the first "Screens:" line, up to the
     * first non-empty line that is not a bullet. Without a "Screens:" line the
     * result is empty.
     */
    fun parseScreens(planText: String): List<Screen> {
        // Splitting on "\n" keeps empty lines, so the scan below must skip them instead of
        // treating them as the end of the block.
        val lines = planText.replace("\r\n", "\n").split("\n")
        val out = mutableListOf<Screen>()
        // 'M' = before the "Screens:" line, 'I' = inside the block,
        // 'D' = past the block
        var state = 'M'
        for (raw in lines) {
            val line = raw.trim()
            when (state) {
                'M' -> if (line.equals("Screens:", ignoreCase = true)) state = 'I'
                'I' -> {
                    if (line.isEmpty()) continue
                    // A non-empty line without "-" ends the block for good. Bullets under a later
                    // "Screens:" line are never read, because state 'D' has no way out.
                    if (!line.startsWith("-")) { state = 'D'; continue }
                    // A bullet that fails to parse is dropped and the scan goes on.
                    parseScreen(line.removePrefix("-").trim())?.let(out::add)
                }
                // DONE: everything from the first non-bullet line on is ignored
            }
        }
        return out
    }

    fun parseScreen(body: String): Screen? {
        // The name is the text before the first ":" and must start with a letter.
        val colonIdx = body.indexOf(':').takeIf { it > 0 } ?: return null
        val name = body.substring(0, colonIdx).trim()
        if (name.isEmpty() || !name.first().isLetter()) return null

        // Find any dash separator (-, –, —) that introduces a description.
        var rest = body.substring(colonIdx + 1).trim()
        var description = ""
        // The dash needs whitespace on both sides, so "sign-in" stays in the block list. Only the
        // first match splits, so "list: Tracks — main screen" gives the description "main screen".
        val dashRe = Regex("""\s[—–]\s|\s-\s""")
        dashRe.find(rest)?.let { m ->
            description = rest.substring(m.range.last + 1).trim()
            rest = rest.substring(0, m.range.first).trim()
        }

        // Empty tokens from ",," or a trailing comma are skipped. The type is lowercased but the
        // label keeps its case: "Button: Play" becomes ("button", "Play") and "chart: Sales"
        // becomes ("box", "chart: Sales").
        val blocks = rest.split(",").mapNotNull { token ->
            val t = token.trim(); if (t.isEmpty()) null
            else {
                val i = t.indexOf(':')
                val type = (if (i >= 0) t.substring(0, i) else t).trim().lowercase()
                val label = if (i >= 0) t.substring(i + 1).trim() else ""
                // Unknown type → box labelled with the whole token
                if (type !in blockTypes) Block("box", t) else Block(type, label)
            }
        }

        if (name.isEmpty() || blocks.isEmpty()) return null
        return Screen(name, blocks, description)
    }

    /**
     * The six-digit form is tried first, so "#1C2228" is not cut short to "#1C2".
     */
    private val colorPattern = Regex(
        """(bg|surface|ink|accent)\s*[:=]?\s*(#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3})"""
    )

    /**
     * Pull the colors out of the first line starting with "Palette". Tolerant of
     * "bg: #101418, surface: #1C2228" and "bg #101418 surface #1C2228" alike.
     * Returns null when there is no such line or it holds no color.
     */
    fun parsePalette(planText: String): Palette? {
        val line = planText.lineSequence()
            .firstOrNull { it.trim().startsWith("Palette", ignoreCase = true) } ?: return null
        val found = colorPattern.findAll(line)
            .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val p = Palette(found["bg"], found["surface"], found["ink"], found["accent"])
        return if (p.isEmpty) null else p
    }

    /** The plan text without any "Screens:" line and the bullet and empty lines
     *  that follow it. The first non-bullet line after a block is kept, and the
     *  text after it is scanned for another "Screens:" line again. */
    fun extractPreamble(planText: String): String {
        val lines = planText.replace("\r\n", "\n").split("\n")
        val out = mutableListOf<String>()
        var state = 'M'                // M = outside a block, I = inside a block
        for (raw in lines) {
            val line = raw.trim()
            when (state) {
                'M' -> {
                    // The marker line itself is never copied.
                    if (line.equals("Screens:", ignoreCase = true)) state = 'I'
                    else out += raw    // everything outside the block, NOT the marker
                }
                'I' -> {
                    // Bullet and empty lines inside a block are dropped.
                    if (!line.startsWith("-") && line.isNotEmpty()) {
                        out += raw     // the first line after the block ends it
                        state = 'M'
                    }
                }
            }
        }
        // Lines keep their own indentation, but blank lines at the start and end are removed.
        return out.joinToString("\n").trim()
    }
}
