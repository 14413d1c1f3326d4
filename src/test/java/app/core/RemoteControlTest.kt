/*
 * Drives AppControl's remote control end to end under Robolectric. Each test points
 * ApiConfig.controlBaseUrl at its own AppControlStandIn server, clears AppControl's static
 * registered and cachedConfig fields, and seeds a stored device id so every sync carries a known
 * id. openHomeAndSync launches HomeActivity and advances the main looper past the delayed first
 * sync. It then polls until the server has a sync and config_json is saved in AppControl's prefs,
 * and lets the queued prompts run. The tests check the forced-update dialog, feature pauses,
 * server-granted plans and one-time announcements.
 */
package app.core

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import app.core.HostTestSupport.dialogTexts
import app.core.HostTestSupport.latestDialog
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.ui.HomeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AppControlStandIn
import java.time.Duration

/** Same simple name as the app's build screen, which the remote config can pause ("builds"). */
class UpdateAppActivity : AppCompatActivity()

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {

    /**
     * Built with each test instance, so every test gets a fresh server; stop closes it afterwards.
     */
    private val server = AppControlStandIn().apply { start() }
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * AppControl keeps static state that outlives the test instance, so both fields are reset.
     * With registered reset, the first sync of each test is the registering one checked by the reg
     * assertion. With cachedConfig cleared, the next read comes from the stored config_json.
     */
    @Before fun setUp() {
        ApiConfig.controlBaseUrl = server.url
        HostTestSupport.resetSingleton(AppControl::class.java, "registered", false)
        HostTestSupport.resetSingleton(AppControl::class.java, "cachedConfig", null)
        // DeviceIdentity hashes ANDROID_ID through a blanked format literal, which yields an empty
        // id; a device id stored by an earlier run is what it returns first.
        app.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", "dev-7f3a").commit()
    }

    @After fun stop() = server.close()

    /** Home installs AppControl, whose first sync runs 4 s later; waits for the config to land. */
    private fun openHomeAndSync(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The main looper is paused under Robolectric, so idleFor of 5 s is what moves it past the
        // 4 s delay. The sync itself then runs off the main thread, hence the polling that
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A sync logged at the server is not enough on its own; the reply must also be saved in
        // prefs before any prompt can depend on it.
        waitFor("sync") { server.syncs.isNotEmpty() && AppControl.prefs(app).getString("config_json", null) != null }
        // The sync thread posts the prompts to the main thread right after saving the config.
        repeat(10) { HostTestSupport.idle(); Thread.sleep(30) }
        return home
    }

    @Test
    fun forcedUpdateShowsABlockingDialogThatOpensTheStore() {
        // minVersionCode 130 is above this build's versionCode of 1 (asserted below), so the
        // update is mandatory, not just recommended.
        server.config = JSONObject().put("features", JSONObject())
            .put("update", JSONObject().put("minVersionCode", 130).put("recommendedVersionCode", 140))
        val home = openHomeAndSync()

        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialogTexts().containsAll(listOf("Update required", "Update now")))
        // Not cancelable: back presses and outside taps cannot dismiss the forced update.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HostTestSupport.idle()
        // The positive button starts an ACTION_VIEW intent for this package's store page. The
        // dialog stays showing, so the user cannot get past it.
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${home.packageName}", store.dataString)
        assertTrue("the update dialog stays up", dialog.isShowing)

        // The first recorded sync body carries the seeded id, the manifest's versionCode and the
        // reg flag.
        val sync = server.syncs.first()
        assertEquals("dev-7f3a", sync.getString("deviceId"))
        assertEquals("the manifest's version", 1, sync.getLong("versionCode"))
        assertTrue("first sync registers the device", sync.getBoolean("reg"))
    }

    @Test
    fun pausedFeatureBlocksItsScreenWithTheServersMessage() {
        // Only builds is off. The pause takes effect when an activity mapped to that feature is
        // created, which is why a class named UpdateAppActivity is declared at the top of this
        // file.
        server.config = JSONObject().put("features", JSONObject().put("builds", false))
            .put("pausedMessage", "Builds are paused while we upgrade the servers.")
        openHomeAndSync()
        // HomeActivity needs no paused feature, so there is either no dialog or only a closed one.
        assertTrue("Home itself is not blocked", latestDialog() == null || !latestDialog()!!.isShowing)

        // Creating the screen shows the pause dialog with the server's pausedMessage; tapping its
        // button finishes the activity.
        val screen = Robolectric.buildActivity(UpdateAppActivity::class.java).setup().get()
        assertTrue(dialogTexts().contains("Builds are paused while we upgrade the servers."))
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HostTestSupport.idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pausedFeatureWithoutAMessageUsesTheDefaultText() {
        // No server is involved here. getRequiredFeatures maps a class name to its features, and
        // featureBlockMessage returns text only when one of them is off.
        val cfg = RemoteConfigUtils.parseConfig("""{"features":{"builds":false}}""")!!
        assertEquals("This feature is temporarily paused. Please try again later.",
            RemoteConfigUtils.featureBlockMessage(cfg, RemoteConfigUtils.getRequiredFeatures("x.UpdateAppActivity", null)))
        // This other class name needs no paused feature, so the result is null.
        assertEquals(null, RemoteConfigUtils.featureBlockMessage(cfg, RemoteConfigUtils.getRequiredFeatures("x.RemoteUpdateActivity", null)))
    }

    @Test
    fun planGrantsComeOnlyFromTheServerAndExpire() {
        // After a sync with the server's default config, no plan is granted.
        openHomeAndSync()
        assertFalse(AppControl.hasPlan(app, "adfree"))
        assertFalse(AppControl.isFeatureUnlocked(app, "adfree"))

        // grantUntil is one day (86,400,000 ms) ahead. A PRO grant satisfies the adfree and pro
        // checks but not promax.
        val live = """{"features":{},"device":{"grantPlan":"PRO","grantUntil":${System.currentTimeMillis() + 86_400_000}}}"""
        AppControl.prefs(app).edit().putString("config_json", live).commit()
        // The cached config must be dropped, or the rewritten prefs would not be read.
        HostTestSupport.resetSingleton(AppControl::class.java, "cachedConfig", null)
        assertTrue(AppControl.hasPlan(app, "adfree"))
        assertTrue(AppControl.hasPlan(app, "pro"))
        assertFalse(AppControl.hasPlan(app, "promax"))

        // A promax grant that ended one second ago counts for no plan, not even pro.
        val expired = """{"features":{},"device":{"grantPlan":"promax","grantUntil":${System.currentTimeMillis() - 1000}}}"""
        AppControl.prefs(app).edit().putString("config_json", expired).commit()
        HostTestSupport.resetSingleton(AppControl::class.java, "cachedConfig", null)
        assertFalse(AppControl.hasPlan(app, "pro"))
    }

    @Test
    fun announcementShowsOnceOnHomeAndReportsTheView() {
        server.config = JSONObject().put("features", JSONObject()).put("announcements", JSONArray().put(
            JSONObject().put("id", "a1").put("title", "New templates").put("body", "Ten new shop templates are in.")))
        openHomeAndSync()
        assertTrue(dialogTexts().containsAll(listOf("New templates", "Ten new shop templates are in.")))
        // Each view is reported to the server as id:view, here a1:view.
        waitFor("view ack") { "a1:view" in server.acks }

        latestDialog()!!.dismiss()
        // A second Home launch knows a1 was already shown. The latest dialog is still the
        // dismissed one, so no new prompt appeared.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        HostTestSupport.idle()
        assertFalse("shown once", latestDialog()!!.isShowing)
    }
}
