/*
 * Loads, caches and shows Mobile Ads SDK app-open, interstitial, native and rewarded ads, and
 * keeps diagnostic strings about SDK init, ad-server reachability and the WebView package. Each
 * public load and show method first checks premium status and then consent, and neither loads nor
 * shows an ad when either check blocks. Each ad kind has a cached ad and a loading flag, so only
 * one request per kind is in flight. Show methods attach a full-screen callback that clears the
 * cached ad on dismissal or show failure and starts the next load. Rewarded requests can fall back
 * to a cached interstitial, then to a house promo or a direct grant.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.dorletec.generator.R
import com.dorletec.generator.data.LocalStorageManager

import java.util.Date

object AdManager {
    /**
     * Volatile so any thread reads the latest value; holds "pending" during SDK init, then the
     * elapsed milliseconds followed by per-adapter states.
     */
    @Volatile private var initStatus = "init not started"
    private var initStartedAt = 0L
    /**
     * Because this is a constant false, every selection below uses the production unit, or the
     * house unit where HousePromo allows it.
     */
    private const val TEST_MODE = false
    private const val APP_OPEN_AD_UNIT_PROD = "YOUR_APP_OPEN_AD_UNIT_ID"
    private const val APP_OPEN_AD_UNIT_TEST = "ca-app-pub-3940256099942544/9257395921"
    private const val INTERSTITIAL_AD_UNIT_PROD = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private const val INTERSTITIAL_AD_UNIT_TEST = "ca-app-pub-3940256099942544/1033173712"
    private const val NATIVE_AD_UNIT_PROD = "YOUR_NATIVE_AD_UNIT_ID"
    private const val NATIVE_AD_UNIT_TEST = "ca-app-pub-3940256099942544/2247696110"
    private const val REWARDED_AD_UNIT_PROD = "YOUR_REWARDED_AD_UNIT_ID"
    private const val REWARDED_AD_UNIT_TEST = "ca-app-pub-3940256099942544/5224354917"
    /**
     * Minimum gap in ms between an app-open dismissal and the next app-open show, checked by
     * isCooldownElapsed.
     */
    private const val COMPLETION_COOLDOWN_MS = 10_000L
    /**
     * Minimum gap between interstitial dismissals, enforced through CooldownGate unless the caller
     * bypasses it.
     */
    private const val INTERSTITIAL_COOLDOWN_MS = 60_000L
    /**
     * 45 × 60 × 1000 = 2,700,000 ms; a cached native ad older than this is reloaded instead of
     * reused.
     */
    private const val NATIVE_REFRESH_INTERVAL_MS = 45 * 60 * 1000L
    /**
     * Four hours, converted in isAppOpenAdFresh to 14,400,000 ms.
     */
    private const val APP_OPEN_AD_TTL_HOURS = 4L
    
    /**
     * Replaces the interstitial and rewarded units whenever HousePromo.isEnabled returns true.
     */
    private const val HOUSE_AD_UNIT_DEBUG = "ca-app-pub-3940256099942544/0000000000"

    /**
     * Set only inside the SDK init callback; after that, initialize completes at once.
     */
    private var initialized = false
    private var appOpenAd: AppOpenAd? = null
    /**
     * Wall-clock ms from Date().time, compared with the TTL by isAppOpenAdFresh.
     */
    private var appOpenLoadedAt = 0L
    private var appOpenLoading = false
    private var interstitialAd: InterstitialAd? = null
    private var interstitialLoading = false
    /**
     * Updated only when an app-open ad is dismissed, not when it fails to show.
     */
    private var lastShownAt = 0L
    /**
     * Updated only on interstitial dismissal, so a failed show does not start the cooldown.
     */
    private var lastInterstitialShownAt = 0L
    private var nativeAd: NativeAd? = null
    private var nativeLoadedAt = 0L
    private var nativeLoading = false
    /**
     * When true, loadNativeAd ignores the cached ad and reloads, even inside the refresh interval.
     */
    private var nativeStale = false
    /**
     * Pairs of (onLoaded, onFailed) from every caller waiting on the single native request; either
     * load callback drains and clears it.
     */
    private val pendingNativeCallbacks = mutableListOf<Pair<(NativeAd) -> Unit, () -> Unit>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var rewardedAd: RewardedAd? = null
    private var rewardedLoading = false
    /**
     * Single slots: a later caller during an in-flight load replaces the earlier caller's
     * callbacks.
     */
    private var rewardedOnLoaded: (() -> Unit)? = null
    private var rewardedOnFailed: (() -> Unit)? = null
    /**
     * Counts consecutive rewarded load failures; reset on success or when a cached ad already
     * exists; reported in diagnostics.
     */
    private var rewardedRetryCount = 0

    private var backgroundedAt = 0L
    private var currentActivityName: String? = null
    private var firstLaunchHandled = false
    private var startedActivityCount = 0

    @Volatile var lastNativeError: String? = null
        private set
    @Volatile var lastRewardedError: String? = null
        private set

    /**
     * Volatile because the probe thread writes it and other threads read it through
     * getDnsProbeResult and buildDiagnostics.
     */
    @Volatile private var adServerStatus: String? = null

    /** The last ad-server probe's result (DNS and HTTP), or null before any probe. */
    fun getDnsProbeResult(): String? = adServerStatus

    /**
     * Runs on a daemon thread so it neither blocks the caller nor keeps the process alive. The
     * status is set to probing first so readers see that a probe is running. DNS and HTTP are each
     * caught separately, so one failure still reports the other.
     */
    private fun startAdServerProbe() {
        adServerStatus = "adserver=probing"
        Thread({
            val dns = try {
                // Joins every resolved address with commas and keeps the first 60 characters; a
                // lookup failure becomes "dns failed" plus the exception name.
                java.net.InetAddress.getAllByName("googleads.g.doubleclick.net")
                    .joinToString(",") { it.hostAddress ?: "?" }.take(60)
            } catch (t: Throwable) {
                "dns failed ${t.javaClass.simpleName}"
            }
            val http = try {
                val t0 = android.os.SystemClock.elapsedRealtime()
                val conn = (java.net.URL("https://googleads.g.doubleclick.net/mads/static/sdk/native/sdk-core-v40.html")
                    .openConnection() as java.net.HttpURLConnection).apply {
                    // Six-second connect and read timeouts bound how long a stalled server can
                    // hold the thread.
                    connectTimeout = 6000
                    readTimeout = 6000
                }
                val code = try {
                    val c = conn.responseCode
                    // Non-2xx responses read the error stream so their body is still measured;
                    // that stream may be null, hence the safe call below.
                    val stream = if (c in 200..299) conn.inputStream else conn.errorStream
                    // Drain the whole response to report its size and the total transfer time.
                    var total = 0L
                    stream?.use { s ->
                        val buf = ByteArray(8 * 1024)
                        while (true) {
                            val n = s.read(buf)
                            if (n < 0) break
                            total += n
                        }
                    }
                    // Covers connect, headers and the full body. For example, 20,480 bytes in 350
                    // ms gives "http 200 20KB 350ms".
                    val ms = android.os.SystemClock.elapsedRealtime() - t0
                    "http $c ${total / 1024}KB ${ms}ms"
                } finally {
                    // Runs even when reading throws; that exception then reaches the outer catch
                    // and becomes "http failed".
                    conn.disconnect()
                }
                code
            } catch (t: Throwable) {
                "http failed ${t.javaClass.simpleName}: ${t.message?.take(80)}"
            }
            // One combined write, so readers never see DNS without HTTP.
            adServerStatus = "adserver dns=$dns $http"
        }).apply { isDaemon = true; name = "ad-server-probe" }.start()
    }

    // Short one-line state summary for diagnostics reports.
    private fun buildDiagnostics(context: Context, extra: String?): String {
        // Both values use the elapsed-realtime clock, so their difference is valid; 95,000 ms
        // becomes "uptime=95s".
        val uptimeSeconds = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000
        // listOfNotNull drops a null probe status (before any probe) and a null extra; the joined
        // line is cut to 540 characters.
        return listOfNotNull(
            describeWebViewPackage(context),
            "init=$initStatus",
            "uptime=${uptimeSeconds}s",
            "retries=$rewardedRetryCount",
            "sdk=${Build.VERSION.SDK_INT}",
            adServerStatus,
            extra
        ).joinToString(" | ").take(540)
    }

    /**
     * Times constructing and destroying one WebView on the application context; any throwable
     * becomes a FAILED line with up to 120 characters of its message.
     */
    private fun probeWebViewBuild(context: Context): String {
        return try {
            val t0 = SystemClock.elapsedRealtime()
            WebView(context.applicationContext).destroy()
            "webview build ok ${SystemClock.elapsedRealtime() - t0}ms"
        } catch (t: Throwable) {
            "webview build FAILED ${t.javaClass.simpleName}: ${t.message?.take(120)}"
        }
    }

    private fun describeWebViewPackage(context: Context): String {
        return try {
            // A null current package reports "webview=none"; any exception reports "webview=?"
            // with the exception name.
            val info = WebViewCompat.getCurrentWebViewPackage(context) ?: return "webview=none"
            "webview=${info.packageName}@${info.versionName}"
        } catch (t: Throwable) {
            "webview=? (${t.javaClass.simpleName})"
        }
    }

    // Reads the ad-free flag from storage; falls back to the raw preference flags if that fails.
    private fun isPremiumUser(context: Context): Boolean {
        var caller = "?"
        val adFree = try {
            // A new LocalStorageManager is built on the application context on every call, so each
            // check reads current storage.
            val storedAdFree = LocalStorageManager(context.applicationContext).isAdFree()
            if (DebugLogger.isEnabled()) {
                try {
                    // Only when debug logging is on, takes the frame at index 4 of the current
                    // stack and logs its method and line; any failure leaves the caller as "?".
                    val frame = Thread.currentThread().stackTrace.getOrNull(4)
                    if (frame != null) {
                        caller = "${frame.methodName}:${frame.lineNumber}"
                    }
                } catch (e: Exception) {
                }
                DebugLogger.d("AdManager", "isPremiumUser(adFree)=$storedAdFree  caller=$caller")
            }
            storedAdFree
        } catch (t: Throwable) {
            DebugLogger.w(
                "AdManager",
                "isPremiumUser FALLBACK path activated (storage method threw): ${t.javaClass.simpleName}: ${t.message}",
                t
            )
            // Fallback reads the preferences directly: any one of the four flags being true counts
            // as ad-free, and missing keys default to false.
            val prefs = context.applicationContext.getSharedPreferences("web2apk_local_storage", Context.MODE_PRIVATE)
            val rawAdFree = prefs.getBoolean("premium_unlocked", false) ||
                prefs.getBoolean("unlimited_apk_unlocked", false) ||
                prefs.getBoolean("pro_plan_unlocked", false) ||
                prefs.getBoolean("inapp_selling_unlocked", false)
            DebugLogger.d("AdManager", "isPremiumUser raw-prefs result=$rawAdFree")
            rawAdFree
        }
        return adFree
    }

    /**
     * Preloads the three full-screen kinds only; native ads load on demand. Each load repeats its
     * own premium, consent and in-flight checks.
     */
    fun initAds(context: android.content.Context) {
        loadAppOpenAd(context)
        loadInterstitialAd(context)
        loadRewardedAd(context)
    }

    fun registerActivityCallbacks(app: Application) {
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
        })
    }

    /**
     * When already initialized or consent is denied, onComplete runs synchronously; otherwise it
     * runs only from the SDK callback.
     */
    fun initialize(context: Context, onComplete: () -> Unit) {
        if (initialized) { onComplete(); return }

        if (!ConsentManager.canRequestAds(context)) {
            onComplete()
            return
        }

        initStartedAt = android.os.SystemClock.elapsedRealtime()
        initStatus = "pending"
        MobileAds.initialize(context) { status ->
            initialized = true
            val ms = android.os.SystemClock.elapsedRealtime() - initStartedAt
            // Builds one entry per adapter from its last class-name segment and the first five
            // characters of its state, so NOT_READY becomes "NOT_R". A non-READY state with a
            // description appends up to 60 characters of it, e.g. "812ms
            // FooAdapter:READY,BarAdapter:NOT_R(timeout)".
            initStatus = "${ms}ms " + status.adapterStatusMap.entries.joinToString(",") { (name, s) ->
                val desc = s.description
                val descPart = if (desc.isNullOrBlank() || s.initializationState == com.google.android.gms.ads.initialization.AdapterStatus.State.READY) "" else "(${desc.take(60)})"
                "${name.substringAfterLast('.')}:${s.initializationState.name.take(5)}$descPart"
            }
            // Premium is checked after init, so premium users get no preloads.
            if (!isPremiumUser(context)) initAds(context)
            onComplete()
        }
    }

    /**
     * Skips when premium, without consent, while a load is in flight, or when a fresh ad is
     * cached; a cached ad past its TTL gets replaced.
     */
    fun loadAppOpenAd(context: android.content.Context) {
        if (isPremiumUser(context)) return
        if (!ConsentManager.canRequestAds(context)) return
        if (appOpenLoading || isAppOpenAdFresh()) return
        appOpenLoading = true

        val adUnitId = if (TEST_MODE) APP_OPEN_AD_UNIT_TEST else APP_OPEN_AD_UNIT_PROD
        AppOpenAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    // Uses the same Date().time clock that isAppOpenAdFresh subtracts from.
                    appOpenLoadedAt = Date().time
                    appOpenLoading = false
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    appOpenAd = null
                    appOpenLoading = false
                }
            }
        )
    }

    /**
     * Every early return calls onAdDismissed except one: when no fresh ad exists and
     * continueIfUnavailable is false, the caller gets no callback. Once an ad shows, onAdDismissed
     * runs on dismissal or on show failure.
     */
    fun showAppOpenAd(activity: Activity, continueIfUnavailable: Boolean = true, onAdDismissed: () -> Unit = {}) {
        if (isPremiumUser(activity)) { onAdDismissed(); return }
        if (!ConsentManager.canRequestAds(activity)) { onAdDismissed(); return }
        if (!isAppOpenAdFresh()) { loadAppOpenAd(activity); if (continueIfUnavailable) onAdDismissed(); return }
        // Checked after freshness, so a missing ad still triggers a load even during the cooldown.
        if (!isCooldownElapsed()) { onAdDismissed(); return }
        appOpenAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    loadAppOpenAd(activity)
                    // Marks the cooldown start only after a real dismissal.
                    lastShownAt = System.currentTimeMillis()
                    onAdDismissed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    appOpenAd = null
                    loadAppOpenAd(activity)
                    onAdDismissed()
                }
            }
        // The callback is attached before show so that dismissal and failure events reach it.
        appOpenAd?.show(activity)
    }

    fun loadInterstitialAd(context: android.content.Context) {
        if (isPremiumUser(context)) return
        if (!ConsentManager.canRequestAds(context)) return
        if (interstitialLoading || interstitialAd != null) return
        interstitialLoading = true

        
        // Chooses the house unit first, then the test unit, then the production unit.
        val adUnitId = if (HousePromo.isEnabled(context)) HOUSE_AD_UNIT_DEBUG else if (TEST_MODE) INTERSTITIAL_AD_UNIT_TEST else INTERSTITIAL_AD_UNIT_PROD
        
        InterstitialAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialLoading = false
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    interstitialLoading = false
                }
            }
        )
    }

    /**
     * When an ad shows, onAdDismissed runs only after the user closes it. On show failure,
     * onShowFailed runs instead and onAdDismissed does not, so callers needing completion must
     * pass onShowFailed.
     */
    fun showInterstitialAd(
        activity: Activity,
        continueIfUnavailable: Boolean = true,
        bypassCooldown: Boolean = false,
        onShowFailed: (() -> Unit)? = null,
        onAdDismissed: () -> Unit = {}
    ) {
        if (isPremiumUser(activity)) { onAdDismissed(); return }
        if (!ConsentManager.canRequestAds(activity)) { onAdDismissed(); return }
        // With no cached ad, a load starts for next time; with continueIfUnavailable false, no
        // callback runs.
        if (interstitialAd == null) { loadInterstitialAd(activity); if (continueIfUnavailable) onAdDismissed(); return }
        if (CooldownGate.isWithinCooldown(System.currentTimeMillis(), lastInterstitialShownAt, INTERSTITIAL_COOLDOWN_MS, bypassCooldown)) {
            onAdDismissed(); return
        }
        interstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd(activity)
                    lastInterstitialShownAt = System.currentTimeMillis()
                    onAdDismissed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    interstitialAd = null
                    loadInterstitialAd(activity)
                    onShowFailed?.invoke()
                }
            }
        interstitialAd?.show(activity)
    }

    /**
     * The premium and consent paths call onFailed synchronously. A cached ad is served
     * synchronously if it is not stale and younger than 45 minutes; for example, one loaded 30
     * minutes ago (1,800,000 < 2,700,000 ms) is reused.
     */
    fun loadNativeAd(context: Context, onLoaded: (NativeAd) -> Unit, onFailed: () -> Unit = {}) {
        if (isPremiumUser(context)) { onFailed(); return }
        if (!ConsentManager.canRequestAds(context)) { onFailed(); return }
        val cached = nativeAd
        if (cached != null && !nativeStale && System.currentTimeMillis() - nativeLoadedAt < NATIVE_REFRESH_INTERVAL_MS) {
            onLoaded(cached)
            return
        }
        // Callers waiting for the same load are served together.
        pendingNativeCallbacks.add(onLoaded to onFailed)
        // While a load is in flight, this caller only waits in the queue.
        if (nativeLoading) return
        nativeLoading = true

        val adUnitId = if (TEST_MODE) NATIVE_AD_UNIT_TEST else NATIVE_AD_UNIT_PROD
        val loader = AdLoader.Builder(context.applicationContext, adUnitId)
            .forNativeAd { ad ->
                nativeAd?.destroy()
                nativeAd = ad
                nativeLoadedAt = System.currentTimeMillis()
                nativeStale = false
                nativeLoading = false
                // The queue is copied and cleared before the callbacks run, so a callback that
                // calls loadNativeAd again enqueues into a fresh queue rather than the one being
                // iterated.
                val callbacks = pendingNativeCallbacks.toList()
                pendingNativeCallbacks.clear()
                for (pair in callbacks) {
                    pair.first(ad)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    nativeLoading = false
                    val callbacks = pendingNativeCallbacks.toList()
                    pendingNativeCallbacks.clear()
                    for (pair in callbacks) {
                        pair.second()
                    }
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()
            )
            .build()
        loader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Destroys only ads other than the current cache; the cached ad stays for reuse and is
     * destroyed when a new load replaces it.
     */
    fun releaseNativeAd(ad: NativeAd?) {
        if (ad != null && ad !== nativeAd) {
            ad.destroy()
        }
    }

    /**
     * Premium users and users without consent skip the dialog; requestRewardedAd then grants,
     * promos or fails for them. A finishing or destroyed activity returns with no callback. In the
     * dialog, "watch" starts the rewarded flow, while "skip" or cancelling calls onDeclined.
     */
    fun requestFeatureUnlock(
        activity: Activity,
        featureLabel: String,
        onRewarded: () -> Unit,
        onDeclined: () -> Unit = {},
        onFailed: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onLoading: () -> Unit = {},
        continueIfUnavailable: Boolean = true
    ) {
        if (isPremiumUser(activity) || !ConsentManager.canRequestAds(activity)) {
            requestRewardedAd(activity, onRewarded, onFailed, onDismissed, onLoading, continueIfUnavailable) { true }
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.rewarded_feature_dialog_title))
            .setMessage(activity.getString(R.string.rewarded_feature_dialog_message, featureLabel))
            .setPositiveButton(activity.getString(R.string.rewarded_feature_dialog_watch)) { _, _ ->
                requestRewardedAd(activity, onRewarded, onFailed, onDismissed, onLoading, continueIfUnavailable) { true }
            }
            .setNegativeButton(activity.getString(R.string.rewarded_feature_dialog_skip)) { _, _ ->
                onDeclined()
            }
            .setOnCancelListener { onDeclined() }
            .show()
    }

    fun requestRewardedAd(
        activity: Activity,
        onRewarded: () -> Unit,
        onFailed: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onLoading: () -> Unit = {},
        continueIfUnavailable: Boolean = true,
        isStillWanted: () -> Boolean = { true }
    ) {
        // Premium users are granted at once: onRewarded, then onDismissed.
        if (isPremiumUser(activity)) { onRewarded(); onDismissed(); return }
        // Without consent, continueIfUnavailable lets HousePromo try first; if it returns false,
        // the reward is granted directly. Otherwise onFailed runs.
        if (!ConsentManager.canRequestAds(activity)) {
            if (continueIfUnavailable) {
                val handled = HousePromo.showPromo(activity, isPremiumUser(activity), continueIfUnavailable, onRewarded, onDismissed)
                if (!handled) { onRewarded(); onDismissed() }
            } else {
                onFailed()
            }
            return
        }
        // With no rewarded ad cached, a cached interstitial substitutes, bypassing its cooldown;
        // its dismissal grants the reward, and a show failure goes to the fallback.
        if (rewardedAd == null) {
            if (interstitialAd != null) {
                showInterstitialAd(activity, continueIfUnavailable = false, bypassCooldown = true,
                    onShowFailed = { showRewardedWithFallback(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable) },
                    onAdDismissed = { onRewarded(); onDismissed() })
                return
            }
            // onLoading signals the wait before the asynchronous load starts.
            onLoading()
            loadRewardedAd(activity,
                onLoaded = {
                    if (isStillWanted() && !activity.isFinishing && !activity.isDestroyed) {
                        showRewardedAd(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable)
                    }
                },
                onFailed = {
                    if (isStillWanted()) {
                        if (interstitialAd != null) {
                            showInterstitialAd(activity, continueIfUnavailable = false, bypassCooldown = true,
                                onShowFailed = { showRewardedWithFallback(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable) },
                                onAdDismissed = { onRewarded(); onDismissed() })
                        } else {
                            // Starts an interstitial load for later requests, then resolves this
                            // request through the fallback right away.
                            loadInterstitialAd(activity)
                            showRewardedWithFallback(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable)
                        }
                    }
                }
            )
            return
        }
        showRewardedAd(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable)
    }

    /**
     * onRewarded fires from the earn callback and onDismissed on close, so a user who closes early
     * receives only onDismissed. A show failure goes to the fallback, which may still grant the
     * reward.
     */
    private fun showRewardedAd(
        activity: Activity,
        onRewarded: () -> Unit,
        onFailed: () -> Unit,
        onDismissed: () -> Unit,
        continueIfUnavailable: Boolean
    ) {
        val ad = rewardedAd
        if (ad == null) {
            showRewardedWithFallback(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable)
            return
        }
        ad.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null
                    onDismissed()
                    // Reloads after dismissal so the next request finds an ad cached.
                    loadRewardedAd(activity)
                }
                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    rewardedAd = null
                    showRewardedWithFallback(activity, onRewarded, onFailed, onDismissed, continueIfUnavailable)
                }
            }
        ad.show(activity) { rewardItem ->
            onRewarded()
        }
    }

    /**
     * With continueIfUnavailable, a house promo is tried and the reward is granted directly if it
     * is not handled; otherwise onFailed runs.
     */
    private fun showRewardedWithFallback(
        activity: Activity,
        onRewarded: () -> Unit,
        onFailed: () -> Unit,
        onDismissed: () -> Unit,
        continueIfUnavailable: Boolean
    ) {
        if (continueIfUnavailable) {
            val handled = HousePromo.showPromo(activity, isPremiumUser(activity), true, onRewarded, onDismissed)
            if (!handled) { onRewarded(); onDismissed() }
        } else {
            onFailed()
        }
    }

    /**
     * Premium calls onLoaded and no consent calls onFailed. During an in-flight load, only the
     * non-null callbacks replace the stored ones. A cached ad resets the retry count and calls
     * onLoaded at once.
     */
    fun loadRewardedAd(
        context: android.content.Context,
        onLoaded: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        if (isPremiumUser(context)) { onLoaded?.invoke(); return }
        if (!ConsentManager.canRequestAds(context)) { onFailed?.invoke(); return }
        if (rewardedLoading) { onLoaded?.let { rewardedOnLoaded = it }; onFailed?.let { rewardedOnFailed = it }; return }
        if (rewardedAd != null) { rewardedRetryCount = 0; onLoaded?.invoke(); return }
        rewardedLoading = true
        // Stored even when null, which clears callbacks left by an earlier request.
        rewardedOnLoaded = onLoaded
        rewardedOnFailed = onFailed

        
        val adUnitId = if (HousePromo.isEnabled(context)) HOUSE_AD_UNIT_DEBUG else if (TEST_MODE) REWARDED_AD_UNIT_TEST else REWARDED_AD_UNIT_PROD

        RewardedAd.load(context, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                rewardedLoading = false
                rewardedRetryCount = 0
                rewardedOnLoaded?.invoke()
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                rewardedLoading = false
                rewardedAd = null
                rewardedRetryCount++
                rewardedOnFailed?.invoke()
            }
        })
    }

    /**
     * lastShownAt starts at 0, so the first check passes. Dismissed at 1,000,000 with now at
     * 1,008,000 gives 8,000 < 10,000, so the check returns false.
     */
    private fun isCooldownElapsed(): Boolean {
        val diff = System.currentTimeMillis() - lastShownAt
        return diff >= COMPLETION_COOLDOWN_MS
    }
    /**
     * The local flag turns true once the age exceeds the TTL, so the result is true only for a
     * cached ad at most four hours old; one loaded five hours ago (18,000,000 > 14,400,000 ms) is
     * not fresh.
     */
    private fun isAppOpenAdFresh(): Boolean {
        val elapsed = Date().time - appOpenLoadedAt
        val fresh = elapsed > APP_OPEN_AD_TTL_HOURS * 60 * 60 * 1000
        return appOpenAd != null && !fresh
    }
}
