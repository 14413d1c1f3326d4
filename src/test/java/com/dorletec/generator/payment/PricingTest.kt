/*
 * Drives the pricing screen under Robolectric against a local payments server, whose URL is put
 * into ApiConfig before each test and cleared after it. Each test opens a fresh PricingActivity,
 * reads every TextView, clicks buttons by their label and then idles the main looper so that
 * posted work runs. With no billing store, store purchases must fail and leave all seven access
 * flags unset. Card checkouts instead open a browser link, and a later screen start resolves them
 * by asking the server, which the test marks as paid. Results that carry across opens are read
 * back through LocalStorageManager and the pending-payment managers.
 */
package com.dorletec.generator.payment

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.core.ApiConfig
import com.dorletec.generator.R
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.PricingActivity
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PaymentsStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PricingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started when the class is built, and JUnit builds a new instance for each test method, so
     * every test gets its own server, which stop() closes.
     */
    private val server = PaymentsStandIn().apply { start() }

    @Before fun route() { ApiConfig.baseUrl = server.url }
    /**
     * Resets the global ApiConfig so the closed server's URL is not used by code that runs later.
     */
    @After fun stop() { ApiConfig.baseUrl = null; server.close() }

    private fun open() = Robolectric.buildActivity(PricingActivity::class.java).setup().get()

    /**
     * Lists the texts in allViews traversal order, so a fixed index into this list depends on the
     * layout order.
     */
    private fun texts(a: PricingActivity) = allViews(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(a: PricingActivity, label: String, index: Int = 0) {
        // index picks among buttons that share a label, such as 1 for the second "pay by card"
        // button; an index past the matches throws IndexOutOfBoundsException.
        allViews(a.window.decorView).filterIsInstance<Button>().filter { it.text.toString() == label }[index].performClick()
        // Runs the tasks the click posted to the main thread before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper (with clock steps for delayed posts) until [done] or 5 s. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is wall-clock time, while the Robolectric clock moves 100 ms per pass
        // through idleFor, so delayed posts can fire even though the loop sleeps only 20 ms.
        val deadline = System.currentTimeMillis() + 5000
        var reached = done()
        while (!reached && System.currentTimeMillis() < deadline) {
            // The real sleep gives background network threads time to answer before the looper is
            // drained again.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            reached = done()
        }
        // On timeout the failure shows the server's request log, which tells whether a request was
        // sent at all.
        assertTrue("condition not reached; requests=${server.log}", reached)
    }

    /**
     * The third TextView in traversal order is the status line; moving views in the layout changes
     * which text this returns.
     */
    private fun message(a: PricingActivity) = texts(a)[2]

    /**
     * single() fails the test if the screen has no EditText or more than one.
     */
    private fun typeEmail(a: PricingActivity, email: String) =
        allViews(a.window.decorView).filterIsInstance<EditText>().single().setText(email)

    /**
     * Reads the seven access flags in a fixed order, so tests can compare the result against
     * List(7) { false }. The default argument builds a new manager that reads the current stored
     * state.
     */
    private fun flags(s: LocalStorageManager = LocalStorageManager(app)) = listOf(
        s.hasPremiumAccess(), s.hasProPlanAccess(), s.hasUnlimitedApkAccess(), s.hasSpecialPlanAccess(),
        s.hasInAppSellingAccess(), s.hasFreeTrialAccess(), s.hasDodoPro())

    @Test
    fun listsThePlansAndTheCreditPacks() {
        val shown = texts(open())
        // A fresh install has no purchase, so the current plan reads "Free".
        assertTrue(shown.contains(app.getString(R.string.pricing_current_plan, "Free")))
        PricingActivity.PLANS.forEach { assertTrue(it.name, shown.contains(app.getString(R.string.pricing_buy_play, it.name))) }
        listOf(50, 200, 600).forEach { assertTrue(shown.contains(app.getString(R.string.pricing_pack_name, it))) }
    }

    @Test
    fun buyingAPlanWithNoStoreLeavesEveryFlagUnsetAndSaysSo() {
        val screen = open()
        tap(screen, app.getString(R.string.pricing_buy_play, "Pro"))
        // Waits only on the prefix, because the exact failure text is asserted on the next line.
        waitFor { message(screen).startsWith("Purchase not completed") }
        assertEquals(app.getString(R.string.pricing_purchase_failed, "Google Play Billing not available. Please try again."), message(screen))
        assertEquals(List(7) { false }, flags())
        assertTrue(texts(screen).contains(app.getString(R.string.pricing_current_plan, "Free")))
    }

    @Test
    fun buyingACreditPackWithNoStoreAddsNothingAndSaysSo() {
        val screen = open()
        tap(screen, app.getString(R.string.pricing_buy_pack_play))
        waitFor { message(screen).startsWith("Purchase not completed") }
        assertTrue(message(screen), message(screen).contains("Billing unavailable"))
        // Checks the preferences file directly, so that a credit count of zero written there would
        // still fail the test.
        assertFalse(app.getSharedPreferences("web2apk_local_storage", 0).contains("cached_ai_credits"))
    }

    @Test
    fun cardCheckoutOpensTheBrowserAndThePendingPaymentIsFoundOnTheNextStart() {
        val first = open()
        typeEmail(first, "ann@example.com")
        tap(first, app.getString(R.string.pricing_pay_by_card))   // the Pro card checkout
        var browser: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is saved in browser for the
        // asserts below.
        waitFor { browser = shadowOf(first).nextStartedActivity; browser != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // single() also proves that the tap created exactly one checkout on the server.
        val paymentId = server.checkouts.values.single().paymentId
        assertEquals(server.linkFor(paymentId), browser!!.dataString)

        // Back in the app, not paid yet: the next start finds the checkout still pending.
        val second = open()
        // A new screen instance looks up the stored pending payment when it starts; the server
        // still reports it as unpaid.
        waitFor { message(second) == app.getString(R.string.pricing_card_pending) }
        assertFalse(LocalStorageManager(app).hasDodoPro())
        assertTrue(DodoProManager(app).hasPendingPayment())

        server.markPaid(paymentId)   // test code only
        // This start finds the payment paid, grants Pro and stores the email typed earlier.
        val third = open()
        waitFor { message(third) == app.getString(R.string.pricing_card_paid) }
        val s = LocalStorageManager(app)
        assertTrue(s.hasDodoPro() && s.hasPremiumAccess() && s.hasProPlanAccess())
        assertEquals("ann@example.com", s.getDodoProEmail())
        assertFalse(DodoProManager(app).hasPendingPayment())
        assertTrue(texts(third).contains(app.getString(R.string.pricing_current_plan, "Pro")))
    }

    @Test
    fun aCreditsCheckoutStaysPendingUntilPaidAndNeedsAnEmail() {
        val screen = open()
        // With no email typed, the tap stops at a message and sends no request, as the empty
        // checkout map confirms.
        tap(screen, app.getString(R.string.pricing_pay_by_card), 1)   // first credit pack
        assertEquals(app.getString(R.string.pricing_email_needed), message(screen))
        assertTrue(server.checkouts.isEmpty())

        typeEmail(screen, "bo@example.com")
        tap(screen, app.getString(R.string.pricing_pay_by_card), 1)
        waitFor { shadowOf(screen).nextStartedActivity != null }
        val checkout = server.checkouts.values.single()
        assertEquals("appmint_ai_mini", checkout.item)
        // The checkout is tied to the device's appMintUserId, not to the email.
        assertEquals(LocalStorageManager(app).appMintUserId, checkout.deviceId)

        val credits = DodoCreditsManager(app)
        var paid: Boolean? = null
        // The callback gets false while the server reports the payment as unpaid, and the payment
        // stays pending.
        credits.checkPendingPayment { paid = it }
        waitFor { paid != null }
        assertEquals(false, paid)
        assertTrue(credits.hasPendingPayment())

        server.markPaid(checkout.paymentId)
        // Opening the screen is what settles the paid credit checkout and shows the recharge
        // message.
        val next = open()
        waitFor { message(next) == app.getString(R.string.recharge_success_toast) }
        assertFalse(credits.hasPendingPayment())
        assertEquals(List(7) { false }, flags())   // credits never turn on a plan
    }

    @Test
    fun restoringWithNoPaidPurchaseGrantsNothing() {
        val screen = open()
        typeEmail(screen, "nobody@example.com")
        tap(screen, app.getString(R.string.pricing_restore_pro))
        waitFor { message(screen) == app.getString(R.string.pricing_nothing_to_restore) }
        assertEquals(List(7) { false }, flags())
        // No email is stored when nothing was restored.
        assertNull(LocalStorageManager(app).getDodoProEmail())
    }
}
