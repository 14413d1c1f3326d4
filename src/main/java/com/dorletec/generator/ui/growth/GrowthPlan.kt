package com.dorletec.generator.ui.growth

import java.time.DayOfWeek
import kotlin.math.ceil

/**
 * The phase plan of the growth guide and the promo-ratio rule. [PHASES] and [MAINTAIN] are
 * Reddit's plan; the other platforms build theirs in [GrowthPlatforms].
 */
object GrowthPlan {

    /**
     * One phase of a platform's plan: days [startDay]..[endDay] counted from the platform's
     * start (day 1), the daily [actions] figure, the [posts] cadence, and the weekdays on which
     * a promotional post is allowed.
     */
    data class Phase(
        val id: String,
        val name: String,
        val startDay: Int,
        val endDay: Int,
        val actions: String,
        val posts: String,
        val promoDays: Set<DayOfWeek>,
    )

    /** Whether the promo ratio holds, and a line that says so. */
    data class Ratio(val ok: Boolean, val text: String)

    /** Reddit: comments per day, then value posts; promotion opens on day 31. */
    val PHASES: List<Phase> = listOf(
        Phase("P1", "Phase 1 \u00b7 Warm-Up", 1, 14, "5\u201310", "0", emptySet()),
        Phase("P2", "Phase 2 \u00b7 Contributor", 15, 30, "10", "1 a week", emptySet()),
        Phase("P3", "Phase 3 \u00b7 Soft Launch", 31, 60, "10\u201315", "2 a week", setOf(DayOfWeek.SATURDAY)),
        Phase("P4", "Phase 4 \u00b7 Controlled", 61, 120, "10\u201315", "2\u20133 a week", setOf(DayOfWeek.SATURDAY)),
        Phase(
            "P5", "Phase 5 \u00b7 Elite Scale", 121, 184, "15", "3 a week",
            setOf(DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
        ),
    )

    /** Open-ended phase after Reddit's P5, with P5's figures. */
    val MAINTAIN: Phase = PHASES.last().let {
        Phase("M", "Maintenance \u00b7 Elite cadence", 185, Int.MAX_VALUE, it.actions, it.posts, it.promoDays)
    }

    /**
     * Checks [nonPromo] items against [promo] posts under the platform's minimum ratio. With no
     * promo post the ratio holds. Otherwise it holds when nonPromo / promo reaches
     * [GrowthPlatforms.Platform.minRatio]; when it does not, the text says how many more
     * non-promotional items the promo posts need.
     */
    fun ratioStatus(platform: GrowthPlatforms.Platform, promo: Int, nonPromo: Int): Ratio {
        if (promo <= 0) return Ratio(true, "No promo posts yet \u00b7 rule ${platform.ratioRule}")
        val ok = nonPromo.toDouble() / promo >= platform.minRatio
        if (ok) return Ratio(true, "$nonPromo non-promo to $promo promo \u00b7 within ${platform.ratioRule}")
        val needed = ceil(platform.minRatio * promo).toInt() - nonPromo
        return Ratio(
            false,
            "$nonPromo non-promo to $promo promo \u00b7 below ${platform.ratioRule}: $needed more non-promo before the next promo",
        )
    }
}
