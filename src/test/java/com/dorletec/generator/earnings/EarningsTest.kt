/*
 * Drives the AdMob earnings feature under Robolectric against a local AdMobStandIn with one
 * account, two apps and four report events. It covers connecting through EarningsActivity and its
 * consent sheet, refreshing and disconnecting. It also covers the home-screen widgets and their
 * set-up screen, the refresh worker, the remote AppControl flag, and the helpers that build
 * snapshots and format money. Before each test, EarningsApi.origin and Identity.tokenEndpoint are
 * pointed at a fresh AdMobStandIn, and WorkManager is installed with inline executors; @After
 * resets the origin and closes the database and the server.
 */
package com.dorletec.generator.earnings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import android.content.ComponentName
import android.content.pm.PackageManager
import app.core.ApiConfig
import app.core.AppControl
import com.dorletec.generator.ui.HomeActivity
import org.json.JSONObject
import standin.AppControlStandIn
import kotlinx.coroutines.runBlocking
import java.util.UUID
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dorletec.generator.R
import com.google.android.gms.auth.api.identity.Identity
import standin.AdMobStandIn
import standin.AdMobStandIn.Account
import standin.AdMobStandIn.App
import standin.AdMobStandIn.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class EarningsTest {
    /**
     * This is a getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var google: AdMobStandIn
    /**
     * The date is taken in UTC, the same zone the account is given, so the screen's "today" and
     * the events' "today" fall on the same date.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    @Before
    fun startStandIn() {
        google = AdMobStandIn("owner@example.com").apply {
            // The account has the publisher id, USD as its currency and UTC as its time zone.
            accounts += Account(PUB, "USD", "UTC")
            apps += App(PUB, BALLOON, "Balloon Pop", "com.example.balloon")
            // Quiz Time is registered without a package name.
            apps += App(PUB, QUIZ, "Quiz Time")
            // An event holds a date, app, unit, format, country, earnings in micros and
            // impressions; 1_250_000 micros is $1.25.
            events += Event(today, BALLOON, "unit-1", "Home banner", "BANNER", "US", 1_250_000, 1_000)
            events += Event(today, QUIZ, "unit-2", "Level end", "INTERSTITIAL", "DE", 2_000_000, 400)
            events += Event(today.minusDays(1), BALLOON, "unit-1", "Home banner", "BANNER", "US", 3_000_000, 2_000)
            // Forty days back falls outside any month window and outside the 14-day chart.
            events += Event(today.minusDays(40), QUIZ, "unit-2", "Level end", "INTERSTITIAL", "DE", 9_000_000, 900)
            start()
        }
        // Points the API calls and the token exchange at the local server.
        EarningsApi.origin = google.url
        Identity.tokenEndpoint = google.url + "/token"
        // WorkManager as its startup provider would set it up on a device, running its tasks inline.
        val inline = java.util.concurrent.Executor { it.run() }
        val config = Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build()
        // Makes this instance the one that WorkManager.getInstance returns, so the app's
        // scheduling and the checks below share it.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(inline), true))
    }

    @After
    fun stopStandIn() {
        // Reset after each test, so the server closed below does not stay the origin.
        EarningsApi.origin = null
        (WorkManager.getInstance(app) as WorkManagerImpl).workDatabase.close()
        google.close()
    }

    @Test
    fun connectingShowsTotalsAndTheBreakdownFromTheReport() {
        // connect waits until the totals are shown.
        val screen = connect()
        assertEquals("owner@example.com", EarningsStore.connectedEmail(app, EarningsAuth.Grant.ADMOB))
        // Today is 1.25 + 2.00 = 3.25 dollars, from the two same-day events.
        assertEquals("$3.25", textOf(screen, "earn_today"))
        assertEquals("$3.00", textOf(screen, "earn_yesterday"))
        // Yesterday counts toward the month unless today is the 1st; the event 40 days back never does.
        val sameMonth = today.dayOfMonth > 1
        // On any later day of the month, the month total is 3.25 + 3.00 = 6.25.
        assertEquals(if (sameMonth) "$6.25" else "$3.25", textOf(screen, "earn_month"))
        // Balloon's month total is 1.25 + 3.00 = 4.25 when yesterday falls in the same month.
        assertEquals(listOf("Balloon Pop", if (sameMonth) "$1.25 today · $4.25 this month" else "$1.25 today · $1.25 this month"),
            textsIn(screen, "earn_app_$BALLOON"))
        assertEquals(listOf("Quiz Time", "$2.00 today · $2.00 this month"), textsIn(screen, "earn_app_$QUIZ"))
        // The chart spans the widgets' 14 days, ending with today's earnings.
        val daily = EarningsStore.adMob(app)!!.daily
        assertEquals(14, daily.size)
        // The last day is today, with 1_250_000 + 2_000_000 micros.
        assertEquals(today to 3_250_000L, daily.last().date to daily.last().earningsMicros)
    }

    @Test
    fun refreshFetchesTheNewReport() {
        val screen = connect()
        // A new $0.50 event for Quiz today, added on the server after the first load.
        google.events += Event(today, QUIZ, "unit-3", "Reward", "REWARDED", "FR", 500_000, 50)
        click(screen, "earn_refresh")
        // The refresh result arrives asynchronously, so the test polls until today's total reaches
        // 3.25 + 0.50.
        waitFor { textOf(screen, "earn_today") == "$3.75" }
        assertEquals(listOf("Quiz Time", "$2.50 today · $2.50 this month"), textsIn(screen, "earn_app_$QUIZ"))
    }

    @Test
    fun aWidgetShowsTheSameTotalsAsTheScreen() {
        val screen = connect()
        // Robolectric's widget manager shadow creates a widget for the provider and inflates its
        // layout.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(EarningsWidgetLarge::class.java, R.layout.widget_earn_large)
        val widget = widgets.getViewFor(id)
        fun text(viewId: Int) = widget.findViewById<TextView>(viewId).text.toString()
        // The widget's hero shows today, and its second and third stats show yesterday and the
        // month, each compared with what the screen renders.
        assertEquals(textOf(screen, "earn_today"), text(R.id.wHero))
        assertEquals(textOf(screen, "earn_yesterday"), text(R.id.wStat2Val))
        assertEquals(textOf(screen, "earn_month"), text(R.id.wStat3Val))
        // With no app picked, the large widget lists the apps: today · month.
        assertEquals("Balloon Pop", text(R.id.wMore1))
        assertEquals("Quiz Time", text(R.id.wMore2))
        // The two apps fill two rows, and the third row is hidden.
        assertEquals(View.GONE, widget.findViewById<View>(R.id.wMoreRow3).visibility)
    }

    @Test
    fun aWidgetSetUpForOneAppShowsThatApp() {
        connect()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A medium widget is created, and its set-up screen is opened with the widget's id in the
        // intent.
        val id = widgets.createWidget(EarningsWidgetMedium::class.java, R.layout.widget_earn_medium)
        val setup = Robolectric.buildActivity(EarningsWidgetConfigActivity::class.java,
            android.content.Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // Picks the app, then a theme by its label, and then saves.
        viewWithText(setup, "Quiz Time").performClick()
        viewWithText(setup, "Ocean").performClick()
        viewWithText(setup, "Save widget").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        // The stored config holds the theme key and the chosen app id.
        assertEquals(EarningsStore.WidgetConfig("ocean", QUIZ), EarningsStore.widgetConfig(app, id))
        val widget = widgets.getViewFor(id)
        // The widget shows only Quiz Time's earnings for today, $2.00, and the eyebrow shows its
        // name upper-cased.
        assertEquals("$2.00", widget.findViewById<TextView>(R.id.wHero).text.toString())
        assertEquals("TODAY · QUIZ TIME", widget.findViewById<TextView>(R.id.wEyeTxt).text.toString())
    }

    @Test
    fun afterDisconnectingTheWorkerCancelsItself() {
        val screen = connect()
        // Reads the state of the single unique periodic work scheduled under earnings_refresh.
        val periodic = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("earnings_refresh").get().single().state }
        // Connecting scheduled the periodic refresh, so it is not finished yet.
        assertFalse(periodic().isFinished)
        click(screen, "earn_disconnect")
        // The connect button coming back shows that the disconnect has finished.
        waitFor { find(screen, "earn_connect") != null }
        assertFalse(EarningsStore.adMobConnected(app))
        assertNull(EarningsStore.adMob(app))

        // The worker is built directly and run once after the disconnect; it succeeds and cancels
        // the periodic work, as the next check shows.
        val result = runBlocking { worker().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(WorkInfo.State.CANCELLED, periodic())
    }

    @Test
    fun cancelledConsentLeavesTheAccountDisconnected() {
        val screen = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        click(screen, "earn_connect")
        // Waits for the consent sheet's IntentSender request before answering it.
        waitFor { shadowOf(screen).lastIntentSenderRequest != null }
        // Answers the request with RESULT_CANCELED and no data.
        shadowOf(screen).callOnActivityResult(shadowOf(screen).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(EarningsStore.adMobConnected(app))
        assertTrue(screen.window.decorView.findViewWithTag<View>("earn_connect") != null)
        assertTrue(allTexts(screen).contains("Access was not allowed."))
    }

    @Test
    fun aGoogleAccountWithoutAdMobIsToldSo() {
        google.close()
        // A new server is started for the same user, with no account and no apps.
        google = AdMobStandIn("owner@example.com").apply { start() }
        EarningsApi.origin = google.url
        Identity.tokenEndpoint = google.url + "/token"
        // No totals are expected here, so only the connection is awaited.
        val screen = connect(expectTotals = false)
        waitFor { find(screen, "earn_error") != null }
        assertEquals("This Google account has no AdMob account.", textOf(screen, "earn_error"))
        // The store keeps the repository's constant, while the screen shows its message text.
        assertEquals(EarningsRepository.NO_ADMOB_ACCOUNT, EarningsStore.adMobError(app))
    }

    @Test
    fun offlineRefreshKeepsTheLastTotals() {
        val screen = connect()
        // Closing the server makes the refresh fail as offline.
        google.close()
        click(screen, "earn_refresh")
        waitFor { find(screen, "earn_error") != null }
        assertEquals(app.getString(R.string.earn_error_offline), textOf(screen, "earn_error"))
        // The last totals stay on screen next to the error.
        assertEquals("$3.25", textOf(screen, "earn_today"))
    }

    @Test
    fun aWidgetAsksToConnectWhileDisconnected() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Nothing is connected in this test, so the widget is drawn in its disconnected state.
        val widget = widgets.getViewFor(widgets.createWidget(EarningsWidgetSmall::class.java, R.layout.widget_earn_small))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.wInfo).visibility)
        assertEquals("Connect AdMob to see your earnings", widget.findViewById<TextView>(R.id.wInfo).text.toString())
        assertEquals(View.GONE, widget.findViewById<View>(R.id.wStats).visibility)
    }

    @Test
    fun theRemoteFlagShowsTheEntryAndTurningItOffHidesIt() {
        // A local AppControl server whose config the test changes between syncs.
        val control = AppControlStandIn().apply { start() }
        ApiConfig.controlBaseUrl = control.url
        val widget = ComponentName(app, EarningsWidgetMedium::class.java)
        // Returns the home screen together with its earnings tile, or null when no view carries
        // the earnings tag.
        fun homeTile() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            .let { home -> home.window.decorView.findViewWithTag<View>("earnings")?.let { home to it } }
        try {
            // The served config turns the earnings flag on.
            control.config = JSONObject().put("features", JSONObject().put("earnings", true))
            // A fresh install derives a blank device id (its hex format is hidden text), so no sync
            // goes out and the entry stays hidden.
            AppControl.syncNow(app)
            // No request reached the server.
            assertTrue(control.syncs.isEmpty())
            assertNull(homeTile())
            // The widget provider stays in its default enabled state.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(widget))

            // A device with a stored id syncs and gets the flag.
            app.getSharedPreferences("web2apk_device_prefs", 0).edit().putString("unique_device_id", "a1b2c3").commit()
            // With the id now stored, this sync reaches the server and applies the flag: the
            // widget component is enabled and the tile is shown.
            AppControl.syncNow(app)
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(widget))
            val (home, tile) = homeTile()!!
            assertTrue(tile.performClick())
            // Tapping the tile starts EarningsActivity.
            assertEquals(EarningsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
            connect()
            val periodic = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("earnings_refresh").get().single().state }
            assertFalse(periodic().isFinished)

            // Half an hour later the next sync finds the flag gone.
            control.config = JSONObject().put("features", JSONObject())
            // This is 31 minutes in the past, just over half an hour.
            val earlier = System.currentTimeMillis() - 31 * 60_000L
            // Moving both stamps back makes the stored sync state older than half an hour, so the
            // next syncNow fetches again.
            AppControl.prefs(app).edit().putLong("attempt_at", earlier).putLong("fetched_at", earlier).commit()
            AppControl.syncNow(app)
            assertNull(homeTile())
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(widget))
            // Turning the flag off also cancels the periodic refresh.
            assertEquals(WorkInfo.State.CANCELLED, periodic())
        } finally {
            control.close()
            // Restores the default base URL for the tests that run later.
            ApiConfig.controlBaseUrl = "https://admin.appcontrol.example"
        }
    }

    @Test
    fun snapshotSumsTodayYesterdayAndMonthAndZeroFillsTheTrend() {
        // The first day of a month, so yesterday and three days back fall in the previous month.
        val day = LocalDate.of(2026, 3, 1)
        // Builds a report row with the DATE dimension as a yyyyMMdd key with an empty label. An
        // APP dimension is added only when an app is given, and impressions are fixed at 1_000.
        fun row(date: LocalDate, app: String?, micros: Long) = AdMobReportParser.Row(
            listOfNotNull("DATE" to (date.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) to ""),
                app?.let { "APP" to (it to "Label $it") }).toMap(),
            AdMetrics(earningsMicros = micros, impressions = 1_000),
        )
        // Builds the snapshot for that day with a 5-day chart; only app a has an AppInfo.
        val snap = AdMobSnapshotBuilder.build("pub-1", "USD", "UTC", day, 0L,
            listOf(row(day, "a", 1_000_000), row(day.minusDays(1), "a", 2_000_000), row(day, null, 500_000),
                row(day.minusDays(3), "b", 4_000_000)),
            emptyList(), emptyList(), emptyList(),
            mapOf("a" to AdMobSnapshotBuilder.AppInfo("Alpha", "com.alpha")), chartDays = 5)
        // The window includes the day itself, so it starts four days earlier.
        assertEquals(LocalDate.of(2026, 2, 25), AdMobSnapshotBuilder.windowStart(day, 5))
        // Today is 1_000_000 from app a plus 500_000 from the row with no app.
        assertEquals(1_500_000L, snap.today.earningsMicros)
        assertEquals(2_000_000L, snap.yesterday.earningsMicros)
        // February's rows stay out of March's month total; rows without an app still count.
        assertEquals(1_500_000L, snap.month.earningsMicros)
        // Counting from the window start, the days hold nothing, b's 4_000_000, nothing,
        // yesterday's 2_000_000 and today's 1_500_000.
        assertEquals(listOf(0L, 4_000_000L, 0L, 2_000_000L, 1_500_000L), snap.daily.map { it.earningsMicros })
        // App a takes its name from its AppInfo, the row without an app gets an empty name, and b
        // gets the label from its row.
        assertEquals(listOf("Alpha", "", "Label b"), snap.apps.map { it.name })
        // 1_500_000 micros over 2_000 impressions, times 1_000, gives an eCPM of 750_000 micros.
        assertEquals(750_000L, snap.today.ecpmMicros)
    }

    @Test
    fun aGoogleErrorBodyBecomesTheMessage() {
        // parse throws on an error body, and runCatching turns that exception into a value the
        // test can check.
        val e = runCatching { AdMobReportParser.parse("""{"error":{"code":403,"message":"The caller does not have permission"}}""") }
            .exceptionOrNull()
        assertEquals("The caller does not have permission", e!!.message)
        // 12_345_000_000 micros is 12,345 dollars, which the compact form shows with one decimal.
        assertEquals("$12.3K", EarningsFormat.money(12_345_000_000L, "USD", compact = true, locale = java.util.Locale.US))
    }

    // ── helpers ────────────────────────────────────────────────────────────

    /** Opens the screen, taps Connect, allows access on the consent sheet, waits for the totals. */
    private fun connect(expectTotals: Boolean = true): EarningsActivity {
        // Builds the activity through create, start and resume.
        val screen = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        click(screen, "earn_connect")
        waitFor { shadowOf(screen).lastIntentSenderRequest != null }
        val request = shadowOf(screen).lastIntentSenderRequest
        // This is the consent activity started by the sheet; its intent is handed back as the
        // result data.
        val consent = shadowOf(app).nextStartedActivity
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, consent)
        // Waits until the store shows a connection and the refresh control is on screen.
        waitFor { EarningsStore.adMobConnected(app) && find(screen, "earn_refresh") != null }
        if (expectTotals) waitFor { find(screen, "earn_today") != null }
        return screen
    }

    /**
     * Views are found by their tag, not by their id.
     */
    private fun find(a: Activity, tag: String): View? = a.window.decorView.findViewWithTag(tag)

    private fun textOf(a: Activity, tag: String) = (find(a, tag) as TextView).text.toString()

    private fun textsIn(a: Activity, tag: String) = texts(find(a, tag)!!)

    private fun allTexts(a: Activity) = texts(a.window.decorView)

    /**
     * Exactly one TextView may carry the text, because single fails otherwise.
     */
    private fun viewWithText(a: Activity, text: String): View = allViews(a.window.decorView)
        .single { it is TextView && it.text.toString() == text }.let { v ->
            // A theme swatch's label sits in the tappable box.
            if (v.hasOnClickListeners()) v else v.parent as View
        }

    /**
     * Builds a depth-first list of the view and all its descendants.
     */
    private fun allViews(v: View): List<View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOf(v)

    /**
     * Collects the texts of all TextViews in layout order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The refresh worker as WorkManager would start it. */
    private fun worker(): EarningsRefreshWorker {
        val inline = java.util.concurrent.Executor { it.run() }
        // Builds parameters with inline executors, plus progress and foreground updaters that
        // complete at once.
        return EarningsRefreshWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, inline, WorkManagerTaskExecutor(inline),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
            { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }))
    }

    private fun click(a: Activity, tag: String) {
        // performClick returns true only when a click listener ran, and idle then runs whatever
        // that listener posted.
        assertTrue(find(a, tag)!!.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 10 seconds, idling the main looper between checks so results posted from
     * background threads reach the views. It fails with "timed out" when the time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        const val PUB = "pub-1234567890123456"
        /**
         * Both app ids carry the publisher number of PUB.
         */
        const val BALLOON = "ca-app-pub-1234567890123456~1111111111"
        const val QUIZ = "ca-app-pub-1234567890123456~2222222222"
    }
}
