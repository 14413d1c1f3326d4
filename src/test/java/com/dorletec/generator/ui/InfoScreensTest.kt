package com.dorletec.generator.ui

import app.core.HousePromo
import app.core.PendingPromoResult
import app.core.PromoCallbacks
import app.core.PromoResultRegistry
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.game.BalloonBurstView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun marketplaceLinkFromSplashOpensTheStorePage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://storefront.example/marketplace/apps/42?sort=new"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The package manager resolves the link to the splash through the manifest's filter.
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(SplashActivity::class.java.name, target.name)
        link.setClassName(target.packageName, target.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MarketplaceActivity::class.java.name, next.component!!.className)
        assertEquals("/apps/42?sort=new", next.getStringExtra("market_path"))
        assertTrue(splash.isFinishing)
        val store = Robolectric.buildActivity(MarketplaceActivity::class.java, next).setup().get()
        val web = allViews(store.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://storefront.example/marketplace/apps/42?sort=new", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun faqListsTheBundledEntries() {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val texts = allViews(faq.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        assertTrue(texts.contains("How do I build an app from my website?"))
        assertTrue(texts.contains("Where are my apps saved?"))
    }

    @Test
    fun privacyPolicyDateIsWhenTheAppWasLastUpdated() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1_700_000_000_000L
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        val texts = allViews(policy.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        val date = java.text.SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.US).format(java.util.Date(1_700_000_000_000L))
        assertTrue(texts.contains("Last updated: $date"))
    }

    @Test
    fun tappingABalloonPopsAndCountsIt() {
        val game = Robolectric.buildActivity(BalloonBurstActivity::class.java).setup().get()
        val view = allViews(game.window.decorView).filterIsInstance<BalloonBurstView>().single()
        view.surfaceChanged(view.holder, 0, 600, 1000)
        // The game loop seeds the balloons once it knows the size; then it is paused so they hold
        // still. A slow machine may need more than one go before the loop has run.
        var t = 0L
        for (attempt in 1..20) {
            view.resume()
            Thread.sleep(500)
            view.pause()
            loop@ for (y in 0 until 1000 step 20) for (x in 0 until 600 step 20) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
                t += 10
                if (view.totalPops > 0) break@loop
            }
            if (view.totalPops > 0) break
        }
        assertEquals(1, view.totalPops)
    }

    @Test
    fun housePromoClaimEnablesAfterItsWaitAndRewards() {
        val events = mutableListOf<String>()
        val token = PromoResultRegistry.register(PendingPromoResult(
            PromoCallbacks({ events += "rewarded" }, { events += "dismissed" }), "p"))
        val creative = HousePromo.getPromos(app).single()
        val promo = Robolectric.buildActivity(HousePromoActivity::class.java,
            HousePromoActivity.intent(app, token, creative)).setup().get()
        val claim = allViews(promo.window.decorView).filterIsInstance<android.widget.TextView>()
            .single { it.text.startsWith("Reward in") }
        assertTrue(!claim.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("Claim reward", claim.text.toString())
        claim.performClick()
        assertEquals(listOf("rewarded", "dismissed"), events)
        assertTrue(promo.isFinishing)
    }
}
