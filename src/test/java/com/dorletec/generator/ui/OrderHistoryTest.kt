package com.dorletec.generator.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dorletec.generator.R
import com.dorletec.generator.data.FirestoreManager
import com.dorletec.generator.data.OrderData
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderHistoryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun useDevice(id: String) {
        app.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", id).commit()
    }

    private fun save(vararg orders: OrderData) = runBlocking {
        orders.forEach { assertTrue(FirestoreManager(app).saveOrder(it)) }
    }

    /** Opens the screen and waits for its fetch (IO thread, then main) to finish. */
    private fun open(): OrderHistoryActivity {
        val screen = Robolectric.buildActivity(OrderHistoryActivity::class.java).setup().get()
        val spinner = allViews(screen.window.decorView).filterIsInstance<ProgressBar>().single()
        val deadline = System.currentTimeMillis() + 5000
        while (spinner.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return screen
    }

    private fun shownOrderIds(screen: OrderHistoryActivity): List<String> =
        allViews(screen.window.decorView).filterIsInstance<CardView>().filter { it.isShown }.map { card ->
            val texts = allViews(card).filterIsInstance<TextView>().map { it.text.toString() }
            texts[texts.indexOf(app.getString(R.string.orderIdLabel)) + 1]
        }

    private fun tap(screen: OrderHistoryActivity, text: String) {
        allViews(screen.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsThisDevicesOrdersNewestFirstAndFiltersByStatus() {
        useDevice("device-orders")
        save(
            OrderData(orderId = "ORD_OLD", planType = "1_credit", amount = 0.99, creditsAdded = 1, paymentStatus = "success", createdAt = 1_000),
            OrderData(orderId = "ORD_NEW", planType = "10_credits", amount = 4.99, creditsAdded = 10, paymentStatus = "pending", createdAt = 3_000),
            OrderData(orderId = "ORD_MID", planType = "free", paymentStatus = "failed", createdAt = 2_000),
        )
        useDevice("device-other")
        save(OrderData(orderId = "ORD_ELSEWHERE", paymentStatus = "success", createdAt = 4_000))
        useDevice("device-orders")

        val screen = open()
        assertEquals(listOf("ORD_NEW", "ORD_MID", "ORD_OLD"), shownOrderIds(screen))
        tap(screen, app.getString(R.string.filterPending))
        assertEquals(listOf("ORD_NEW"), shownOrderIds(screen))
        tap(screen, app.getString(R.string.filterSuccess))
        assertEquals(listOf("ORD_OLD"), shownOrderIds(screen))
    }

    @Test
    fun withNoOrdersTheEmptyStateShows() {
        useDevice("device-new-buyer")
        val screen = open()
        val texts = allViews(screen.window.decorView).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.contains(app.getString(R.string.emptyOrdersTitle)))
        assertTrue(texts.contains(app.getString(R.string.emptyOrdersMessage)))
        assertTrue(shownOrderIds(screen).isEmpty())
    }

    @Test
    fun aStatusUpdateMovesTheOrderToItsNewFilter() {
        useDevice("device-paying")
        save(OrderData(orderId = "ORD_PAY", planType = "1_credit", amount = 0.99, creditsAdded = 1))
        runBlocking {
            assertTrue(FirestoreManager(app).updateOrderStatus("ORD_PAY", "success", "GPA.1234"))
            assertFalse(FirestoreManager(app).updateOrderStatus("ORD_NEVER_SAVED", "failed"))
        }
        val screen = open()
        tap(screen, app.getString(R.string.filterSuccess))
        assertEquals(listOf("ORD_PAY"), shownOrderIds(screen))
        val texts = allViews(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.contains("GPA.1234"))
    }
}
