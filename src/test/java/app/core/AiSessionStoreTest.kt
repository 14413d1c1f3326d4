/*
 * Robolectric tests for AiSessionStore, which keeps sessions as a JSON list under "sessions" in
 * the "ai_sessions" preferences. The tests save through the shared instance, wait until the text
 * holds the expected number of sessions, and reload with a new store to check order and fields.
 * They also load hand-written JSON that mixes short keys, a broken entry and full keys.
 */
package app.core

import android.content.Context
import com.dorletec.generator.ai.AiSession
import com.dorletec.generator.ai.ChatTurn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiSessionStoreTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("ai_sessions", Context.MODE_PRIVATE)

    private fun session(id: String, name: String, updatedAt: Long, pinned: Boolean = false) = AiSession(
        id = id, name = name, provider = "APPMINT", model = null, startMode = "prompt", isFramework = false,
        files = mapOf("index.html" to "<h1>$name</h1>"), createdAt = 1L, updatedAt = updatedAt, tokensUsed = 42,
        isPinned = pinned, chat = listOf(ChatTurn("Make $name", true), ChatTurn("Done", false)), packageName = "com.x.$id",
    )

    /**
     * Polls every 20 ms for up to 5 s until "\"id\"" appears count times in the stored text.
     * Splitting three sessions on it gives 4 pieces, so size - 1 = 3.
     */
    private fun waitForWrite(count: Int) {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until && (prefs.getString("sessions", "") ?: "").split("\"id\"").size - 1 < count) Thread.sleep(20)
    }

    @Test
    fun sessionsPersistAndReloadInANewStore() {
        val store = AiSessionStore.getInstance(ctx)
        store.saveSession(session("s-old", "Notes", 100))
        store.saveSession(session("s-new", "Shop", 200))
        store.saveSession(session("s-pin", "Blog", 50, pinned = true))
        waitForWrite(3)

        val reloaded = AiSessionStore(ctx)
        // Pinned sessions come first, then newer ones: s-pin (pinned, 50), s-new (200), s-old
        // (100).
        assertEquals(listOf("s-pin", "s-new", "s-old"), reloaded.getSessions().map { it.id })
        val shop = reloaded.findSession("s-new")!!
        assertEquals("<h1>Shop</h1>", shop.files!!["index.html"])
        assertEquals(listOf("Make Shop", "Done"), shop.chat!!.map { it.text })
        assertEquals(42, shop.tokensUsed)

        reloaded.deleteSession("s-old")
        // The text still holds three ids here, so this wait returns at once. The sleep after it
        // gives the delete time to be written.
        waitForWrite(2)
        Thread.sleep(100)
        assertEquals(listOf("s-pin", "s-new"), AiSessionStore(ctx).allSessions.map { it.id })
    }

    @Test
    fun aStoreWrittenWithShortKeysOrBrokenEntriesIsRecovered() {
        // commit writes synchronously, so the store built below reads this text.
        prefs.edit().putString("sessions", """[
            {"a":"0f8fad5b-d9cb-469f-a165-70867728950e","b":"Old app","c":"OPENAI","h":5,"i":9,"j":7,"k":true,"g":{"App.tsx":"x"}},
            {"name":"no id here"},
            {"id":"s-2","name":"Fine","provider":"APPMINT","startMode":"prompt","isFramework":false,"createdAt":1,"updatedAt":2,"tokens":3}
        ]""").commit()
        val store = AiSessionStore(ctx)
        val ids = store.getSessions().map { it.id }
        // The entry without an id is dropped. The short-key entry is kept, and is placed first
        // because it is pinned.
        assertEquals(listOf("0f8fad5b-d9cb-469f-a165-70867728950e", "s-2"), ids)
        val old = store.getSessions().first()
        assertEquals("Old app", old.name)
        assertTrue(old.isPinned)
        assertEquals("x", old.files!!["App.tsx"])
    }
}
