package com.dorletec.generator.ui

import app.core.ApiConfig
import app.core.DiamondCounter
import com.dorletec.generator.cloud.CloudApi
import com.dorletec.generator.cloud.CloudSession
import com.dorletec.generator.cloud.CloudTestSupport
import com.dorletec.generator.data.LocalStorageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cloud = CloudTestSupport.start(app)

    @After fun stop() { cloud.close() }

    @Test fun accountTextsFollowEntitlementsAndCloudPlan() {
        // Nothing bought, signed out, no diamonds known.
        assertEquals("FREE", MyAccount.badge(app))
        val none = MyAccount.purchases(MyAccount.flags(app))
        val summary = MyAccount.summary(app, none, MyAccount.mintsLine(app, 5, null, false)).lines()
        assertEquals("My account", summary[0])
        assertTrue(summary.toString(), "Purchases: none" in summary && "Cloud: not signed in" in summary && "Mints: 5" in summary)
        assertTrue(summary.none { it.startsWith("Diamonds") })
        // Signed in with a cached Pro profile: the badge and cloud line show the plan.
        val acct = CloudTestSupport.signIn(app)
        cloud.accountByEmail("ada@example.com")!!.plan = "pro"
        CloudApi(app).getMe(acct.token)
        assertEquals("PRO", MyAccount.badge(app))
        assertEquals("Cloud: Pro (ada@example.com)", MyAccount.cloudLine(app))
        // A purchase wins over the cloud plan; the diamonds line appears once a balance is known.
        LocalStorageManager(app).setUnlimitedApkAccess(true)
        assertEquals("UNLIMITED", MyAccount.badge(app))
        DiamondCounter.showResult(app, coins = 4)
        assertEquals("Diamonds: 4", MyAccount.diamondsLine(app))
        assertEquals("Mints: 7 (account wallet), 2 on this phone", MyAccount.mintsLine(app, 7, 2, true))
        assertEquals("Mints: unavailable", MyAccount.mintsLine(app, null, 2, true))
        CloudSession.signOut(app)
    }
}
