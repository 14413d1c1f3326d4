/*
 * Sends app usage events and a user property to Firebase Analytics through one shared object.
 * initialize must run first; until it succeeds the client stays null, and every log or property
 * call is skipped by the safe-call.
 */
package app.core

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsTracker {
    /**
     * Returns the object itself, so code using instance and code using AnalyticsTracker directly
     * share one client.
     */
    val instance: AnalyticsTracker get() = this

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        // Any exception here is caught, so the client stays null and later calls do nothing.
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        } catch (e: Exception) {
            e.message
        }
    }

    fun logAppOpened() {
        firebaseAnalytics?.logEvent("app_opened", null)
    }

    fun setTotalApksProperty(count: Int) {
        // User properties take strings, so the count is sent as decimal text; for example, 12
        // becomes "12".
        firebaseAnalytics?.setUserProperty("total_apks_generated", count.toString())
    }

    fun logApkGenerated(
        appName: String,
        packageName: String,
        websiteUrl: String,
        hasCustomIcon: Boolean,
        hasAdMob: Boolean,
        hasOneSignal: Boolean,
        hasSideMenu: Boolean,
        totalGenerated: Int
    ) {
        // All flags and the count go into one bundle, so a single event carries them as
        // parameters.
        val bundle = Bundle().apply {
            putString("app_name", appName)
            putString("package_name", packageName)
            putString("website_url", websiteUrl)
            putBoolean("has_custom_icon", hasCustomIcon)
            putBoolean("has_admob", hasAdMob)
            putBoolean("has_onesignal", hasOneSignal)
            putBoolean("has_sidemenu", hasSideMenu)
            putInt("total_generated", totalGenerated)
        }
        firebaseAnalytics?.logEvent("apk_generated", bundle)
    }
}
