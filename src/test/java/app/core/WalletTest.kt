package app.core

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AiStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = AiStandIn().apply { start() }

    @Before fun route() {
        ApiConfig.baseUrl = server.url
        // A device id as an earlier run stores it (the id's own format is hidden text).
        app.getSharedPreferences("web2apk_device_prefs", 0).edit().putString("unique_device_id", "dev-1").commit()
    }
    @After fun stop() { ApiConfig.baseUrl = null; server.close() }

    private fun refunds() = server.log.count { it == "POST /diamonds/refund" }

    @Test fun spendOnUnlockThenRefundOnce() = runBlocking {
        server.diamonds.startingDiamonds = 1
        val spent = spendCoins(app, "build") as SpendResult.Spent
        assertEquals(0, spent.coins())
        assertEquals(0, DiamondCounter.currentBalance(app))
        assertEquals(LogEntry("spend", "build", DiamondCounter.recentTransactions(app)[0].time), DiamondCounter.recentTransactions(app)[0])
        // The build failed: its spend is refunded, and only once however often the refund runs.
        DiamondCounter.refundOnce(app, spent.txId, "build", "build: failed")
        DiamondCounter.refundOnce(app, spent.txId, "build", "build: failed")
        assertEquals(1, refunds())
        assertEquals(1, DiamondCounter.currentBalance(app))
        assertEquals(1, server.diamonds.wallet("dev-1").balance)
    }

    @Test fun walletRules() = runBlocking {
        server.diamonds.startingDiamonds = 0
        server.diamonds.earnCap = 1
        // Short of diamonds: the spend is refused and the balance shown stays 0.
        assertEquals(SpendResult.Insufficient(0), spendCoins(app, "push_send"))
        assertEquals(0, DiamondCounter.currentBalance(app))
        // An ad earns one diamond until the daily cap.
        assertEquals(1, (earnReward(app, "ad") as EarnResult.Earned).coins())
        assertEquals(1, (earnReward(app, "ad") as EarnResult.CapReached).limit)
        // A refund of a transaction the server never saw changes nothing.
        refundCoins(app, "build", "no-such-tx", "x")
        assertEquals(1, DiamondCounter.currentBalance(app))
        // A fresh install has no device id (its format is hidden text): the backend refuses the call.
        app.getSharedPreferences("web2apk_device_prefs", 0).edit().clear().commit()
        assertEquals(SpendResult.SpendFailed("device_required (HTTP 400)", ErrorKind.SERVER), spendCoins(app, "build"))
        // Unreachable wallet: the spend fails as a connection error.
        ApiConfig.baseUrl = "http://127.0.0.1:9"
        val failed = spendCoins(app, "build") as SpendResult.SpendFailed
        assertEquals(ErrorKind.CONNECT, failed.kind)
    }

    @Test fun balanceChipOpensWalletWithHistory() {
        runBlocking { spendCoins(app, "build") }
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val chip = WalletDialogs.createBalanceButton(a)
        a.setContentView(LinearLayout(a).apply { addView(chip) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("💎 2", chip.text.toString())
        chip.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun texts() = allViews(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        val deadline = System.currentTimeMillis() + 5000
        while (texts().none { it.startsWith("0 earned today") } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val t = texts()
        assertTrue(t.toString(), "💎 2" in t)
        assertTrue(t.toString(), "0 earned today, 10 more can be earned" in t)
        assertTrue(t.toString(), "Spent on: Build an app" in t)
        assertTrue(t.toString(), "Build an app" in t)
    }
}
