/*
 * Tests the house promo: its token registry, the timed claim session and the show-or-skip
 * decision. A registered pending result maps a token to reward and dismiss callbacks that append
 * to the events list. Opening the token gives a session whose exits fire those callbacks.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The house promo that stands in for an unavailable rewarded ad. */
class HousePromoRulesTest {
    /**
     * A fresh list for each test, because JUnit creates a new instance per test method.
     */
    private val events = mutableListOf<String>()
    private fun register() = PromoResultRegistry.register(
        PendingPromoResult(PromoCallbacks({ events += "rewarded" }, { events += "dismissed" }), "p"))

    @Test
    fun claimIsRefusedBeforeTheWaitAndRewardsOnceAfterIt() {
        val token = register()
        val session = PromoTokens.open(token)!!
        assertFalse(session.exit(PromoSession.ExitReason.CLAIM, PromoSession.WAIT_MS - 1).allowed)
        // One millisecond short of the wait still reports 1 remaining second, so the countdown
        // rounds up.
        assertEquals(1, session.remainingSeconds(PromoSession.WAIT_MS - 1))
        assertTrue(session.exit(PromoSession.ExitReason.CLAIM, PromoSession.WAIT_MS).allowed)
        session.exit(PromoSession.ExitReason.FINISHED_BY_SYSTEM, PromoSession.WAIT_MS)
        // The claim pays the reward, and the later system finish fires the dismiss. The reward is
        // recorded only once.
        assertEquals(listOf("rewarded", "dismissed"), events)
        PromoTokens.release(token)
        // After release the token no longer opens a session.
        assertNull(PromoTokens.open(token))
    }

    @Test
    fun backEndsThePromoWithoutReward() {
        PromoTokens.open(register())!!.exit(PromoSession.ExitReason.BACK, 0)
        assertEquals(listOf("dismissed"), events)
    }

    @Test
    fun promoIsSkippedForAdFreeUsersAndWithinTheInterval() {
        // Against this SHOW_PROMO baseline, setting the first flag, raising the last value from 0
        // to 50_000, or clearing the third flag each gives SKIP.
        assertEquals(PromoDecider.Decision.SHOW_PROMO, PromoDecider.decide(false, true, true, 100_000, 0))
        assertEquals(PromoDecider.Decision.SKIP, PromoDecider.decide(true, true, true, 100_000, 0))
        assertEquals(PromoDecider.Decision.SKIP, PromoDecider.decide(false, true, true, 100_000, 50_000))
        assertEquals(PromoDecider.Decision.SKIP, PromoDecider.decide(false, true, false, 100_000, 0))
    }
}
