/*
 * Keeps a singleton control layer that tracks the resumed activity, posts device details to a
 * remote sync endpoint and caches the returned config in memory and in shared preferences. install
 * registers lifecycle callbacks and queues a first sync. Later syncs run on one background thread
 * whenever the home activity resumes, and a successful sync notifies the current activity on the
 * main thread. getConfig, hasPlan and the announcement and soft-update helpers read that cached
 * config and the same preferences file that syncNow writes.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.dorletec.generator.earnings.EarningsGate
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object AppControl {

    val instance: AppControl get() = this

    /**
     * Last parsed config, set by a successful sync or lazily by getConfig; volatile so a write
     * from the sync thread is seen by main-thread readers.
     */
    @Volatile
    private var cachedConfig: RemoteConfig? = null

    /**
     * Weak so a paused or destroyed activity can still be collected.
     */
    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null

    /**
     * Makes every install call after the first return early.
     */
    @Volatile
    private var registered = false

    /**
     * Lets only one syncNow run at a time; a caller that finds it set returns at once instead of
     * waiting.
     */
    private val syncInProgress = AtomicBoolean(false)

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * One daemon thread at minimum priority, so syncs and acks run in submission order and never
     * keep the JVM alive.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "AppControl").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {
            AppPrompts.forgetActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Clears the reference only if it still points to this activity, so a pause arriving
            // after the next activity's resume does not erase the newer one.
            if (currentActivityRef?.get() === activity) {
                currentActivityRef = null
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Stored before prompts run so notifyConfigChanged can reach this activity later;
            // prompt failures are swallowed so they cannot break the resume.
            currentActivityRef = WeakReference(activity)
            try {
                AppPrompts.maybeShowPrompts(activity)
            } catch (_: Throwable) {}
            // Returning to the home screen triggers another sync attempt
            if (activity.javaClass.name == "com.dorletec.generator.ui.HomeActivity") {
                // Matched by exact class name, so a subclass of that activity does not trigger a
                // sync.
                scheduleSync(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}
    }

    /**
     * Passes the time and version code of the last shown soft update, both 0 if none was ever
     * shown, to RemoteConfigUtils along with the current time.
     */
    fun shouldShowSoftUpdate(ctx: Context, cfg: RemoteConfig): Boolean {
        val prefs = prefs(ctx)
        return RemoteConfigUtils.shouldShowNotice(
            cfg,
            prefs.getLong("soft_update_at", 0L),
            prefs.getLong("soft_update_vc", 0L),
            System.currentTimeMillis()
        )
    }

    fun install(app: Application) {
        if (registered) return
        registered = true
        try {
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            // The first sync waits 4000 ms on the main looper and is then handed to the executor;
            // if registration throws, registered stays true.
            mainHandler.postDelayed({ scheduleSync(app) }, 4000L)
        } catch (_: Throwable) {}
    }

    /**
     * Fetches the remote config when the policy says a fetch is due.
     * Only one sync runs at a time.
     */
    fun syncNow(ctx: Context) {
        // Claims the flag atomically; the finally block releases it on every exit, including the
        // early returns below.
        if (!syncInProgress.compareAndSet(false, true)) return
        try {
            val prefs = prefs(ctx)
            val now = System.currentTimeMillis()
            val info = collectDeviceInfo(ctx)
            // Nothing is sent without a device id or a positive version code.
            if (info.deviceId.isBlank() || info.versionCode <= 0L) return
            // A non-null reason means registration is due, judged from the stored registration
            // time and version code; it forces the fetch decision and is sent in the request.
            val registration = RemoteConfigUtils.getRegistrationReason(
                prefs.getLong("reg_at", 0L),
                prefs.getLong("reg_vc", 0L),
                info.versionCode,
                now
            )
            if (!RemoteConfigUtils.shouldFetchConfig(
                    prefs.getLong("fetched_at", 0L),
                    prefs.getLong("attempt_at", 0L),
                    now,
                    registration != null
                )
            ) return
            // Written before the request, so a failed request still counts as an attempt in the
            // next shouldFetchConfig check.
            prefs.edit().putLong("attempt_at", now).apply()
            val (code, body) = postJson(
                "${ApiConfig.controlBaseUrl}/app/sync",
                RemoteConfigUtils.buildDeviceParams(info, registration != null)
            )
            // A non-200 response or an unparsable body leaves the stored config, fetched_at and
            // registration stamps unchanged.
            if (code != 200) return
            val config = RemoteConfigUtils.parseConfig(body) ?: return
            // The raw body is stored, so getConfig later parses exactly what the server sent;
            // registration stamps are written only alongside a config that parsed.
            val editor = prefs.edit().putString("config_json", body).putLong("fetched_at", now)
            if (registration != null) {
                editor.putLong("reg_at", now).putLong("reg_vc", info.versionCode)
            }
            editor.apply()
            cachedConfig = config
            try {
                EarningsGate.apply(ctx)
            } catch (_: Throwable) {}
            // Posted to the main thread because it touches the activity and its UI.
            mainHandler.post { notifyConfigChanged() }
        } catch (_: Throwable) {
        } finally {
            syncInProgress.set(false)
        }
    }

    fun notifyConfigChanged() {
        // Does nothing when no activity is resumed or it is finishing.
        val activity = currentActivityRef?.get() ?: return
        if (activity.isFinishing) return
        AppPrompts.maybeShowPrompts(activity)
        (activity as? ControlConfigListener)?.onControlConfigChanged()
    }

    fun getVersionCode(ctx: Context): Long = try {
        val pm = ctx.packageManager
        val pi = pm.getPackageInfo(ctx.packageName, 0)
        // Uses longVersionCode on API 28 and above; returns 0 on failure, which makes syncNow
        // skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    } catch (_: Throwable) {
        0L
    }

    fun sendAckAsync(ctx: Context, id: String, kind: String) {
        // The application context keeps the queued task from holding an activity.
        val appContext = ctx.applicationContext
        try {
            executor.execute { postAck(appContext, id, kind) }
        } catch (_: Throwable) {}
    }

    private fun postAck(appContext: Context, id: String, kind: String) {
        try {
            val payload = JSONObject()
            payload.put("deviceId", DeviceIdProvider.getDeviceId(appContext))
            payload.put("id", id)
            payload.put("kind", kind)
            // The response is discarded and errors are swallowed, so a lost ack is never retried.
            postJson("${ApiConfig.controlBaseUrl}/app/ack", payload.toString())
        } catch (_: Throwable) {}
    }

    /**
     * Each lookup falls back to an empty string, 0 or null on failure, so one missing value does
     * not stop the rest; a missing installer becomes unknown.
     */
    fun collectDeviceInfo(ctx: Context): DeviceInfo {
        val pm = ctx.packageManager
        val pi = try { pm.getPackageInfo(ctx.packageName, 0) } catch (_: Throwable) { null }
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(ctx.packageName)
            }
        } catch (_: Throwable) { null }
        val locale = try {
            val list = Resources.getSystem().configuration.locales
            // First system locale as a BCP 47 tag, or empty when the list is empty.
            if (list.isEmpty) "" else list[0].toLanguageTag()
        } catch (_: Throwable) { "" }
        val deviceId = try { DeviceIdProvider.getDeviceId(ctx) } catch (_: Throwable) { "" }
        return DeviceInfo(
            deviceId = deviceId,
            versionCode = getVersionCode(ctx),
            versionName = pi?.versionName ?: "",
            firstInstallTime = pi?.firstInstallTime ?: 0L,
            lastUpdateTime = pi?.lastUpdateTime ?: 0L,
            sdkInt = Build.VERSION.SDK_INT,
            androidVersion = Build.VERSION.RELEASE ?: "",
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            locale = locale,
            timezone = TimeZone.getDefault().id ?: "",
            adId = try { DeviceIdProvider.getAdvertisingId(ctx) } catch (_: Throwable) { "" },
            installerPackage = installer ?: "unknown"
        )
    }

    fun getConfig(ctx: Context): RemoteConfig {
        // When nothing is cached, the stored JSON is parsed; RemoteConfig.DEFAULT is used when
        // nothing is stored, parsing fails or reading throws, and that result is cached until a
        // sync replaces it.
        cachedConfig?.let { return it }
        val config = try {
            RemoteConfigUtils.parseConfig(prefs(ctx).getString("config_json", null))
        } catch (_: Throwable) {
            null
        } ?: RemoteConfig.DEFAULT
        cachedConfig = config
        return config
    }

    /** Higher plans include the lower ones: "promax" covers "pro", and both cover "adfree". */
    fun hasPlan(ctx: Context, plan: String): Boolean {
        val active: String = try {
            RemoteConfigUtils.getLiveValue(getConfig(ctx), System.currentTimeMillis())
        } catch (_: Throwable) {
            ""
        }
        // Any failure reading the live value counts as no plan.
        if (active.isEmpty()) return false
        if (plan == "adfree") {
            return active == "adfree" || active == "pro" || active == "promax"
        }
        // Example: active promax with plan pro gives true; active pro with plan promax gives
        // false; other plan names match only by equality.
        return active == plan || (plan == "pro" && active == "promax")
    }

    fun isFeatureUnlocked(ctx: Context, plan: String): Boolean = hasPlan(ctx, plan)

    fun markAnnouncementSeen(ctx: Context, id: String) {
        val prefs = prefs(ctx)
        // A string set keeps no order, so a JSON array of the same ids is stored beside it.
        val seen = seenInOrder(prefs, prefs.getStringSet("seen_announcements", emptySet()) ?: emptySet())
        seen.remove(id)
        seen.add(id)
        // The id was moved to the newest end even if already seen, so only the 200 most recently
        // seen ids survive.
        val kept = seen.takeLast(200)
        prefs.edit()
            .putStringSet("seen_announcements", kept.toSet())
            .putString("seen_announcements_order", JSONArray(kept).toString())
            .apply()
        // A view ack is queued on every call, including repeats.
        sendAckAsync(ctx, id, "view")
    }

    // Oldest first; ids with no recorded position are treated as the oldest.
    private fun seenInOrder(prefs: SharedPreferences, stored: Set<String>): MutableList<String> {
        val ordered = ArrayList<String>()
        try {
            val arr = JSONArray(prefs.getString("seen_announcements_order", null) ?: "[]")
            for (i in 0 until arr.length()) {
                val item = arr.optString(i)
                if (item in stored && item !in ordered) ordered.add(item)
            }
        } catch (_: Throwable) {}
        // Example: stored {a,b,c} and order [b,x,a] give ordered [b,a], because x is not stored,
        // and a result of [c,b,a].
        return (stored.filter { it !in ordered } + ordered).toMutableList()
    }

    /**
     * Stores the time and version code that shouldShowSoftUpdate later reads.
     */
    fun recordSoftUpdateShown(ctx: Context, cfg: RemoteConfig) {
        prefs(ctx).edit()
            .putLong("soft_update_at", System.currentTimeMillis())
            .putLong("soft_update_vc", cfg.recommendedVersionCode)
            .apply()
    }

    @Throws(IOException::class)
    fun postJson(url: String, body: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies are read from the error stream; a null stream yields an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Goes through the application context so every caller gets the same app_control file.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("app_control", Context.MODE_PRIVATE)

    fun scheduleSync(ctx: Context) {
        val appContext = ctx.applicationContext
        try {
            // Requests queued while a sync runs execute afterwards, and shouldFetchConfig then
            // decides whether another fetch is due.
            executor.execute { syncNow(appContext) }
        } catch (_: Throwable) {}
    }

    fun seenAnnouncements(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("seen_announcements", emptySet())?.toSet() ?: emptySet()

    /**
     * Activities implementing this are called on the main thread after a successful sync.
     */
    interface ControlConfigListener {
        fun onControlConfigChanged()
    }
}
