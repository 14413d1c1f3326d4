/*
 * Checks CloudSession's sign-in lifecycle and the state kept around it: the stored account, the
 * wallet id used for AI credits, the link to the phone, the cached /me reply, the cloud notice and
 * per-project states. Each test runs against a CloudStandIn that CloudTestSupport starts and
 * points the app at in setUp. Tests change the server directly, by removing a session, changing a
 * plan or turning the store off, so the next client call meets a server that has changed since
 * sign-in, and they read the server's request log to see which calls were made.
 */
package com.dorletec.generator.cloud

import android.content.Context
import app.core.ApiException2
import app.core.CloudGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class CloudSessionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn

    @Before fun setUp() { cloud = CloudTestSupport.start(ctx) }
    /**
     * Closes the server and clears the preference object CloudSession caches.
     */
    @After fun tearDown() { cloud.close(); CloudSession.cachedPrefs = null }

    @Test
    fun signInStoresTheAccountBindsTheWalletAndLinksThePhone() {
        // No account is stored before sign-in.
        assertFalse(CloudSession.isSignedIn(ctx))
        val acct = CloudTestSupport.signIn(ctx)

        assertTrue(CloudSession.isSignedIn(ctx))
        assertEquals("ada@example.com", CloudSession.loadAccount(ctx)!!.email)
        val server = cloud.accountByEmail("ada@example.com")!!
        // The phone stores the server's id for the account.
        assertEquals(server.id, acct.userId)
        // The wallet the cloud keeps for the account is now the id used for AI credits.
        assertEquals(server.walletId, CloudWallet.effectiveUserId(ctx))
        // Sign-in itself links the phone through POST /v1/link, and the new link is not yet
        // expired.
        assertTrue(cloud.log.contains("POST /v1/link"))
        assertFalse(CloudSession.isLinkExpired(ctx))

        // /me is read and kept for offline screens.
        val me = CloudApi(ctx).getMe(acct.token)
        assertEquals("free", me.plan)
        // Reading /me stores the reply; the free plan's cached limits allow one app.
        assertEquals(1, CloudProjects.getMeJson(ctx)!!.limits.apps)

        CloudSession.signOut(ctx)
        assertFalse(CloudSession.isSignedIn(ctx))
        // After sign-out, AI credits go back to the phone's own wallet id.
        assertEquals(CloudWallet.deviceId(ctx), CloudWallet.effectiveUserId(ctx))
    }

    @Test
    fun theDailyCheckRenewsAnExpiredLinkAndRefreshesTheAccount() {
        val acct = CloudTestSupport.signIn(ctx)
        // A linked_at of 0 makes the link look as old as possible, so it counts as expired.
        CloudSession.getPrefs(ctx).edit().putLong("linked_at", 0L).commit()
        assertTrue(CloudSession.isLinkExpired(ctx))
        // The plan is changed only on the server; the phone sees it only after a refresh.
        cloud.accountByEmail("ada@example.com")!!.plan = "pro"

        // sync renews the expired link and reads /me again, so the cached plan becomes "pro".
        CloudSession.sync(ctx)
        assertFalse(CloudSession.isLinkExpired(ctx))
        assertEquals("pro", CloudProjects.getMeJson(ctx)!!.plan)

        // A revoked session ends signed out, and /me is not asked for.
        cloud.sessions.remove(acct.token)
        CloudSession.getPrefs(ctx).edit().putLong("linked_at", 0L).commit()
        // Counts the log so far, so that only the calls made by the next sync are compared.
        val calls = cloud.log.size
        CloudSession.sync(ctx)
        assertFalse(CloudSession.isSignedIn(ctx))
        // Only the link call goes out; its rejection signs the phone out before /me is asked for.
        assertEquals(listOf("POST /v1/link"), cloud.log.drop(calls))
    }

    @Test
    fun aTokenGoogleDidNotIssueLeavesThePhoneSignedOut() {
        try {
            // This token was not issued by GoogleSignInStandIn, so the server answers 401.
            CloudSession.signIn(ctx, "forged")
            fail("sign-in should fail")
        } catch (e: ApiException2) {
            assertEquals(401, e.status)
            assertTrue(e.isUnauthorized)
        }
        assertFalse(CloudSession.isSignedIn(ctx))
    }

    @Test
    fun anUnreachableCloudIsAnOfflineError() {
        // A closed server cannot be reached, which surfaces as an offline error that may be
        // retried.
        cloud.close()
        try {
            CloudTestSupport.signIn(ctx)
            fail("sign-in should fail")
        } catch (e: ApiException2) {
            assertTrue(e.isOffline)
            assertTrue(e.isRetryable())
        }
        // A failed sign-in stores no account.
        assertNull(CloudSession.loadAccount(ctx))
    }

    @Test
    fun aRevokedSessionSignsOutOnTheNextLink() {
        val acct = CloudTestSupport.signIn(ctx)
        cloud.sessions.remove(acct.token)
        // Linking with a token whose session is gone signs the phone out.
        CloudSession.linkAccount(ctx, acct)
        assertFalse(CloudSession.isSignedIn(ctx))
    }

    @Test
    fun aSettledErrorIsKeptAsTheCloudNotice() {
        val acct = CloudTestSupport.signIn(ctx)
        try { CloudApi(ctx).request("GET", "/v1/nothing-here", acct.token, null); fail() } catch (e: ApiException2) {
            assertEquals("not_found", e.code)
            // A plain not_found is not settled, so no notice is kept.
            assertFalse(e.isSettled())
        }
        assertNull(CloudGate.currentNotice(ctx))

        // With the store off, the next call fails with a settled error whose message becomes the
        // cloud notice.
        cloud.storeEnabled = false
        try { CloudApi(ctx).listVersions(acct.token, "x"); fail() } catch (e: ApiException2) { assertTrue(e.isSettled()) }
        assertEquals("AppMint Cloud is resting. Your apps stay on this phone.", CloudGate.currentNotice(ctx))
        // A config that turns the store back on clears the notice.
        cloud.storeEnabled = true
        // Reading the config with the store back on clears the notice.
        assertTrue(CloudApi(ctx).getConfig().storeEnabled)
        assertNull(CloudGate.currentNotice(ctx))
    }

    @Test
    fun projectStatesAreStoredUntilRemoved() {
        // updateState applies the given change to the current state and stores the result.
        CloudProjects.updateState(ctx, "zip:1") { it.copy(location = CloudRules.Location.PHONE_AND_CLOUD, cloudId = "c1") }
        assertEquals("c1", CloudProjects.getState(ctx, "zip:1").cloudId)
        // A state that holds only phone defaults is not kept.
        CloudProjects.updateState(ctx, "zip:2") { it }
        assertFalse("zip:2" in CloudProjects.getStates(ctx))

        CloudProjects.removeState(ctx, "zip:1")
        // After removal, getState returns phone defaults: location PHONE and no cloud id.
        assertEquals(CloudRules.Location.PHONE, CloudProjects.getState(ctx, "zip:1").location)
        assertNull(CloudProjects.getState(ctx, "zip:1").cloudId)
    }
}
