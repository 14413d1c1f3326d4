package com.dorletec.generator.cloud

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.core.CloudGate
import com.google.gson.JsonObject

/** Reports the screen the user is on to the cloud's /presence endpoint. */
object TeamPresenceTracker : Application.ActivityLifecycleCallbacks {

    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var screenName: String? = null
    private var appId: String? = null
    /** Number of started activities; crossing zero means the app moved to or
     *  from the background. */
    private var activityStartCount = 0
    /** null  = unknown.
     *  false = the server said we are not in a Team.
     *  true  = we are in a Team. */
    @Volatile
    private var inTeam: Boolean? = null
    @Volatile
    private var lastSentKey: String? = null
    @Volatile
    private var lastSentAt = 0L

    fun register(application: Application) {
        appContext = application.applicationContext
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Turn reporting on. */
    fun startTracking() {
        // Set before sending so the next away report is not suppressed; the forced send still
        // needs a known screen name.
        inTeam = true
        lastSentKey = null
        sendUpdate(force = true)
    }

    /** Forget the known Team state. */
    fun stopTracking() {
        // With null, away reports are suppressed, but the ten-minute throttle applies only to
        // false, so foreground updates still go out.
        inTeam = null
        lastSentKey = null
    }

    /** @param away true = the app just went to the background. */
    fun sendUpdate(force: Boolean = false, away: Boolean = false) {
        val context = appContext ?: return
        val account = CloudSession.loadAccount(context) ?: return
        if (!CloudGate.isCloudEnabled(context)) return

        val now = System.currentTimeMillis()
        if (away) {
            // An away report only matters if we are known to be in a Team.
            if (inTeam != true) return
        } else {
            // Not in a team: ask again at most every ten minutes unless forced.
            if (inTeam == false && !force && now - lastSentAt < 600_000) return
            val name = screenName ?: return
            val key = "$name|$appId"
            // Same screen and app within 55 s is skipped; 55 s is under the 60 s heartbeat, so
            // each heartbeat still sends.
            if (!force && inTeam == true && key == lastSentKey && now - lastSentAt < 55_000) return
            lastSentKey = key
        }
        // Stamped on every attempt, even if the request later fails, so both throttles count from
        // the last try.
        lastSentAt = now

        val body = JsonObject()
        if (away) {
            body.addProperty("away", true)
        } else {
            body.addProperty("screen", screenName)
            appId?.let { body.addProperty("appId", it) }
            body.addProperty("platform", "android")
        }
        Thread({
            val response = runCatching {
                CloudApi(context).requestObject("POST", "/presence", account.token, body)
            }.getOrNull()
            // The server's answer decides whether we are in a Team.
            response?.get("inTeam")?.takeIf { it.isJsonPrimitive }?.asBoolean?.let { inTeam = it }
        }, "TeamPresence").apply { isDaemon = true }.start()
        // Cleared after an away report so the first update after returning is never dropped as a
        // repeat.
        if (away) lastSentKey = null
    }

    fun resolveScreenInfo(activity: Activity): Pair<String, String?> {
        val editProjectId = activity.intent?.getStringExtra("edit_project")
        val cloudId = editProjectId?.let {
            // An app id is reported only for projects with a team; any lookup failure gives null.
            runCatching { CloudProjects.getState(activity, it) }.getOrNull()?.takeIf { s -> s.teamId != null }?.cloudId
        }
        return screenForActivity(activity.javaClass.simpleName, editProjectId != null) to cloudId
    }

    override fun onActivityResumed(activity: Activity) {
        val (name, app) = resolveScreenInfo(activity)
        screenName = name
        appId = app
        sendUpdate()
    }

    // --- away/back detection -------------------------------------------------

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: only the 0-to-1 start schedules the heartbeat, and removing first
        // prevents two chains running at once.
        if (activityStartCount++ == 0) {
            // Came to the foreground: resume the heartbeat.
            handler.removeCallbacks(heartbeatTask)
            handler.postDelayed(heartbeatTask, 60_000)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--activityStartCount <= 0) {
            // Clamped so a stop without a matching start cannot push the count negative.
            activityStartCount = 0
            handler.removeCallbacks(heartbeatTask)
            // Went to the background: say so immediately.
            sendUpdate(force = false, away = true)
        }
    }

    // Renews the foreground presence every minute.
    private val heartbeatTask = object : Runnable {
        override fun run() {
            sendUpdate()
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    fun screenForActivity(activityName: String, hasEditProjectId: Boolean): String =
        when (activityName) {
            "HomeActivity" -> "home"
            "TeamsActivity" -> "teams"
            "CloudPlansActivity" -> "cloud"
            "MyCloudActivity" -> "cloud"
            "CloudActivity" -> "cloud"
            "BuildLogActivity" -> "build"
            "PreviewActivity" -> "preview"
            "AiAppCreationActivity" -> "ai_chat"
            "MainActivity" -> if (hasEditProjectId) "editor" else "create"
            "UpdateAppActivity" -> "my_apps"
            "PlayPublisherActivity", "PlaySetupWizardActivity" -> "publish"
            else -> "app"
        }
}
