/*
 * Drives the diamond consent sheet inside a Robolectric activity against a local AI server that
 * each test instance starts and closes. Each test launches the consent flow in the activity's
 * lifecycle scope, idles the main looper so the sheet appears, taps one of its buttons, then polls
 * until the flow's callback has fired. The assertions then check the reported result, the local
 * diamond balance and transactions, any toast, and the requests the server logged.
 */
package app.core

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AiStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    /**
     * A getter, not a stored value, so each access returns the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test method, so each test gets its own started server
     * with fresh counters and log, closed in stop().
     */
    private val server = AiStandIn().apply { start() }

    @Before fun route() {
        ApiConfig.baseUrl = server.url
        // commit() writes synchronously, so the device id is on disk before any flow starts
        // reading preferences.
        app.getSharedPreferences("web2apk_device_prefs", 0).edit().putString("unique_device_id", "dev-7").commit()
    }
    @After fun stop() { ApiConfig.baseUrl = null; server.close() }

    /**
     * Polls for up to 5 s. Each round sleeps 20 ms of real time so background I/O can progress,
     * then advances the paused main looper by 100 ms so posted callbacks run.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Checks done() once more after the loop, and puts the server's request log in the failure
        // message so a stalled flow shows how far it got.
        assertTrue("not reached; requests=${server.log}", done())
    }

    /**
     * Assumes the newest dialog Robolectric recorded is the consent sheet, which is true right
     * after run() has shown it.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Runs the sheet on [a] and answers it with [button]; returns what the flow reported. */
    private fun run(a: AppCompatActivity, button: Int): Array<Any?> {
        // Slot 0 holds the reported result and slot 1 a completion flag. The flag is needed
        // because a legitimate result can be null, as with Not now.
        val out = arrayOfNulls<Any?>(2)
        a.lifecycleScope.launch { runConsentFlow(a) { out[0] = it; out[1] = true } }
        // Runs the queued main-thread work so the flow has put up its sheet before the button is
        // looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle()
        sheet().getButton(button).performClick()
        waitFor { out[1] == true }
        return out
    }

    @Test fun watchAnAdToEarnADiamond() {
        // Starting at 3, one earned diamond makes 4. The result, the stored balance and the toast
        // text all expect that number.
        server.diamonds.startingDiamonds = 3
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val out = run(a, DialogInterface.BUTTON_POSITIVE)
        assertEquals(4, (out[0] as EarnResult.Earned).coins())
        assertEquals(4, DiamondCounter.currentBalance(app))
        // The toast is awaited separately because it may be posted after the callback that ended
        // run().
        waitFor { ShadowToast.getTextOfLatestToast() == "Thanks! You now have 4 diamonds." }
        assertEquals("earn", DiamondCounter.recentTransactions(app)[0].type)
    }

    @Test fun notNowEarnsNothingAndTheCapStopsEarning() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertNull(run(a, DialogInterface.BUTTON_NEGATIVE)[0])
        // Declining must not reach the server at all: no request whose log line starts with a POST
        // to /diamonds.
        assertTrue(server.log.none { it.startsWith("POST /diamonds") })
        // Today's earn cap reached: the sheet reports it and the balance stays.
        server.diamonds.earnCap = 0
        assertEquals(0, (run(a, DialogInterface.BUTTON_POSITIVE)[0] as EarnResult.CapReached).limit)
        // After the second run, the latest dialog is the one showing the cap message, so its
        // standard message view is read.
        val msg = sheet().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertEquals("You've earned today's 0 ad diamonds. Come back tomorrow.", msg)
        // A null balance means the cap refusal never stored a balance on the device.
        assertEquals(null, DiamondCounter.currentBalance(app))
    }
}
