package com.dorletec.generator.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The start: Splash → Onboarding → Home, and the splash's gates. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun startSplash(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        return splash
    }

    private fun nextActivity(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun firstStartReachesOnboarding() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val splash = startSplash()
        assertEquals(OnboardingActivity::class.java.name, nextActivity(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun nextStartGoesStraightToHome() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        OnboardingActivity.setOnboardingCompleted(app)
        assertEquals(HomeActivity::class.java.name, nextActivity(startSplash()))
    }

    @Test
    fun finishingOnboardingReachesHomeAndIsRemembered() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val root = onboarding.window.decorView
        repeat(5) {
            viewWithText(root, "Next").performClick()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        viewWithText(root, "Get started").performClick()
        assertEquals(HomeActivity::class.java.name, nextActivity(onboarding))
        assertTrue(OnboardingActivity.hasCompletedOnboarding(app))
    }

    @Test
    fun deniedNotificationPermissionStillReachesNextScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(OnboardingActivity::class.java.name, nextActivity(splash))
    }

    @Test
    fun leavingTheSplashBeforeItsDelayOpensNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertNull(nextActivity(splash))
    }

    @Test
    fun failedIntegrityCheckClosesTheApp() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).packageName = "com.example.repacked"
        val splash = startSplash()
        assertTrue(splash.isFinishing)
        assertNull(nextActivity(splash))
    }

    @Test
    fun deepLinkPathIsForwardedToHome() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        OnboardingActivity.setOnboardingCompleted(app)
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/open/faq"))
            .setClass(app, SplashActivity::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val home = shadowOf(splash).nextStartedActivity
        assertEquals("/open/faq", home.getStringExtra("deep_link_path"))
        val homeActivity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        assertEquals(FaqActivity::class.java.name, nextActivity(homeActivity))
    }

    companion object {
        fun viewWithText(root: View, text: String): View =
            allViews(root).first { it is TextView && it.text.toString() == text && it.isShown }

        fun allViews(root: View): List<View> =
            if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) }
            else listOf(root)

        fun prefs(ctx: Context, name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
