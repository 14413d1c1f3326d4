package app.core

import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Splits a long, multi-feature build plan into milestones that are built one
 * after another on top of the same app.
 */
object MilestonePlanner {

    data class Milestone(val index: Int, val total: Int, val features: List<String>)

    /**
     * Plan milestones from the user's request and the agreed build plan, or an
     * empty list when the request is short enough to run as one session.
     */
    fun planMilestones(userText: String, planText: String?): List<Milestone> {
        /**
         * A short request returns no milestones even when the plan lists many features.
         */
        if (!isLongPlan(userText)) return emptyList()
        return splitIntoMilestones(planText)
    }

    /** The instruction for milestone 1: the app shell and its first features. */
    fun buildMilestonesPrompt(ms: List<Milestone>): String {
        // The list must not be empty, because first() throws on an empty list.
        val (current, later) = ms.first() to ms.drop(1)
        val allLater = later.flatMap { it.features }
        val message = buildString {
            appendLine()
            appendLine()
            appendLine("BUILD IN MILESTONES - this is milestone 1 of ${current.total}. Build now, completely and working: the app shell (navigation, layout, routing, theme) and these features:")
            for (f in current.features) appendLine("- $f")
            appendLine("Design the data model for the WHOLE plan now (every table the plan lists), so later milestones only add screens. Do NOT build these yet, and do not add placeholder screens or navigation entries for them - they are the next milestones:")
            for (f in allLater) appendLine("- $f")
        }
        return message
    }

    /** The instruction for a later milestone: build this one only. */
    fun buildMilestonePrompt(m: Milestone, later: List<Milestone>): String {
        val allLater = later.flatMap { it.features }
        val message = buildString {
            appendLine("Milestone ${m.index} of ${m.total} of the agreed build plan. Add these features to the existing app, completely and working, wired into its navigation:")
            for (f in m.features) appendLine("- $f")
            append("Keep every existing screen and flow working exactly as it is.")
            if (later.isNotEmpty()) append(" Do not start these yet (later milestones): ${allLater.joinToString("; ")}.")
        }
        return message
    }

    /** Whether the request is long enough to build in milestones: very long, or long with many bulleted lines. */
    fun isLongPlan(userText: String) = userText.trim().length >= 3000 || (
        userText.trim().length >= 1500 &&
            userText.trim().lineSequence().count { BULLET_PATTERN.containsMatchIn(it) } >= 10
        )

    /** Group the plan's Features into up to three ordered milestones covering the whole plan. */
    fun splitIntoMilestones(planText: String?): List<Milestone> {
        val features = extractFeatures(planText)
        // Fewer than three features is not worth splitting, so the caller runs one session.
        if (features.size < 3) return emptyList()
        // Auth and account features come first.
        val ordered = features.partition { AUTH_PATTERN.containsMatchIn(it) }.let { (foundation, rest) -> foundation + rest }
        // At least two and at most three milestones of about two features each: 3 or 4 features
        // give 2 milestones, and 5 or more give 3.
        val count = minOf(3, (ordered.size + 1) / 2).coerceAtLeast(2)
        val base = ordered.size / count
        val extra = ordered.size % count
        val slices = mutableListOf<List<String>>()
        var from = 0
        repeat(count) { i ->
            val to = from + base + if (i < extra) 1 else 0
            slices.add(ordered.subList(from, to))
            from = to
        }
        return slices.mapIndexed { i, my -> Milestone(i + 1, count, my) }
    }

    /** Bullet items under the plan's "Features:" section. */
    fun extractFeatures(planText: String?): List<String> {
        if (planText.isNullOrBlank()) return emptyList()
        val lines = planText.lines()
        // Only the first header line counts; the match ignores case and allows text after the
        // colon.
        val start = lines.indexOfFirst { it.trim().matches(Regex("(?i)features\\s*:.*")) }
        if (start < 0) return emptyList()
        val features = mutableListOf<String>()
        for (line in lines.drop(start + 1)) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) {
                // Blank lines before the first bullet are skipped, and a blank line after a bullet
                // ends the section.
                if (features.isNotEmpty()) break
                continue
            }
            // The first line that is not a dash, star or dot item ends the section.
            val bullet = Regex("^[-*•]\\s+(.+)$").find(trimmed) ?: break
            features.add(bullet.groupValues[1].trim())
        }
        return features
    }

    fun describeMilestone(m: Milestone) = "Milestone ${m.index} of ${m.total}: ${m.features.joinToString(", ") { truncateLine(it) }}"

    /**
     * Keeps one-line summaries short by taking at most 60 characters per feature.
     */
    private fun truncateLine(line: String) = line.take(60)

    // A bullet: list marker at the start, numbered item, lettered item or markdown heading.
    private val BULLET_PATTERN = Regex("""^\s*(?:[-*•▪◦]|\d+(?:\.\d+)*[.)]?\s|[A-Za-z][.)]\s|#{1,6}\s)""")

    // Identity and access features, in English, French, German and Spanish.
    private val AUTH_PATTERN = Regex(
        """\b(log\s*-?\s*in|log\s*-?\s*out|sign\s*-?\s*in|sign\s*-?\s*out|sign\s*-?\s*up|auth\w*|account|role|roles|password|connexion|d[ée]connexion|se connecter|mot de passe|r[ôo]les?|compte|inscription|anmeld\w*|abmeld\w*|iniciar sesi[óo]n|cerrar sesi[óo]n|login|logout)\b""",
        RegexOption.IGNORE_CASE,
    )
}
