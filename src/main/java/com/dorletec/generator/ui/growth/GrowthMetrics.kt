package com.dorletec.generator.ui.growth

/** Pure growth analytics derived from the daily logs. */
object GrowthMetrics {

    /**
     * Per-platform rollup over an inclusive day range.
     *
     * [trackableDays] counts the days of the range that fall between the
     * platform's start day and today; the other totals cover every logged day
     * in the range.
     */
    data class Summary(
        val platformId: String,
        val daysLogged: Int,
        val trackableDays: Int,
        val actions: Int,
        val valuePosts: Int,
        val promoPosts: Int,
        val audienceChange: Int,
        val reach: Long,
        val installs: Int,
        val problems: Int,
        val ratio: GrowthPlan.Ratio,
        val lastLoggedEpochDay: Long?,
    ) {
        /** Installs per promo post, or null when there were no promo posts. */
        val installsPerPromo: Double?
            get() = if (promoPosts == 0) null else installs.toDouble() / promoPosts
    }

    fun summarize(
        platform: GrowthPlatforms.Platform,
        logs: List<GrowthTrackerActivity.DayLog>,
        startEpochDay: Long,
        fromEpochDay: Long,
        toEpochDay: Long,
        todayEpochDay: Long,
    ): Summary {
        // Reversed bounds are accepted: from 10 to 5 scans 5..10.
        val lo = minOf(fromEpochDay, toEpochDay)
        val hi = maxOf(fromEpochDay, toEpochDay)
        val rows = logs.filter { it.platformId() == platform.id && it.epochDay in lo..hi }
        // Sorting makes the first and last karma readings the earliest and latest, and makes
        // lastLoggedEpochDay the latest logged day.
        val sorted = rows.sortedBy { it.epochDay }

        // Karma baseline → last: the audience change inside the window.
        val karmaRows = sorted.filter { it.karmaTotal > 0 }
        // A change needs at least two days with positive karma, since zero means no reading; one
        // reading gives 0. For example, 120 then 150 gives 30, and a drop gives a negative change.
        val audienceChange =
            if (karmaRows.size >= 2) karmaRows.last().karmaTotal - karmaRows.first().karmaTotal else 0

        val promoPosts = sorted.sumOf { it.promoPosts }
        val nonPromoActions = sorted.sumOf { platform.nonPromo(it.comments, it.valuePosts) }

        // trackableDays ignores the logs. Range 1..10 with start 4 and today 8 gives 5. Reach is
        // summed as Long so large daily values do not overflow Int.
        return Summary(
            platformId = platform.id,
            daysLogged = sorted.size,
            trackableDays = (lo..hi).count { it >= startEpochDay && it <= todayEpochDay },
            actions = sorted.sumOf { it.comments },
            valuePosts = sorted.sumOf { it.valuePosts },
            promoPosts = promoPosts,
            audienceChange = audienceChange,
            reach = sorted.sumOf { it.reach.toLong() },
            installs = sorted.sumOf { it.installs },
            problems = sorted.sumOf { it.removals },
            ratio = GrowthPlan.ratioStatus(platform, promoPosts, nonPromoActions),
            lastLoggedEpochDay = sorted.lastOrNull()?.epochDay,
        )
    }

    /**
     * One summary per platform over the window. [startFor] gives each platform's
     * own start day. Only platforms with logged days are kept, sorted by installs
     * and then by days logged, both descending.
     */
    fun overview(
        logs: List<GrowthTrackerActivity.DayLog>,
        startFor: (GrowthPlatforms.Platform) -> Long,
        fromEpochDay: Long,
        toEpochDay: Long,
        todayEpochDay: Long,
    ): List<Summary> = GrowthPlatforms.ALL
        .map { summarize(it, logs, startFor(it), fromEpochDay, toEpochDay, todayEpochDay) }
        .filter { it.daysLogged > 0 }
        .sortedWith(compareByDescending<Summary> { it.installs }.thenByDescending { it.daysLogged })

    /** Aggregate across all platforms. */
    fun total(summaries: List<Summary>): Summary? {
        // An empty list gives null, not an all-zero summary.
        if (summaries.isEmpty()) return null
        // trackableDays adds up per platform, so it can exceed the window length. The ratio is ok
        // only when every platform's ratio is ok.
        return Summary(
            platformId = "all",
            daysLogged = summaries.sumOf { it.daysLogged },
            trackableDays = summaries.sumOf { it.trackableDays },
            actions = summaries.sumOf { it.actions },
            valuePosts = summaries.sumOf { it.valuePosts },
            promoPosts = summaries.sumOf { it.promoPosts },
            audienceChange = summaries.sumOf { it.audienceChange },
            reach = summaries.sumOf { it.reach },
            installs = summaries.sumOf { it.installs },
            problems = summaries.sumOf { it.problems },
            ratio = GrowthPlan.Ratio(summaries.all { it.ratio.ok }, ""),
            lastLoggedEpochDay = summaries.mapNotNull { it.lastLoggedEpochDay }.maxOrNull(),
        )
    }

    /**
     * The platform bringing in the most installs per promo post, among
     * platforms with at least [minPromo] promo posts and at least one install.
     * Null when nothing qualifies.
     */
    fun bestPlatform(summaries: List<Summary>, minPromo: Int = 3): Summary? =
        summaries
            .filter { it.promoPosts >= minPromo && it.installs > 0 }
            .maxByOrNull { it.installsPerPromo ?: 0.0 }
}
