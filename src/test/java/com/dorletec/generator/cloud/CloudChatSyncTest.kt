/*
 * Robolectric tests for CloudChatSync.syncAccount, which reconciles AiSessionStore chats with the
 * CloudStandIn account store. It returns counts of uploads, downloads and deletions on each side.
 * Each test starts the cloud through CloudTestSupport and re-initialises WorkManager with an
 * executor that drops every task, so queued sync work never runs; syncs are called directly. A
 * fresh AiSessionStore is installed as the shared instance. Each chat's sync record lives in the
 * appmint_cloud_ai_chats preferences under a state key, which the tests clear or rewrite to act as
 * another phone.
 */
package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import app.core.AiSessionStore
import com.dorletec.generator.ai.AiSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CloudChatSyncTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var store: AiSessionStore

    @Before fun setUp() {
        cloud = CloudTestSupport.start(ctx)
        // WorkManager.initialize throws when an instance already exists, so the one left by an
        // earlier test is cleared first.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executor { }).build())
        store = AiSessionStore(ctx).also { AiSessionStore.setInstance(it) }
    }
    /**
     * cachedPrefs is reset so no cached preferences carry into the next test.
     */
    @After fun tearDown() { cloud.close(); CloudSession.cachedPrefs = null }

    /**
     * Builds a chat with fixed fields; only id, name and updatedAt vary.
     */
    private fun session(id: String, name: String, updatedAt: Long) = AiSession(id = id, name = name, provider = "stand-in",
        model = null, startMode = "prompt", isFramework = false, createdAt = 1L, updatedAt = updatedAt, tokensUsed = 0)

    /** Another phone of the same account: no chats and no sync records yet. */
    private fun freshPhone() {
        // Removes the chat only locally; the deletion test uses deleteSession, which is what
        // reaches the cloud.
        store.removeLocal("s1")
        // Without sync records, this phone has no memory of s1, so the next sync takes the cloud
        // copy as new and downloads it.
        ctx.getSharedPreferences("appmint_cloud_ai_chats", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun aChatUploadsFromOnePhoneAndDownloadsOnAnother() {
        val acct = CloudTestSupport.signIn(ctx)
        store.saveSession(session("s1", "Todo app", 1_000L))
        // Saving a chat queues the sync worker.
        val queued = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("cloud_ai_chats").get()
        assertEquals(1, queued.size)

        val up = CloudChatSync.syncAccount(ctx)
        assertNull(up.error)
        assertEquals(1, up.uploaded)
        // The cloud's chats are keyed first by account user id, then by chat id.
        assertEquals("Todo app", cloud.chats[acct.userId]!!["s1"]!!.name)

        freshPhone()
        val down = CloudChatSync.syncAccount(ctx)
        assertEquals(1, down.downloaded)
        assertEquals("Todo app", store.findSession("s1")!!.name)

        // Nothing changed: a second run moves nothing.
        val again = CloudChatSync.syncAccount(ctx)
        // With chat and records unchanged, a second sync moves nothing in either direction.
        assertEquals(0, again.uploaded + again.downloaded)
    }

    @Test
    fun aChatDeletedHereIsDeletedInTheCloudAndOnOtherPhones() {
        val acct = CloudTestSupport.signIn(ctx)
        store.saveSession(session("s1", "Todo app", 1_000L))
        CloudChatSync.syncAccount(ctx)

        store.deleteSession("s1")
        val r = CloudChatSync.syncAccount(ctx)
        // The local delete becomes one deletion on the cloud side, kept as an entry with deletedAt
        // set rather than removed.
        assertEquals(1, r.deletedThere)
        assertNotNull(cloud.chats[acct.userId]!!["s1"]!!.deletedAt)

        // The other phone still holds its copy from before; the tombstone removes it there too.
        store.updateSession(session("s1", "Todo app", 1_000L))
        // A sync record for s1 owned by this account, with updatedAt 1000 matching the chat, as if
        // this phone had synced it before the deletion.
        ctx.getSharedPreferences("appmint_cloud_ai_chats", Context.MODE_PRIVATE).edit()
            .putString("state", """{"s1":{"owner":"${acct.userId}","sha256":"x","updatedAt":1000}}""").commit()
        // Meeting the cloud's deletedAt against a chat this phone had synced, the sync deletes the
        // local copy.
        assertEquals(1, CloudChatSync.syncAccount(ctx).deletedHere)
        assertNull(store.findSession("s1"))
    }

    @Test
    fun signedOutOrPhoneOnlyNothingSyncs() {
        store.saveSession(session("s1", "Todo app", 1_000L))
        // Signed out, the result is all zeros.
        assertEquals(CloudChatSync.Result(0, 0, 0, 0), CloudChatSync.syncAccount(ctx))
        CloudTestSupport.signIn(ctx)
        // Signed in but with the new-app policy PHONE, sync is still all zeros, and no logged
        // request mentions ai-chats.
        CloudProjects.setNewAppPolicy(ctx, CloudRules.NewAppPolicy.PHONE)
        assertEquals(CloudChatSync.Result(0, 0, 0, 0), CloudChatSync.syncAccount(ctx))
        assertTrue(cloud.log.none { it.contains("ai-chats") })
    }

    @Test
    fun anOfflineRunIsRetryableButNotShownAsTheLastError() {
        CloudTestSupport.signIn(ctx)
        store.saveSession(session("s1", "Todo app", 1_000L))
        // Closing the cloud makes every request fail, as when offline.
        cloud.close()
        val r = CloudChatSync.syncAccount(ctx)
        assertTrue(r.error!!.isRetryable())
        // A retryable error is not kept as the last error, and the account stays signed in.
        assertNull(CloudChatSync.getLastError(ctx))
        assertTrue(CloudSession.isSignedIn(ctx))
    }
}
