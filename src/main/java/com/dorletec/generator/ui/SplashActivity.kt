/*
 * Runs the launch screen. onCreate first handles debug-only test launches, an integrity check and
 * marketplace deep links, and any of these can leave early; otherwise it builds the branded layout
 * in code and starts its staggered animations. It then asks for the notification permission on
 * Android 13+, or on Android 10 and below may explain and ask for storage access, with a seven-day
 * cooldown kept in shared preferences. Every permission outcome ends in proceedToHome, which after
 * a 1.5 second delay runs consent, ad setup and an app-open ad in nested callbacks, then opens
 * onboarding or home. The deep link path is written into this activity's intent in onCreate and
 * read back when navigating, and onDestroy drops any pending delayed start.
 */
package com.dorletec.generator.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.AdManager
import app.core.AppSettings
import app.core.BackgroundRunner
import app.core.ConsentManager
import app.core.DrawableRes
import app.core.R
import app.core.SecurityChecker
import app.core.SystemBarsHelper
import com.dorletec.generator.payment.DodoCreditsManager
import com.dorletec.generator.ui.design.Tokens

/**
 * Splash screen showing app branding and a loading indicator,
 * then navigating to the appropriate screen.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * All requestPermissions calls here use this code, and onRequestPermissionsResult acts on
         * this value only.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
    }
    
    /**
     * Set at the start of checkAndRequestPermissions and checked in onCreate before calling it.
     */
    private var hasRequestedPermission = false

    /**
     * Bound to the main thread; it holds the delayed navigation runnable so onDestroy can remove
     * it.
     */
    private val splashHandler = Handler(Looper.getMainLooper())

    
    /**
     * Each branch either starts a system request or shows a dialog and returns, or falls through
     * to proceedToHome, so exactly one path continues the flow. On Android 11 and 12 neither check
     * applies and navigation starts at once.
     */
    private fun checkAndRequestPermissions() {
        hasRequestedPermission = true
        
        // Notification permission for Android 13+ (POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_CODE
                )
                // Return here; the system result arrives in onRequestPermissionsResult, which
                // continues to home.
                return
            }
        }
        
        // Storage permission for Android 10 and below only
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val prefs = getSharedPreferences("splash_prefs", Context.MODE_PRIVATE)
            // Defaults to 0 when "Later" was never pressed, so the elapsed time equals the current
            // epoch time and the dialog shows on first launch.
            val skippedAt = prefs.getLong("storage_skipped_at", 0L)
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the trailing L makes the product a Long,
            // matching the timestamps.
            val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
            val hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            // Example: skipped three days ago gives 259,200,000 ms, below the limit, so no dialog
            // and the app goes straight home.
            if (!hasStoragePermission && System.currentTimeMillis() - skippedAt > sevenDaysMs) {
                showPermissionExplanationDialog()
                return
            }
        }
        
        // Reached when nothing needs asking: permission held, cooldown active, or an API level
        // with neither check.
        proceedToHome()
    }
    
    @Deprecated("Deprecated in Java")
    @Suppress("unused")
    private fun requestAllFilesAccess() {
    }
    
    /**
     * Texts are picked by API level. The dialog cannot be cancelled, so the user must press one of
     * the two buttons and the flow always continues.
     */
    private fun showPermissionExplanationDialog() {
        val isTiramisu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val title = if (isTiramisu) getString(R.string.perm_notifications_title) else getString(R.string.perm_storage_title)
        val message = if (isTiramisu) getString(R.string.perm_notifications_message) else getString(R.string.perm_storage_message)
        
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.grant)) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Either request's result goes to onRequestPermissionsResult, which proceeds
                    // home whether or not access was granted.
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
                } else {
                    @Suppress("DEPRECATION")
                    ActivityCompat.requestPermissions(this,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ),
                        PERMISSION_REQUEST_CODE
                    )
                }
            }
            .setNegativeButton(getString(R.string.splash_later)) { _, _ ->
                // Save 7-day cooldown for storage prompt (Android < 11 only)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val prefs = getSharedPreferences("splash_prefs", Context.MODE_PRIVATE)
                    // apply() stores the skip time in the background; it is read back on a later
                    // launch by checkAndRequestPermissions.
                    prefs.edit().putLong("storage_skipped_at", System.currentTimeMillis()).apply()
                }
                // Declining goes straight on without any system request.
                proceedToHome()
            }
            .setCancelable(false)
            .show()
    }
    
    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.perm_some_denied_title))
            .setMessage(getString(R.string.perm_some_denied_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                proceedToHome()
            }
            .setCancelable(false)
            .show()
    }

    private fun proceedToHome() {
        // Passes BackgroundRunner.runOrElse two actions: one that only finishes this activity, and
        // one that starts the delayed consent, ad and navigation chain. Which one runs is decided
        // there.
        BackgroundRunner.runOrElse(this, { finish() }) {
            proceedToHomeOnline()
        }
    }

    /**
     * Each step starts only from the previous step's callback: consent info, then ad setup, then
     * the app-open ad, then navigation. If the activity is destroyed within the 1.5 s, onDestroy
     * removes the posted runnable and none of the chain runs.
     */
    private fun proceedToHomeOnline() {
        // Wait 1.5 seconds before continuing
        splashHandler.postDelayed({
            ConsentManager.requestConsentInfo(this) {
                AdManager.initialize(this) {
                    AdManager.showAppOpenAd(this) {
                        // Users who have not finished onboarding are sent there instead of home.
                        val homeIntent = if (OnboardingActivity.hasCompletedOnboarding(this@SplashActivity)) {
                            Intent(this@SplashActivity, HomeActivity::class.java)
                        } else {
                            Intent(this@SplashActivity, OnboardingActivity::class.java)
                        }
                        // Forward the deep link path recorded in onCreate
                        intent.getStringExtra("deep_link_path")?.let {
                            // Reads the activity's own intent, which onCreate changed by adding
                            // deep_link_path from the launch URI.
                            homeIntent.putExtra("deep_link_path", it)
                        }
                        startActivity(homeIntent)
                        // Finishing removes the splash, so Back from the next screen does not
                        // return here.
                        finish()
                    }
                }
            }
        }, 1500)
    }
    
    /**
     * Builds the view tree in code. A full-screen FrameLayout holds a centered vertical column
     * (logo, name, tagline, loader) and a footer pinned to the bottom. Views start scaled down or
     * transparent and are faded in at the end.
     */
    private fun createUI() {
        // Root container
        val rootLayout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            background = GradientDrawable().apply {
                setColor(Tokens.background(this@SplashActivity))
            }
        }
        
        // Main content container
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            gravity = Gravity.CENTER_HORIZONTAL
            // The 24 dp side padding keeps the centered text off the screen edges.
            setPadding(dp(24), 0, dp(24), 0)
        }
        
        // Logo container with gradient background
        val logoContainer = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(120), dp(120))
            background = GradientDrawable().apply {
                colors = intArrayOf(
                    Color.parseColor("#4F46E5"),
                    Color.parseColor("#4338CA")
                )
                orientation = GradientDrawable.Orientation.TL_BR
                cornerRadius = dp(30).toFloat()
            }
            elevation = dp(8).toFloat()
        }
        
        // App logo icon
        val logoIcon = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The white color filter tints the logo drawable to contrast with the gradient tile.
            setImageResource(DrawableRes.appLogo)
            setColorFilter(Color.WHITE)
            setPadding(dp(30), dp(30), dp(30), dp(30))
        }
        // The icon fills its 120 dp tile, and the 30 dp padding on each side leaves a 60 dp area
        // for the drawn logo.
        logoContainer.addView(logoIcon)
        contentLayout.addView(logoContainer)
        
        // App name
        val appName = TextView(this).apply {
            text = "Web2ApkBuilder"
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, dp(8))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            alpha = 0f
            // GONE removes the view from layout, so the later alpha animation changes only its
            // transparency value.
            visibility = View.GONE
        }
        contentLayout.addView(appName)
        
        // Tagline
        val tagline = TextView(this).apply {
            text = getString(R.string.tagline)
            textSize = 14f
            setTextColor(Color.parseColor("#4F46E5"))
            gravity = Gravity.CENTER
            alpha = 0f
            visibility = View.GONE
        }
        contentLayout.addView(tagline)
        
        // Loading indicator
        val loadingContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(48)
            }
            gravity = Gravity.CENTER
            // Starts fully transparent and fades in last, from 700 ms.
            alpha = 0f
        }
        
        val progressBar = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))
            indeterminateTintList = ColorStateList.valueOf(
                Color.parseColor("#4F46E5")
            )
        }
        loadingContainer.addView(progressBar)
        
        val loadingText = TextView(this).apply {
            text = getString(R.string.loading)
            textSize = 14f
            setTextColor(Color.parseColor("#94A3B8"))
            setPadding(dp(12), 0, 0, 0)
        }
        loadingContainer.addView(loadingText)
        contentLayout.addView(loadingContainer)
        
        // The column is added before the footer, so the footer is drawn above it where they
        // overlap.
        rootLayout.addView(contentLayout)
        
        // Footer text
        val footerText = TextView(this).apply {
            text = getString(R.string.splash_footer)
            textSize = 14f
            setTextColor(Color.parseColor("#64748B"))
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Bottom-centered with a 32 dp margin, independent of the centered column.
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(32)
            }
        }
        rootLayout.addView(footerText)
        
        // The tree is attached before the animations start so the views are part of the window.
        setContentView(rootLayout)
        
        // Start animations
        // Logo animation
        logoContainer.scaleX = 0.5f
        logoContainer.scaleY = 0.5f
        // The logo grows from half size and fades in over 600 ms, easing in and out.
        logoContainer.alpha = 0f
        logoContainer.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
        
        // Text fade in
        appName.animate()
            .alpha(1f)
            .setStartDelay(300)
            .setDuration(500)
            .start()
        
        // The start delays stagger the fades at 300, 500 and 700 ms. The last one ends at 700 +
        // 500 = 1200 ms, before the 1500 ms navigation delay.
        tagline.animate()
            .alpha(1f)
            .setStartDelay(500)
            .setDuration(500)
            .start()
        
        loadingContainer.animate()
            .alpha(1f)
            .setStartDelay(700)
            .setDuration(500)
            .start()
    }
    
    /**
     * Converts dp to pixels and truncates toward zero. For example, 30 dp at density 1.5 gives 45
     * px, and 24 dp at 2.75 gives 66 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
    
    override fun onDestroy() {
        // Removes every pending message and runnable (null matches all tokens) before the activity
        // goes away, so a delayed chain cannot start on a destroyed activity.
        splashHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are not inspected: any answer for this request code continues to home, and other
        // codes are ignored.
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                proceedToHome()
            }
        }
    }

    /**
     * On a debuggable build, an autopilot launch is trampolined straight into
     * MainActivity (or the requested screen) without rendering any UI.
     * Hook extras are forwarded by passing the incoming intent's extras along.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Checks run in a fixed order: debug trampolines, then the integrity check, then window
        // setup and UI, then deep links, the payment check and permissions. Each early exit
        // finishes before any later step runs.
        super.onCreate(savedInstanceState)
        // Hook trampoline: ONLY for a debuggable launch. Extras are ignored otherwise.
        if ((intent.getStringExtra("autopilot_build") != null ||
             intent.getStringExtra("aistudio_zip_path") != null) &&
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            // All incoming extras are copied. NEW_TASK with CLEAR_TASK replaces the whole task, so
            // the target becomes its only activity.
            startActivity(
                Intent(this, com.dorletec.generator.MainActivity::class.java)
                    .putExtras(intent)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
            )
            finish()
            return
        }
        // autopilot_open trampoline → straight to the chosen screen.
        if (intent.getStringExtra("autopilot_open") != null &&
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            // apply dark/light for this launch (hook can override the system default)
            when (intent.getStringExtra("autopilot_night")) {
                "yes" -> AppSettings.setNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
                "no" -> AppSettings.setNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
                "system" -> AppSettings.setNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            // Non-null is guaranteed by the check above. The class name is resolved inside this
            // app's own package, and night values other than yes, no or system leave the mode
            // unchanged.
            val cls = intent.getStringExtra("autopilot_open")
            startActivity(
                Intent().setClassName(this, cls!!)
                    .putExtras(intent)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
            )
            finish()
            return
        }

        // Integrity gate: close the app when the check fails. Runs before any UI.
        if (!SecurityChecker.isIntact(this)) {
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity, before any layout is built.
            finishAffinity()
            return
        }

        // Hide the action bar if the theme still gives one, drop the window title,
        // and set up the system bars on Android 15+.
        try { supportActionBar?.hide() } catch (_: Exception) { }
        // The title is cleared only when a decor view is present; the try/catch above ignores
        // failures from hiding the action bar.
        window.decorView.rootView?.let {
            window.setTitle("")
        }
        // This runs only on API 35 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            SystemBarsHelper.setAppearance(window, false)
        }

        // The UI is built before the deep link check, so a marketplace redirect finishes an
        // activity whose content view is already set.
        createUI()

        // Marketplace App Link: https://storefront.example/marketplace[/...]
        val data = intent.data
        // Record the deep link path so it is forwarded to the next screen.
        data?.let { intent.putExtra("deep_link_path", it.path) }
        // The path must equal "/marketplace" or start with "/marketplace/", so "/marketplaceX"
        // does not match, and both the scheme and the host must match exactly.
        if (data != null && data.scheme == "https" && data.host == "storefront.example" &&
            (data.path == "/marketplace" || (data.path ?: "").startsWith("/marketplace/"))
        ) {
            // Example: "/marketplace/items/5" leaves "/items/5", and the bare "/marketplace"
            // leaves an empty string.
            val rest = (data.path ?: "").removePrefix("/marketplace")
            val intentTarget = Intent(this, MarketplaceActivity::class.java)
            // The query stays percent-encoded. With query "a=1" the extra becomes "/items/5?a=1";
            // without a query, only the path rest is passed.
            val qs = data.encodedQuery?.let { "?$it" } ?: ""
            intentTarget.putExtra("market_path", rest + qs)
            startActivity(intentTarget)
            finish()
            return
        }

        // Check a pending payment and show a toast once it is confirmed.
        try {
            // Any exception from creating the manager or starting the check is swallowed, so
            // payment problems never block the splash flow.
            val dodo = DodoCreditsManager(this)
            if (dodo.hasPendingPayment()) {
                // The toast shows only when the callback reports paid as true; false shows
                // nothing.
                dodo.checkPendingPayment { paid ->
                    if (paid) {
                        Toast.makeText(
                            this,
                            getString(R.string.recharge_success_toast),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } catch (_: Exception) { }

        // Request permissions only once per activity instance
        if (!hasRequestedPermission) {
            // Starts the permission flow that ends in proceedToHome; the guard keeps it from
            // running twice on this instance.
            checkAndRequestPermissions()
        }
    }
}
