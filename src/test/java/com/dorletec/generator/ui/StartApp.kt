package com.dorletec.generator.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs the app from the launcher intent under Robolectric, answers
 * the notification prompt with "allow", idles through the splash wait, consent and the app-open
 * ad, then prints the screen it reached with its texts and writes target/start.png.
 * `-Donboarded=true` starts as a user who finished onboarding before.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("onboarded") == "true") OnboardingActivity.setOnboardingCompleted(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(activity).lastRequestedPermission?.let {
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        while (true) {
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) continue
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        val root = activity.window.decorView
        println("Reached: ${activity.javaClass.simpleName}")
        StartFlowTest.allViews(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("  text: ${it.text}") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
