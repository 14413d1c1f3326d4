/*
 * Robolectric tests for the growth tracker, which logs one day's numbers per platform and sums
 * them. The tests drive the screen by view tags: prev_day/next_day move the date, log() fills the
 * EditTexts and taps save, and the results are read from TextViews tagged "sum:*", "row:*",
 * "total" and "best". Saved logs live in the "growth_tracker" SharedPreferences under "logs" as
 * JSON. Trackers opened later in the same test therefore see earlier saves, and the cross-platform
 * rows sum over all of them. The last test calls GrowthPlan and GrowthPlatforms directly.
 */
package com.dorletec.generator.ui.growth

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class GrowthTrackerTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * The platform goes in under the same EXTRA_PLATFORM key the guide uses.
     */
    private fun tracker(platform: String) = Robolectric.buildActivity(
        GrowthTrackerActivity::class.java,
        Intent(ctx, GrowthTrackerActivity::class.java).putExtra(GrowthGuideActivity.EXTRA_PLATFORM, platform),
    ).setup().get()

    private fun v(a: GrowthTrackerActivity, tag: String): View = a.window.decorView.findViewWithTag(tag)
    private fun text(a: GrowthTrackerActivity, tag: String) = (v(a, tag) as TextView).text.toString()

    /** Types the day's numbers into the form and saves it. */
    private fun log(a: GrowthTrackerActivity, actions: Int, value: Int, promo: Int, audience: Int, reach: Int, installs: Int, problems: Int) {
        // Map keys are the input views' tags. The "actions" field is what the saved log exposes as
        // comments, as savingADayAgainReplacesItsLog checks.
        mapOf("actions" to actions, "value_posts" to value, "promo_posts" to promo, "audience" to audience,
            "reach" to reach, "installs" to installs, "problems" to problems)
            .forEach { (tag, n) -> (v(a, tag) as EditText).setText(n.toString()) }
        // Save is tapped only after every field holds its value, so the whole form is stored at
        // once.
        v(a, "save").performClick()
    }

    @Test
    fun loggedDaysShowTotalsBestPlatformAndRatioStatus() {
        // All dates below are relative to this one reading of the current date.
        val today = LocalDate.now()
        val yt = tracker("youtube")
        // With nothing logged, today counts as day 1.
        assertEquals("Day 1 · Phase 1 · Warm-Up", text(yt, "phase"))
        assertEquals("Nothing logged in the last 30 days.", text(yt, "total"))
        // Two days ago, then today (two taps back, two taps forward).
        v(yt, "prev_day").performClick(); v(yt, "prev_day").performClick()
        // The day label is LocalDate's ISO form, so two taps back show today minus 2 as
        // yyyy-mm-dd.
        assertEquals(today.minusDays(2).toString(), text(yt, "day"))
        log(yt, actions = 8, value = 1, promo = 2, audience = 100, reach = 900, installs = 4, problems = 0)
        assertEquals("Day saved", ShadowToast.getTextOfLatestToast())
        v(yt, "next_day").performClick(); v(yt, "next_day").performClick()
        // next_day is disabled on today, so no future day can be logged.
        assertFalse(v(yt, "next_day").isEnabled)
        log(yt, actions = 6, value = 0, promo = 1, audience = 130, reach = 1100, installs = 5, problems = 1)

        // Day 1 is the first logged day, so today is day 3.
        assertEquals("Day 3 · Phase 1 · Warm-Up", text(yt, "phase"))
        // The first log was two days ago, so the span is three days, of which two hold logs.
        assertEquals("Days logged: 2 of 3", text(yt, "sum:days"))
        // 8 + 6 = 14.
        assertEquals("Actions (comments, replies): 14", text(yt, "sum:actions"))
        // 2 + 1 = 3 promo Shorts against a cap of 18 per 30 days.
        assertEquals("Shorts showing the app: 3 (max 18 in 30 days)", text(yt, "sum:promo"))
        // Subscriber change is the last audience value minus the first, 130 − 100 = +30, not a sum
        // of the two.
        assertEquals("Subscriber change: +30", text(yt, "sum:audience"))
        // 900 + 1100 = 2000.
        assertEquals("Reach: 2000", text(yt, "sum:reach"))
        // 4 + 5 = 9 installs over 2 + 1 = 3 promo posts gives 3.0.
        assertEquals("Installs: 9 · 3.0 per promo post", text(yt, "sum:installs"))
        // 0 + 1 = 1.
        assertEquals("Video problems in total: 1", text(yt, "sum:problems"))
        // YouTube counts only app-free Shorts: 1 to 3 is under 1 in 3 (0.5 per promo).
        assertEquals("1 non-promo to 3 promo · below 1 in 3 Shorts app-free: 1 more non-promo before the next promo",
            text(yt, "sum:ratio"))

        // Reddit counts comments too: 20 + 2 against 2 promo keeps 9:1.
        val reddit = tracker("reddit")
        // 20 actions plus 2 value posts give 22 non-promo, and 22 / 2 = 11 clears 9 per promo.
        log(reddit, actions = 20, value = 2, promo = 2, audience = 50, reach = 300, installs = 2, problems = 0)
        assertEquals("22 non-promo to 2 promo · within 9:1", text(reddit, "sum:ratio"))
        // The YouTube days logged earlier in this test show in the Reddit tracker, because every
        // platform's logs share one store.
        assertEquals("YouTube Shorts: 9 installs · 3 promo · 2 days", text(reddit, "row:youtube"))
        assertEquals("Reddit: 2 installs · 2 promo · 1 days", text(reddit, "row:reddit"))
        // 9 + 2 = 11 installs, 3 + 2 = 5 promo posts, 2 + 1 = 3 days.
        assertEquals("Total: 11 installs · 5 promo posts · 3 days logged", text(reddit, "total"))
        // The YouTube ratio above fails, so the combined check fails even though Reddit passes.
        assertEquals("At least one platform is below its ratio.", text(reddit, "total_ratio"))
        // Reddit has fewer than 3 promo posts, so only YouTube qualifies.
        assertEquals("Best platform: YouTube Shorts (3.0 installs per promo post)", text(reddit, "best"))

        // Stored: a new visit fills today's form from the saved log.
        val again = tracker("youtube")
        // Today's saved YouTube log had audience 130, and a new tracker loads it back into the
        // form.
        assertEquals("130", (v(again, "audience") as EditText).text.toString())
        // Three entries: two YouTube days and one Reddit day, each platform and day stored
        // separately.
        assertEquals(3, GrowthTrackerActivity.loadLogs(ctx).size)
    }

    @Test
    fun savingADayAgainReplacesItsLog() {
        val a = tracker("x")
        log(a, actions = 5, value = 1, promo = 0, audience = 10, reach = 0, installs = 0, problems = 0)
        // This is the same day and platform as the save above, so it replaces that log instead of
        // adding a second one.
        log(a, actions = 7, value = 2, promo = 0, audience = 12, reach = 0, installs = 1, problems = 0)
        val logs = GrowthTrackerActivity.loadLogs(ctx)
        assertEquals(1, logs.size)
        // 7 is the second save's actions value, showing the replacement won.
        assertEquals(7, logs.single().comments)
        assertEquals("x", logs.single().platformId())
    }

    @Test
    fun storedLogWithoutPlatformCountsAsReddit() {
        // Raw JSON in the stored format, but without a platform field, is written before any
        // tracker opens.
        ctx.getSharedPreferences("growth_tracker", Context.MODE_PRIVATE).edit()
            .putString("logs", """[{"day":${LocalDate.now().toEpochDay()},"comments":9,"valuePosts":0,"promoPosts":1,"karmaTotal":5,"reach":0,"installs":0,"removals":0}]""")
            .apply()
        // A log with no platform is read as Reddit's.
        assertEquals("reddit", GrowthTrackerActivity.loadLogs(ctx).single().platformId())
        // 9 comments + 0 value posts = 9 against 1 promo, exactly 9:1, which passes.
        assertEquals("9 non-promo to 1 promo · within 9:1", text(tracker("reddit"), "sum:ratio"))
    }

    @Test
    fun ratioRuleCountsWhatEachPlatformCounts() {
        val reddit = GrowthPlatforms.REDDIT
        // The arguments are promo posts, then non-promo count. Zero of both passes.
        assertTrue(GrowthPlan.ratioStatus(reddit, 0, 0).ok)
        // 18 non-promo for 2 promo is exactly 9 each, so it passes.
        assertTrue(GrowthPlan.ratioStatus(reddit, 2, 18).ok)
        val low = GrowthPlan.ratioStatus(reddit, 2, 17)
        assertFalse(low.ok)
        // 17 is one short of 2 × 9 = 18, so the message asks for 1 more non-promo.
        assertTrue(low.text, low.text.endsWith("1 more non-promo before the next promo"))
        // X counts actions with value posts; Quora, under the same 9:1, counts only answers.
        assertEquals(9, GrowthPlatforms.X.nonPromo(6, 3))
        assertEquals(3, GrowthPlatforms.QUORA.nonPromo(6, 3))
    }
}
