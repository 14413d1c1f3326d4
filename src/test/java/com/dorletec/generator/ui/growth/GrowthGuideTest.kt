/*
 * Robolectric tests for the growth guide screen and the growth plan data. Each test starts
 * GrowthGuideActivity from an intent that may carry a platform id. It then reads the shown slide
 * from TextViews found by view tag ("title", "label", "body", "counter") and compares them with
 * the slides in the deck objects. One test reaches the guide through the home screen's tile. The
 * last test walks every platform's phases to check that their day ranges chain together.
 */
package com.dorletec.generator.ui.growth

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dorletec.generator.ui.HomeActivity
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.ui.growth.decks.QuoraDeck
import com.dorletec.generator.ui.growth.decks.TiktokDeck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek

@RunWith(RobolectricTestRunner::class)
class GrowthGuideTest {

    /**
     * setup() drives the activity through create, start and resume, so its views exist and hold
     * the first slide before any assertion reads them.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(GrowthGuideActivity::class.java, intent).setup().get()

    /**
     * A null id leaves the EXTRA_PLATFORM extra out entirely instead of putting a null string,
     * which is the intent shape home sends.
     */
    private fun guideFor(id: String?) = open(
        Intent(RuntimeEnvironment.getApplication(), GrowthGuideActivity::class.java)
            .apply { if (id != null) putExtra(GrowthGuideActivity.EXTRA_PLATFORM, id) },
    )

    /**
     * findViewWithTag searches the whole window. A missing tag or a view that is not a TextView
     * makes the cast throw, which fails the test.
     */
    private fun shown(a: GrowthGuideActivity, tag: String) =
        (a.window.decorView.findViewWithTag<View>(tag) as TextView).text.toString()

    @Test
    fun pagesThroughAPlatformsSlidesAndSwitchesPlatform() {
        val guide = guideFor("tiktok")
        val deck = TiktokDeck.SLIDES
        assertEquals(deck[0].title, shown(guide, "title"))
        assertEquals(deck[0].label, shown(guide, "label"))
        // The counter is 1-based: on a 5-slide deck the first slide reads "1 / 5".
        assertEquals("1 / ${deck.size}", shown(guide, "counter"))
        // Back starts disabled because there is no slide before the first.
        assertFalse(viewWithText(guide.window.decorView, "Back").isEnabled)

        val next = viewWithText(guide.window.decorView, "Next")
        next.performClick()
        assertEquals(deck[1].title, shown(guide, "title"))
        assertEquals(deck[1].body, shown(guide, "body"))
        // One Next tap has already moved to slide 2, so fewer than deck.size taps are needed. The
        // isEnabled guard skips the spare iterations; with 5 slides, three taps reach slide 5 and
        // two are skipped.
        repeat(deck.size) { if (next.isEnabled) next.performClick() }
        assertEquals("${deck.size} / ${deck.size}", shown(guide, "counter"))
        assertEquals(deck.last().title, shown(guide, "title"))
        // Next turns off on the last slide, which is why the loop above can safely over-count.
        assertFalse(next.isEnabled)
        viewWithText(guide.window.decorView, "Back").performClick()
        // Back steps exactly one slide, to index size - 2.
        assertEquals(deck[deck.size - 2].title, shown(guide, "title"))

        // Another platform's chip starts its deck at the first slide.
        guide.window.decorView.findViewWithTag<View>("quora").performClick()
        assertEquals(QuoraDeck.SLIDES[0].title, shown(guide, "title"))
        assertEquals("1 / ${QuoraDeck.SLIDES.size}", shown(guide, "counter"))
        // The chip for the active platform is marked selected, not only its deck swapped in.
        assertTrue(guide.window.decorView.findViewWithTag<View>("quora").isSelected)
    }

    @Test
    fun unknownPlatformFallsBackToReddit() {
        // "myspace" is not a platform id, so the activity must pick a default rather than fail.
        val guide = guideFor("myspace")
        assertEquals(GrowthGuideActivity.SLIDES[0].title, shown(guide, "title"))
        assertTrue(guide.window.decorView.findViewWithTag<View>("reddit").isSelected)
    }

    @Test
    fun homeTilesOpenGuideAndTracker() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single fails if no view, or more than one, carries the tag, so the tile tag must be
        // unique on home.
        allViews(home.window.decorView).single { it.tag == "growth_guide" }.performClick()
        // nextStartedActivity removes the recorded intent, so the later read sees only the
        // tracker's intent.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(GrowthGuideActivity::class.java.name, started.component!!.className)
        // Home names no platform: the guide opens on Reddit's deck.
        assertEquals(GrowthGuideActivity.SLIDES[0].title, shown(open(started), "title"))
        allViews(home.window.decorView).single { it.tag == "growth_tracker" }.performClick()
        assertEquals(GrowthTrackerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun everyPlanRunsFromDayOneWithoutGapsAndOpensPromoOnDay31() {
        // Checks that each platform's phases chain: the first starts on day 1 and each later phase
        // starts the day after the previous one ends. For example, phases of days 1–7 and 8–30
        // pass, while 1–7 then 9–30 fails.
        for (p in GrowthPlatforms.ALL) {
            var expected = 1
            for (phase in p.phases) {
                assertEquals(p.id + " " + phase.id, expected, phase.startDay)
                // No promo days are planned before day 31.
                if (phase.startDay < 31) assertEquals(emptySet<DayOfWeek>(), phase.promoDays)
                expected = phase.endDay + 1
            }
            // After the loop, expected is the last phase's endDay + 1, which is where the maintain
            // phase must begin.
            assertEquals(p.id, expected, p.maintain.startDay)
            // The maintain phase keeps the final phase's promo weekdays.
            assertEquals(p.phases.last().promoDays, p.maintain.promoDays)
            assertTrue(p.id, p.deck().isNotEmpty())
        }
    }
}
