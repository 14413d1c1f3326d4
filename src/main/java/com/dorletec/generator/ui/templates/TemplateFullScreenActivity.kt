/*
 * Shows one template full screen around a WebView. onCreate reads the template id from the intent,
 * opens it with TemplatePreviewWebView.open, holds its files through TemplateSource, and builds a
 * FrameLayout with the WebView under a round close button. It then goes immersive and loads the
 * template, passing any WebView state saved by onSaveInstanceState. Resume and pause are forwarded
 * to the WebView, and onDestroy destroys it and releases the held files, so every hold in onCreate
 * is matched by one release. The close button fades after CLOSE_VISIBLE_MS and returns whenever
 * the status bar becomes visible, and a terminated WebView is replaced by a text notice.
 */
package com.dorletec.generator.ui.templates

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp

/**
 * Vollbild-Vorschau eines Templates: reine Anzeigehülle um
 * [TemplatePreviewWebView]. Edge-to-edge, Systemleisten ausgeblendet,
 * dazu ein eigener Schließen-Knopf, der nach kurzer Zeit wieder verblasst.
 *
 * Gesichert wird nur der Instanzzustand der WebView.
 */
internal class TemplateFullScreenActivity : AppCompatActivity() {

    /**
     * Becomes null after onDestroy or showStopped, so every later callback reaches it through ?.
     * and does nothing.
     */
    private var webView: WebView? = null
    /**
     * Kept only so onDestroy can release what onCreate held; it stays null when opening fails, so
     * no release happens then.
     */
    private var files: TemplateFiles? = null
    /**
     * Kept for showStopped, which adds its notice to this container.
     */
    private var root: FrameLayout? = null
    private var closeButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fixture = intent.getStringExtra(EXTRA_TEMPLATE_ID)
        // A missing extra and a failed open both lead to the toast and finish; the return comes
        // before any field is set, so onDestroy finds only nulls.
        val opened = fixture?.let { TemplatePreviewWebView.open(this, it) }
        if (opened == null) {
            Toast.makeText(
                this,
                getString(R.string.templates_preview_open_failed),
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }
        val (template, templateFiles) = opened
        TemplateSource.hold(templateFiles)
        files = templateFiles
        // On recreation, for example after rotation, the bundle is non-null, so the play event is
        // recorded once per real start.
        if (savedInstanceState == null) {
            TemplateEvents.record(this, template.id, "play")
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(Tokens.surface(context))
        }
        root = container

        val view = TemplatePreviewWebView.create(
            this, template, templateFiles,
            onGone = { if (it == webView) showStopped() },
        )
        webView = view
        // The WebView is added first, so the close button added afterwards draws above it.
        container.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        val close = buildCloseButton()
        closeButton = close
        container.addView(
            close,
            FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END).apply {
                topMargin = Space.md
                marginEnd = Space.md
            },
        )

        // Must come before enterImmersive, which looks up android.R.id.content and needs
        // closeButton to be set.
        setContentView(container)
        enterImmersive()
        showCloseForAWhile()
        // Loading comes last; on a fresh start the saved bundle is null.
        TemplatePreviewWebView.load(view, template, savedInstanceState?.getBundle(STATE_WEB))
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The WebView is paused before super, the reverse of onResume.
        webView?.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only WebView state is saved; after showStopped nothing is stored, and the next load
        // receives null.
        webView?.let { w ->
            val b = Bundle()
            w.saveState(b)
            outState.putBundle(STATE_WEB, b)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars are hidden again each time the window regains focus, since they may have been shown
        // in the meantime.
        if (hasFocus) hideSystemBars()
    }

    override fun onDestroy() {
        // The WebView is destroyed before its files are released.
        webView?.let { w -> TemplatePreviewWebView.destroy(w) }
        webView = null
        files?.let { held -> TemplateSource.release(held) }
        files = null
        super.onDestroy()
    }

    private fun buildCloseButton(): ImageView {
        return ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            setColorFilter(Color.WHITE)
            setPadding(dp(9), dp(9), dp(9), dp(9))
            // Dunkler, halbtransparenter Kreis hinter dem Kreuz.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // An alpha of 140 out of 255 is about 55 percent opacity.
                setColor(Color.argb(140, 0, 0, 0))
            }
            contentDescription = getString(R.string.common_close)
            isClickable = true
            isFocusable = true
            // finish leads to onDestroy, which does all the cleanup.
            setOnClickListener { finish() }
        }
    }

    /**
     * Systemleisten weg, Inhalt bis in die Ausschnitte; der Schließen-Knopf
     * wird um den Ausschnitt versetzt.
     */
    private fun enterImmersive() {
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cutout mode only exists from API 28 (P), so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        findViewById<View>(android.R.id.content)?.let { content ->
            ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
                v.setPadding(0, 0, 0, 0)
                // Knopf wieder zeigen, sobald die Statusleiste sichtbar wird.
                if (insets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                    showCloseForAWhile()
                }
                insets
            }
        }
        closeButton?.let { close ->
            ViewCompat.setOnApplyWindowInsetsListener(close) { v, insets ->
                val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                    lp.topMargin = Space.md + cutout.top
                    // maxOf covers a cutout on either side in landscape.
                    lp.marginEnd = Space.md + maxOf(cutout.left, cutout.right)
                    v.layoutParams = lp
                }
                insets
            }
        }
        hideSystemBars()
        // Insets sofort neu anwenden lassen.
        window.decorView.requestApplyInsets()
    }

    /**
     * Fades the button over 300 ms, then sets it GONE so it takes no touches while invisible.
     */
    private val fadeClose = Runnable {
        closeButton?.animate()
            ?.alpha(0f)
            ?.setDuration(300)
            ?.withEndAction { closeButton?.visibility = View.GONE }
    }

    /**
     * Zeigt den Knopf voll sichtbar und blendet ihn nach
     * [CLOSE_VISIBLE_MS] wieder aus.
     */
    private fun showCloseForAWhile() {
        val close = closeButton ?: return
        // Dropping the pending fade and stopping any running animation restarts the full timer on
        // every call.
        close.removeCallbacks(fadeClose)
        close.animate().cancel()
        close.visibility = View.VISIBLE
        close.alpha = 1f
        close.postDelayed(fadeClose, CLOSE_VISIBLE_MS)
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe shows the bars only for a while; their appearance triggers the content insets
        // listener, which shows the button again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Die WebView wurde beendet: sie wird verworfen und an ihrer Stelle
     * ein Hinweistext gezeigt.
     */
    private fun showStopped() {
        // Destroyed and nulled first so that onPause, onSaveInstanceState and onDestroy skip it
        // afterwards.
        webView?.let { TemplatePreviewWebView.destroy(it) }
        webView = null
        val container = root ?: return
        // Index 0 puts the notice beneath the close button, which stays usable.
        container.addView(
            TextView(this).apply {
                text = getString(R.string.templates_preview_stopped)
                AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(context))
                gravity = Gravity.CENTER
                setPadding(Space.lg, Space.lg, Space.lg, Space.lg)
            },
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    companion object {
        /** Template-Id des zu startenden Fixtures. */
        const val EXTRA_TEMPLATE_ID = "template_id"

        /** Wie lange der Knopf ohne Zutun stehen bleibt. */
        private const val CLOSE_VISIBLE_MS = 3000L
        /**
         * Key of the WebView state bundle inside the activity's saved state.
         */
        private const val STATE_WEB = "template_fullscreen_web"
    }
}
