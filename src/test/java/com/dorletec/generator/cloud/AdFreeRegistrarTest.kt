/*
 * Robolectric tests for AdFreeRegistrar.SHARED against the AiStandIn server, which
 * ApiConfig.baseUrl points at before each test and which is closed after it. The first test runs a
 * registration where no store connection exists and checks the wait that isDue applies afterwards.
 * The second test checks which owned purchases are pending, the entitlement POST and which
 * responses count as entitled.
 */
package com.dorletec.generator.cloud

import app.core.ApiConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AiStandIn

@RunWith(RobolectricTestRunner::class)
class AdFreeRegistrarTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server; ApiConfig.baseUrl is set back to null after each
     * test.
     */
    private val server = AiStandIn().apply { start() }
    private val r = AdFreeRegistrar.SHARED

    @Before fun route() { ApiConfig.baseUrl = server.url }
    @After fun stop() { ApiConfig.baseUrl = null; server.close() }

    @Test fun storeUnavailableRegistersNothingAndWaitsADay() = runBlocking {
        // Before any run, the registrar is due, given 60,000 as the second argument.
        assertTrue(r.isDue(app, 60_000))
        r.runRegistration(app)
        // No Play store here: nothing is owned, nothing is sent, and the next sweep is a day out.
        assertTrue(server.log.toString(), server.log.none { it.contains("/diamonds/entitle") })
        val now = System.currentTimeMillis()
        // Worked numbers: an hour later (3,600,000 ms) it is still not due, while 25 hours later
        // (90,000,000 ms) it is, so the wait is over one hour and at most 25.
        assertFalse(r.isDue(app, 60_000, now))
        assertFalse(r.isDue(app, 0, now + 60 * 60 * 1000L))
        assertTrue(r.isDue(app, 0, now + 25 * 60 * 60 * 1000L))
        // With the store unreadable, no token is recorded as registered.
        assertEquals(emptySet<String>(), r.getRegisteredTokens(app))
    }

    @Test fun entitlementRules() {
        // t1 is purchased and owns pro_plan; t2 is not purchased; t3 is already registered; t4
        // owns only coins_100. So the only pending pair is t1 with pro_plan.
        val owned = listOf(
            AdFreeRegistrar.Owned(listOf("coins_100", "pro_plan"), "t1", purchased = true),
            AdFreeRegistrar.Owned(listOf("unlimited_apk"), "t2", purchased = false),
            AdFreeRegistrar.Owned(listOf("specialplan"), "t3", purchased = true),
            AdFreeRegistrar.Owned(listOf("coins_100"), "t4", purchased = true),
        )
        // Purchased, not yet registered, entitled products only: one pair per token.
        assertEquals(listOf("t1" to "pro_plan"), r.pendingRegistrations(owned, setOf("t3")))
        // The backend takes the token; a token it already holds counts as registered too.
        val (code, body) = r.postEntitlement("dev-9", "pro_plan", "t1")
        // isEntitled judges the server's actual answer to the POST of dev-9, pro_plan and t1.
        assertTrue(r.isEntitled(code, body))
        // The server recorded exactly one entitlement, carrying the posted purchaseToken.
        assertEquals("t1", server.diamonds.entitled.single().getString("purchaseToken"))
        // Status 409 counts only when its error is token_used; bad_token with the same status does
        // not.
        assertTrue(r.isEntitled(409, "{\"error\":\"token_used\"}"))
        assertFalse(r.isEntitled(409, "{\"error\":\"bad_token\"}"))
    }
}
