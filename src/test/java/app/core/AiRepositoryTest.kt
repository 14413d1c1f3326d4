/*
 * Robolectric tests for AiRepository, which reads the active provider and its key from AiKeyStore
 * and sends one-shot requests to the AiStandIn server. Results come back as AiSuccess or
 * AiFailure. Missing keys and empty balances map to their own error values, and only the app
 * backend reports a balance.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AiStandIn

@RunWith(RobolectricTestRunner::class)
class AiRepositoryTest {

    private val server = AiStandIn().apply { start() }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun route() { ApiConfig.baseUrl = server.url; ApiConfig.aiProvidersUrl = server.url }
    @After fun stop() { server.close(); ApiConfig.baseUrl = null; ApiConfig.aiProvidersUrl = null }

    @Test
    fun oneShotRequestOnTheAppBackendSpendsACreditAndReportsTheBalance() = runBlocking {
        // With the app backend active, the repository counts as configured without any provider
        // key being set.
        AiKeyStore.of(ctx).setActiveProvider(AiProvider.APPMINT)
        assertTrue(AiRepository.isConfigured(ctx))
        val call = AiRepository.CallHandle()
        // The cast throws if the request returned a failure.
        val r = AiRepository.request(ctx, "Write store listings.", "A todo app", 1500, call) as AiRepository.AiResult.AiSuccess
        assertEquals("echo: A todo app", r.text)
        // One credit is spent from 100.
        assertEquals(99, r.balance)
        assertEquals(99, AiRepository.fetchBalance(ctx))
        assertEquals("credits", AiRepository.unitLabel(ctx))
    }

    @Test
    fun missingKeyAndEmptyBalanceMapToTheirErrors() = runBlocking {
        val keys = AiKeyStore.of(ctx)
        keys.setActiveProvider(AiProvider.OPENAI)
        assertEquals(false, AiRepository.isConfigured(ctx))
        // A provider with no key fails with NO_KEY before any request is sent.
        assertEquals(AiRepository.AiResult.AiFailure(AiRepository.AiError.NO_KEY), AiRepository.request(ctx, "s", "u", 100, null))
        keys.setProviderKey(AiProvider.OPENAI, "sk-1")
        keys.setProviderModel(AiProvider.OPENAI, "gpt-x")
        assertTrue(AiRepository.request(ctx, "s", "u", 100, null) is AiRepository.AiResult.AiSuccess)
        // A provider other than the app backend has no balance to report.
        assertEquals(null, AiRepository.fetchBalance(ctx))

        keys.setActiveProvider(AiProvider.APPMINT)
        // With no credits left, the backend's refusal maps to OUT_OF_UNITS.
        server.startingCredits = 0
        assertEquals(AiRepository.AiResult.AiFailure(AiRepository.AiError.OUT_OF_UNITS), AiRepository.request(ctx, "s", "u", 100, null))
    }
}
