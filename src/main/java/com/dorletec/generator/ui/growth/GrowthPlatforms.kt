/*
 * Defines the per-platform settings the growth guide reads: a phase schedule, a promotional ratio
 * and 30-day cap, posting-window text, label string ids and a slide deck built on demand. Six of
 * the seven platforms pass their per-phase text figures and weekly promo days through plan, which
 * fixes the phase names and integer bounds and adds a maintenance phase copied from phase 5. Each
 * platform value is built once, in declaration order, when GrowthPlatforms is first accessed, and
 * ALL gathers them for lookup by byId. Callers pass their action and value-post counts through
 * Platform.nonPromo to get the count this platform treats as non-promotional.
 */
package com.dorletec.generator.ui.growth

import app.core.DrawableRes
import app.core.ResourceIds
import com.dorletec.generator.ui.growth.decks.InstagramDeck
import com.dorletec.generator.ui.growth.decks.QuoraDeck
import com.dorletec.generator.ui.growth.decks.ThreadsDeck
import com.dorletec.generator.ui.growth.decks.TiktokDeck
import com.dorletec.generator.ui.growth.decks.XDeck
import com.dorletec.generator.ui.growth.decks.YoutubeShortsDeck
import java.time.DayOfWeek

/**
 * Every social platform of the growth guide: its phase plan, ratio rules, label string ids and its guide deck.
 * Reddit uses [GrowthPlan.PHASES] directly; the other platforms build their phases with [plan].
 */
object GrowthPlatforms {

    /**
     * Empty promo-day set for phases 1 and 2. It must stay above the platform values: object
     * properties initialize top to bottom, and plan reads NONE while YOUTUBE and later values are
     * built, so declaring it further down would hand plan a null.
     */
    private val NONE: Set<DayOfWeek> = emptySet()

    /** String resource ids for a platform's labels. */
    data class Labels(
        val actions: Int,
        val valuePosts: Int,
        val promoPosts: Int,
        val audienceNow: Int,
        val audienceChange: Int,
        val problems: Int,
        val problemsTotal: Int,
        val detail: Int
    )

    /**
     * One platform's full configuration. minRatio and ratioRule are set side by side in every
     * platform below, for example 9.0 with "9:1", so changing one without the other leaves them
     * out of step. As an example of nonPromo, (20 actions, 5 value posts) gives 25 when
     * ratioCountsActions is true (Reddit, X) and 5 otherwise.
     */
    data class Platform(
        val id: String,
        val name: String,
        val icon: Int,
        val inkLogo: Boolean,
        val phases: List<GrowthPlan.Phase>,
        /** Open-ended phase that follows the last one. */
        val maintain: GrowthPlan.Phase,
        val minRatio: Double,
        val ratioRule: String,
        /** True when actions count together with value posts toward the ratio. */
        val ratioCountsActions: Boolean,
        /** Max promotional posts in a 30-day window. */
        val maxPromo30: Int,
        /** Posting-window text for promotional posts. */
        val promoWindow: String,
        /** String resource ids for the platform's labels. */
        val labels: Labels,
        /** Slides of the platform's guide deck; a function so each deck object loads on first use. */
        val deck: () -> List<GrowthGuideActivity.Slide>,
    ) {
        /** Counts the non-promotional items that go toward this platform's ratio. */
        fun nonPromo(actions: Int, valuePosts: Int): Int = if (ratioCountsActions) actions + valuePosts else valuePosts
    }

    /**
     * Builds the phases P1-P5 and the open-ended maintenance phase from the per-phase figures and promo days.
     */
    private fun plan(
        p1: Pair<String, String>, p2: Pair<String, String>, p3: Pair<String, String>,
        p4: Pair<String, String>, p5: Pair<String, String>,
        promo3: Set<DayOfWeek>,
        promo4: Set<DayOfWeek>,
        promo5: Set<DayOfWeek>,
    ): Pair<List<GrowthPlan.Phase>, GrowthPlan.Phase> {
        // The integer bounds run back to back (1–14, 15–30, 31–60, 61–120, 121–184) with no gap or
        // overlap. Phases 1 and 2 never carry promo days, so promo3 is the earliest set that takes
        // effect. Each pair supplies the two text figures in order, first then second.
        val phases = listOf(
            GrowthPlan.Phase("P1", "Phase 1 \u00b7 Warm-Up", 1, 14, p1.first, p1.second, NONE),
            GrowthPlan.Phase("P2", "Phase 2 \u00b7 Contributor", 15, 30, p2.first, p2.second, NONE),
            GrowthPlan.Phase("P3", "Phase 3 \u00b7 Soft Launch", 31, 60, p3.first, p3.second, promo3),
            GrowthPlan.Phase("P4", "Phase 4 \u00b7 Controlled", 61, 120, p4.first, p4.second, promo4),
            GrowthPlan.Phase("P5", "Phase 5 \u00b7 Elite Scale", 121, 184, p5.first, p5.second, promo5),
        )
        // Starts at 185, one past P5's end, with Int.MAX_VALUE as a bound that is never reached in
        // practice; it repeats P5's figures and promo days, so editing p5 or promo5 changes both
        // phases.
        val maintain = GrowthPlan.Phase(
            "M", "Maintenance \u00b7 Elite cadence", 185, Int.MAX_VALUE,
            p5.first, p5.second, promo5,
        )
        // Returned as a pair so each caller can destructure it into its phase list and maintenance
        // phase.
        return phases to maintain
    }

    /**
     * Reddit takes its phases and maintenance from GrowthPlan rather than plan, so its phase
     * figures are edited there. It is also byId's fallback, and its cap of 3 promo posts per 30
     * days is the lowest of the seven.
     */
    val REDDIT = Platform(
        id = "reddit", name = "Reddit", icon = DrawableRes.REDDIT, inkLogo = false,
        phases = GrowthPlan.PHASES, maintain = GrowthPlan.MAINTAIN,
        minRatio = 9.0, ratioRule = "9:1", ratioCountsActions = true, maxPromo30 = 3,
        promoWindow = "inside Slot B, 16:30\u201318:30 IST",
        labels = Labels(
            actions = ResourceIds.redditActions, valuePosts = ResourceIds.redditValuePosts, promoPosts = ResourceIds.redditPromoPosts,
            audienceNow = ResourceIds.redditAudienceNow, audienceChange = ResourceIds.redditAudienceChange, problems = ResourceIds.redditProblems,
            problemsTotal = ResourceIds.redditProblemsTotal, detail = ResourceIds.redditDetail,
        ),
        deck = { GrowthGuideActivity.SLIDES },
    )

    /**
     * The run block keeps the destructured p and m local to this initializer. Promo days grow from
     * two a week in P3 to four in P5 and maintenance.
     */
    val YOUTUBE = run {
        val (p, m) = plan(
            "5\u201310" to "1 a day", "8\u201310" to "1 a day", "8\u201310" to "1 a day",
            "10" to "1\u20132 a day", "10" to "1\u20132 a day",
            promo3 = setOf(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY),
            promo4 = setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY),
        )
        // minRatio 0.5 matches "1 in 3 Shorts app-free": one value post for every two promos is 1
        // / 2. With ratioCountsActions false, nonPromo counts only value posts; the detail label
        // id is shared with Threads.
        Platform(
            id = "youtube", name = "YouTube Shorts", icon = DrawableRes.YOUTUBE, inkLogo = false,
            phases = p, maintain = m,
            minRatio = 0.5, ratioRule = "1 in 3 Shorts app-free", ratioCountsActions = false, maxPromo30 = 18,
            promoWindow = "in Slot B, 7\u20139 pm your viewers' time",
            labels = Labels(
                actions = ResourceIds.actions, valuePosts = ResourceIds.youtubeValuePosts, promoPosts = ResourceIds.youtubePromoPosts,
                audienceNow = ResourceIds.youtubeAudienceNow, audienceChange = ResourceIds.youtubeAudienceChange, problems = ResourceIds.videoProblems,
                problemsTotal = ResourceIds.videoProblemsTotal, detail = ResourceIds.youtubeThreadsDetail,
            ),
            deck = { YoutubeShortsDeck.SLIDES },
        )
    }

    /**
     * Instagram's text figures are weekly rather than daily, and its promo days rise from three a
     * week in P3 to six in P5, where only Sunday is left out.
     */
    val INSTAGRAM = run {
        val (p, m) = plan(
            "10\u201315" to "3 Reels a week", "15\u201320" to "3\u20134 Reels + 1 carousel a week",
            "15\u201320" to "4 Reels a week", "15\u201320" to "4\u20135 Reels + 1\u20132 carousels a week",
            "15\u201320" to "5 Reels a week",
            promo3 = setOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY),
            promo4 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY),
        )
        // minRatio 2.0 follows from the rule text: if at most 1 post in 3 is promotional, the
        // other 2 give 2 to 1. The detail label id is shared with TikTok.
        Platform(
            id = "instagram", name = "Instagram", icon = DrawableRes.INSTAGRAM, inkLogo = false,
            phases = p, maintain = m,
            minRatio = 2.0, ratioRule = "at most 1 in 3 posts asks for an install", ratioCountsActions = false, maxPromo30 = 13,
            promoWindow = "in the prime slot, 7\u20139 pm your audience's time",
            labels = Labels(
                actions = ResourceIds.actions, valuePosts = ResourceIds.instagramValuePosts, promoPosts = ResourceIds.instagramPromoPosts,
                audienceNow = ResourceIds.audienceNow, audienceChange = ResourceIds.audienceChange, problems = ResourceIds.postProblems,
                problemsTotal = ResourceIds.postProblemsTotal, detail = ResourceIds.instagramTiktokDetail,
            ),
            deck = { InstagramDeck.SLIDES },
        )
    }

    /**
     * The promo-day sets are identical to those of YouTube, X and Quora; only the text figures
     * differ.
     */
    val TIKTOK = run {
        val (p, m) = plan(
            "10\u201315" to "1 a day", "10\u201315" to "1 a day", "10\u201315" to "1 a day",
            "15" to "1\u20132 a day", "15" to "1\u20132 a day",
            promo3 = setOf(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY),
            promo4 = setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY),
        )
        // inkLogo is true here, as for Threads and X, while the other four set it false. The 2.0
        // ratio matches the text of two non-promo videos before each promo.
        Platform(
            id = "tiktok", name = "TikTok", icon = DrawableRes.TIKTOK, inkLogo = true,
            phases = p, maintain = m,
            minRatio = 2.0, ratioRule = "2 non-promo videos before each promo", ratioCountsActions = false, maxPromo30 = 18,
            promoWindow = "in the prime slot, 7\u201310 pm your audience's time",
            labels = Labels(
                actions = ResourceIds.actions, valuePosts = ResourceIds.tiktokValuePosts, promoPosts = ResourceIds.tiktokPromoPosts,
                audienceNow = ResourceIds.audienceNow, audienceChange = ResourceIds.audienceChange, problems = ResourceIds.videoProblems,
                problemsTotal = ResourceIds.videoProblemsTotal, detail = ResourceIds.instagramTiktokDetail,
            ),
            deck = { TiktokDeck.SLIDES },
        )
    }

    /**
     * Threads has the sparsest promo schedule of the platforms built by plan: one day a week in
     * P3, two in P4 and three in P5.
     */
    val THREADS = run {
        val (p, m) = plan(
            "10\u201315" to "1\u20132 a day", "12\u201315" to "2 a day", "15\u201320" to "2 a day",
            "15\u201320" to "2\u20133 a day", "20" to "2\u20133 a day",
            promo3 = setOf(DayOfWeek.TUESDAY),
            promo4 = setOf(DayOfWeek.TUESDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
        )
        // nonPromo returns only value posts here, so 12 value posts against 2 promos give 12 / 2 =
        // 6, equal to minRatio whatever the action count. The value and promo label ids are shared
        // with X.
        Platform(
            id = "threads", name = "Threads", icon = DrawableRes.THREADS, inkLogo = true,
            phases = p, maintain = m,
            minRatio = 6.0, ratioRule = "6:1", ratioCountsActions = false, maxPromo30 = 13,
            promoWindow = "in Slot C, 7\u201310 pm your audience's time",
            labels = Labels(
                actions = ResourceIds.actions, valuePosts = ResourceIds.threadsXValuePosts, promoPosts = ResourceIds.threadsXPromoPosts,
                audienceNow = ResourceIds.audienceNow, audienceChange = ResourceIds.audienceChange, problems = ResourceIds.postProblems,
                problemsTotal = ResourceIds.postProblemsTotal, detail = ResourceIds.youtubeThreadsDetail,
            ),
            deck = { ThreadsDeck.SLIDES },
        )
    }

    /**
     * X's first figures are the highest of the platforms with daily cadences, reaching "20–30" in
     * P5.
     */
    val X = run {
        val (p, m) = plan(
            "10\u201315" to "1 a day", "15\u201320" to "1\u20132 a day", "15\u201320" to "2 a day",
            "20\u201325" to "2\u20133 a day", "20\u201330" to "2\u20133 a day",
            promo3 = setOf(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY),
            promo4 = setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY),
        )
        // X is the only platform built by plan with ratioCountsActions true, so under its 9:1 rule
        // 30 actions plus 6 value posts count as 36, which over 4 promos gives 9.
        Platform(
            id = "x", name = "X", icon = DrawableRes.X, inkLogo = true,
            phases = p, maintain = m,
            minRatio = 9.0, ratioRule = "9:1", ratioCountsActions = true, maxPromo30 = 18,
            promoWindow = "in Slot A, 8\u201310 am your audience's time (or Slot B, 6\u20139 pm)",
            labels = Labels(
                actions = ResourceIds.actions, valuePosts = ResourceIds.threadsXValuePosts, promoPosts = ResourceIds.threadsXPromoPosts,
                audienceNow = ResourceIds.audienceNow, audienceChange = ResourceIds.audienceChange, problems = ResourceIds.postProblems,
                problemsTotal = ResourceIds.postProblemsTotal, detail = ResourceIds.xDetail,
            ),
            deck = { XDeck.SLIDES },
        )
    }

    /**
     * Quora's first figures are frequency text rather than plain counts, starting at "0" in P1,
     * while the second figures rise from "2–3 a day" to "4–6 a day".
     */
    val QUORA = run {
        val (p, m) = plan(
            "0" to "2\u20133 a day", "1 every 2\u20133 days" to "3\u20134 a day",
            "1 every 2 days" to "3\u20134 a day", "1 a day" to "4\u20135 a day", "1 a day" to "4\u20136 a day",
            promo3 = setOf(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY),
            promo4 = setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY),
            promo5 = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY),
        )
        // Quora shares the 9:1 rule with Reddit and X but sets ratioCountsActions false, so 18
        // value posts over 2 promos give 9 regardless of actions. Like Reddit, it uses its own
        // actions label id instead of the shared one.
        Platform(
            id = "quora", name = "Quora", icon = DrawableRes.QUORA, inkLogo = false,
            phases = p, maintain = m,
            minRatio = 9.0, ratioRule = "9:1", ratioCountsActions = false, maxPromo30 = 18,
            promoWindow = "in Slot B, 7\u201310 pm your audience's time",
            labels = Labels(
                actions = ResourceIds.quoraActions, valuePosts = ResourceIds.quoraValuePosts, promoPosts = ResourceIds.quoraPromoPosts,
                audienceNow = ResourceIds.audienceNow, audienceChange = ResourceIds.audienceChange, problems = ResourceIds.quoraProblems,
                problemsTotal = ResourceIds.quoraProblemsTotal, detail = ResourceIds.quoraDetail,
            ),
            deck = { QuoraDeck.SLIDES },
        )
    }

    /**
     * Sets the order of ALL, with Reddit first. It must follow every platform value, since object
     * properties initialize top to bottom and an earlier position would collect nulls.
     */
    val ALL: List<Platform> = listOf(REDDIT, YOUTUBE, INSTAGRAM, TIKTOK, THREADS, X, QUORA)

    /**
     * Returns the first platform whose id matches exactly, which is case-sensitive; an unknown id
     * falls back to REDDIT instead of failing, so callers always get a Platform. The seven ids are
     * distinct, so the first match is the only one.
     */
    fun byId(id: String): Platform = ALL.firstOrNull { it.id == id } ?: REDDIT
}
