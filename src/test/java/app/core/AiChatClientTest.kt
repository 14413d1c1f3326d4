/*
 * Robolectric tests for AiChatClient against the AiStandIn server. The server answers with "echo:
 * " plus the last user message. Both base URLs are pointed at it before each test and cleared
 * after. The tests cover a chat round in each provider's wire format, streaming, credit spending
 * and the 402 error when credits run out, and key checks for valid, invalid and unreachable keys.
 */
package app.core

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AiStandIn

@RunWith(RobolectricTestRunner::class)
class AiChatClientTest {

    private val server = AiStandIn().apply { start() }

    @Before fun route() {
        ApiConfig.baseUrl = server.url
        ApiConfig.aiProvidersUrl = server.url
    }
    @After fun stop() {
        server.close()
        ApiConfig.baseUrl = null
        ApiConfig.aiProvidersUrl = null
    }

    /**
     * The system message must not be echoed; only the user text comes back.
     */
    private val msgs = listOf(ChatMessage("system", "Be brief."), ChatMessage("user", "Make a todo app"))

    @Test
    fun chatRoundInEachWireFormat() = runBlocking {
        for (p in listOf(AiProvider.OPENAI, AiProvider.GROQ, AiProvider.CLOUDFLARE, AiProvider.CLAUDE, AiProvider.APPMINT)) {
            // Cloudflare takes "account:key". The "acct" part reappears in the request path
            // checked further down.
            val key = if (p == AiProvider.CLOUDFLARE) "acct:sk-1" else "sk-1"
            val shown = StringBuilder()
            val r = AiChatClient(p, key).chat(msgs, "m", 700, onToken = { shown.append(it) })
            assertEquals("$p", "echo: Make a todo app", r.text)
            // The streamed tokens joined together must equal the final text.
            assertEquals(r.text, shown.toString())
            assertTrue(r.tokensUsed > 0)
        }
        // The backend spent one credit and reports what is left.
        assertEquals(99, server.balanceOf("sk-1"))
        val streamed = StringBuilder()
        // A second backend request on the same key takes the balance from 99 to 98, which is
        // reported in credits.
        val r = AiChatClient(AiProvider.APPMINT, "sk-1").streamChat(msgs, "", 500, onChunk = { streamed.append(it) })
        assertEquals("echo: Make a todo app", streamed.toString())
        assertEquals(98, r.credits)
        assertTrue(server.log.contains("POST /client/v4/accounts/acct/ai/v1/chat/completions"))
        assertTrue(server.log.contains("POST /v1/messages"))
    }

    @Test
    fun runningOutOfCreditsGivesTheInsufficientCreditsMessage() = runBlocking {
        // The first chat spends the only credit and reports 0. The second is refused with status
        // 402.
        server.startingCredits = 1
        val client = AiChatClient(AiProvider.APPMINT, "u-1")
        assertEquals(0, client.chat(listOf(ChatMessage("user", "hi")), "", 100).credits)
        val e = runCatching { client.chat(listOf(ChatMessage("user", "hi")), "", 100) }.exceptionOrNull()
        assertTrue(e is ApiStatusException && e.statusCode == 402)
        assertTrue(e!!.message, e.message!!.contains("[insufficient_credits balance=0]"))
        // The balance can be read back out of the error message text.
        assertEquals(0, CreditErrors.parseBalance(e.message))
    }

    @Test
    fun verifyKeyTellsGoodBadAndUnreachableKeysApart() = runBlocking {
        // Only keys added here count as valid on the server.
        server.keys += "sk-good"
        assertEquals(AiChatClient.KeyCheckResult.VALID, AiChatClient(AiProvider.OPENAI, "sk-good").verifyKey())
        assertEquals(AiChatClient.KeyCheckResult.INVALID, AiChatClient(AiProvider.OPENAI, "sk-bad").verifyKey())
        assertEquals(AiChatClient.KeyCheckResult.INVALID, AiChatClient(AiProvider.CLAUDE, "sk-bad").verifyKey())
        // A chat with a rejected key surfaces as an ApiStatusException carrying 401.
        val bad = runCatching { AiChatClient(AiProvider.DEEPSEEK, "sk-bad").chat(msgs, "m", 100) }.exceptionOrNull()
        assertTrue(bad is ApiStatusException && bad.statusCode == 401)
        // Once the server is down, verifyKey answers UNVERIFIED rather than INVALID, and
        // isReachable reports false.
        server.close()
        assertEquals(AiChatClient.KeyCheckResult.UNVERIFIED, AiChatClient(AiProvider.OPENAI, "sk-good").verifyKey())
        assertEquals(false, AiChatClient.isReachable())
    }
}
