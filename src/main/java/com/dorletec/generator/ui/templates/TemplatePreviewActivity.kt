/*
 * Previews one bundled template: it validates the id from the intent, opens the template's files
 * and a preview WebView, then builds a vertical screen with the live page, two mode buttons, a
 * scrollable details column and a use button. The files opened in onCreate are held with
 * TemplateSource until onDestroy, which destroys the WebView before releasing them. The code view
 * and the use action run only through afterRewardedAd, and the full-screen view runs after an
 * interstitial ad. Using a template stages its files on the IO dispatcher inside lifecycleScope,
 * then starts MainActivity with the staged file's path, while the staging flag and the use
 * button's state stop a second run from starting.
 */
package com.dorletec.generator.ui.templates

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AdManager
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Previews one bundled template in a WebView, with ways to open it full screen, view its code,
 * or use it.
 *
 * The use path stages the template files, then hands the staged zip to the ordinary [MainActivity].
 */
class TemplatePreviewActivity : AppCompatActivity() {

    /**
     * Set in onCreate only after the id is valid and opened; if either check fails the activity
     * finishes before any UI is built.
     */
    private var template: TemplateInfo? = null
    /**
     * The opened files are shared by the preview WebView and by staging, and are cleared in
     * onDestroy after release.
     */
    private var files: TemplateFiles? = null
    /**
     * Holds the current preview and is null after destroyWebView, so the onGone check can tell a
     * stale WebView from the live one.
     */
    private var webView: WebView? = null

    /** Kept so a stopped preview can be swapped out for a message in the same slot. */
    private var webFrame: FrameLayout? = null

    /**
     * Kept so useTemplate, its failure path and onResume can disable, dim and relabel the same
     * button.
     */
    private var useButton: TextView? = null
    /**
     * True from the start of useTemplate until staging fails or a later onResume finds no active
     * staging job; it turns away repeated taps.
     */
    private var staging = false
    /**
     * Checked in onResume so that coming back while staging still runs leaves the button disabled.
     */
    private var stagingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or invalid id ends the screen at once, without recording a view or loading
        // ads.
        val id = intent.getStringExtra(EXTRA_TEMPLATE_ID)
        if (id == null || !TemplateCatalog.isValidId(id)) {
            finish()
            return
        }
        // A null result means no preview could be opened; the user sees the tpl_no_webview message
        // and the activity finishes; otherwise the pair gives the template info and its opened
        // files.
        val (found, opened) = TemplatePreviewWebView.open(this, id) ?: run {
            Toast.makeText(this, getString(R.string.tpl_no_webview), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Held until onDestroy.
        TemplateSource.hold(opened)
        files = opened
        template = found

        // Must come after files is set, because buildWebView reads files with a non-null
        // assertion.
        setContentView(buildUi(found))

        // A recreated activity receives a non-null bundle, so a rotation does not count a second
        // view.
        if (savedInstanceState == null) TemplateEvents.record(this, id, "view")

        AdManager.loadRewardedAd(this)
        AdManager.loadInterstitialAd(this)
    }

    /**
     * The web frame and the details scroll view both have zero height with weights 3 and 2, so
     * they split the leftover height 3:2; for example, 500 px left over gives 300 and 200.
     */
    private fun buildUi(template: TemplateInfo): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tokens.background(context))
        }

        root.addView(
            Components.topBar(
                activity = this,
                title = template.title,
                onBack = { finish() },
            ),
        )

        // The live page, above the details panel.
        webFrame = FrameLayout(this).apply {
            background = Components.surface(this@TemplatePreviewActivity, Tokens.surface(context), Radius.lg, Tokens.outline(context))
            // The 1 dp inset keeps the WebView from covering the edge of the outlined surface
            // background.
            setPadding(
                1.dp, 1.dp, 1.dp, 1.dp,
            )
            // Clips the WebView's corners to the rounded outline of the background.
            clipToOutline = true
        }
        webFrame!!.addView(buildWebView(template), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(
            webFrame!!,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3f).apply {
                setMargins(
                    Space.lg,
                    Space.sm,
                    Space.lg,
                    0,
                )
            },
        )

        // Full-screen and code buttons.
        val modeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        modeRow.addView(
            Components.button(this, getString(R.string.tpl_full_screen), Components.ButtonStyle.Outline).apply {
                setPadding(
                    Space.md,
                    9.dp,
                    Space.md,
                    9.dp,
                )
                setOnClickListener { openFullScreen(template) }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = Space.sm
            },
        )
        modeRow.addView(
            Components.button(this, getString(R.string.tpl_see_code), Components.ButtonStyle.Outline).apply {
                setPadding(
                    Space.md,
                    9.dp,
                    Space.md,
                    9.dp,
                )
                // The code screen opens only after a rewarded ad has been earned and dismissed.
                setOnClickListener { afterRewardedAd(getString(R.string.tpl_rw_code)) { openCode(template) } }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        root.addView(
            modeRow,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(
                    Space.lg,
                    Space.sm,
                    Space.lg,
                    0,
                )
            },
        )

        // Description, notes, what the template needs and what it includes.
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                Space.lg,
                Space.md,
                Space.lg,
                Space.md,
            )
        }
        if (template.description.isNotEmpty()) {
            column.addView(
                TextView(this).apply {
                    text = template.description
                    AppType.apply(this, role = AppType.Role.Body, color = Tokens.onSurface(context))
                    setLineSpacing(2.dp.toFloat(), 1f)
                },
            )
        }
        column.addView(
            TextView(this).apply {
                text = getString(R.string.tpl_plain_note)
                AppType.apply(this, role = AppType.Role.Caption, color = Tokens.onSurfaceVariant(context))
                setPadding(0, 6.dp, 0, 0)
            },
        )
        // Shown only for templates that use the network.
        if (template.network) {
            column.addView(
                TextView(this).apply {
                    text = getString(R.string.tpl_network_note)
                    AppType.apply(this, role = AppType.Role.Caption, color = Tokens.onSurfaceVariant(context))
                    setPadding(0, 4.dp, 0, 0)
                },
            )
        }

        column.addView(
            TextView(this).apply {
                text = getString(R.string.tpl_details_heading)
                AppType.apply(this, role = AppType.Role.TitleS, color = Tokens.onSurface(context))
                setPadding(0, Space.md, 0, 4.dp)
            },
        )

        // With neither features nor needs there are no chip groups, so a short preview note fills
        // that space.
        if (template.features.isEmpty() && template.needs.isEmpty()) {
            column.addView(
                TextView(this).apply {
                    text = getString(R.string.tpl_preview_note)
                    AppType.apply(this, role = AppType.Role.Caption, color = Tokens.onSurfaceVariant(context))
                },
            )
        }

        if (template.needs.isNotEmpty()) {
            column.addView(groupLabel(getString(R.string.tpl_needs_heading)))
            // Each need is turned into a display label first; chips then drops labels that repeat.
            column.addView(chips(template.needs.map { TemplateViews.needLabel(this, it) }))
            column.addView(
                TextView(this).apply {
                    text = getString(R.string.tpl_needs_note)
                    AppType.apply(this, role = AppType.Role.Caption, color = Tokens.onSurfaceVariant(context))
                    setPadding(0, 4.dp, 0, 0)
                },
            )
        }
        if (template.features.isNotEmpty()) {
            column.addView(groupLabel(getString(R.string.tpl_features_heading)))
            column.addView(chips(template.features.map { TemplateCatalog.humanize(it) }))
        }
        root.addView(
            ScrollView(this).apply {
                addView(column)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f),
        )

        // Uses the template once the rewarded ad has been earned.
        root.addView(
            Components.button(this, getString(R.string.tpl_use), Components.ButtonStyle.Primary).also { button ->
                useButton = button
                button.setOnClickListener {
                    // Checked here as well as in useTemplate, so a tap during staging does not
                    // even request an ad.
                    if (!staging) afterRewardedAd(getString(R.string.tpl_rw_use)) { useTemplate() }
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(
                    Space.lg,
                    Space.sm,
                    Space.lg,
                    Space.lg,
                )
            },
        )

        return root
    }

    private fun buildWebView(template: TemplateInfo): WebView {
        // The onGone callback acts only if the gone WebView is still the current one, so a
        // replaced or destroyed view cannot stack a second message.
        val wv = TemplatePreviewWebView.create(
            activity = this,
            template = template,
            files = files!!,
            onGone = { dead -> if (dead == webView) showPreviewStopped() },
        )
        webView = wv
        TemplatePreviewWebView.load(wv, template)
        return wv
    }

    /**
     * Replaces the stopped page with a message; the rest of this screen keeps working.
     */
    private fun showPreviewStopped() {
        // Clearing webView first makes onResume, onPause and onDestroy skip the dead page.
        destroyWebView()
        // Without a frame only the WebView is torn down and no message is shown.
        val frame = webFrame ?: return
        frame.addView(
            TextView(this).apply {
                text = getString(R.string.tpl_preview_stopped)
                AppType.apply(this, role = AppType.Role.Body, color = Tokens.onSurfaceVariant(context))
                gravity = Gravity.CENTER
                setPadding(
                    Space.lg,
                    Space.lg,
                    Space.lg,
                    Space.lg,
                )
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
    }

    private fun useTemplate() {
        val template = this.template ?: return
        val files = this.files ?: return
        // The reward callback can run after the click-time check, so the flag is tested again here
        // before it is set.
        if (staging) return
        staging = true

        useButton?.run {
            isEnabled = false
            alpha = 0.6f
            text = getString(R.string.tpl_use_preparing)
        }

        stagingJob = lifecycleScope.launch {
            val staged = withContext(Dispatchers.IO) {
                runCatching { TemplateStaging.stage(applicationContext, files) }
            }
            // If the screen is closing when staging ends, nothing is started and the button is not
            // restored.
            if (isFinishing || isDestroyed) return@launch

            // On success the flag stays true and the button stays disabled; onResume resets both
            // when the user returns.
            staged.onSuccess { file ->
                startActivity(
                    Intent(this@TemplatePreviewActivity, com.dorletec.generator.MainActivity::class.java)
                        .putExtra("template_zip_path", file.absolutePath)
                        .putExtra("template_name", template.title)
                        .putExtra("template_ad_control", template.adControl),
                )
                TemplateEvents.record(this@TemplatePreviewActivity, template.id, "use")
            }

            // On failure the flag and the button are restored so the user can try again.
            staged.onFailure {
                staging = false
                useButton?.run {
                    isEnabled = true
                    alpha = 1f
                    text = getString(R.string.tpl_use)
                }
                Toast.makeText(this@TemplatePreviewActivity, getString(R.string.tpl_use_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openCode(template: TemplateInfo) {
        startActivity(
            Intent(this, TemplateCodeActivity::class.java)
                .putExtra(EXTRA_TEMPLATE_ID, template.id),
        )
    }

    /**
     * Opens the template full screen after an interstitial ad.
     */
    private fun openFullScreen(template: TemplateInfo) {
        AdManager.showInterstitialAd(this, true) {
            // The ad callback can arrive after the activity has begun finishing, and then nothing
            // is started.
            if (isFinishing || isDestroyed) return@showInterstitialAd
            startActivity(
                Intent(this, TemplateFullScreenActivity::class.java)
                    .putExtra(EXTRA_TEMPLATE_ID, template.id),
            )
        }
    }

    /**
     * Shows a rewarded ad for [featureName] and runs [onEarned] once, after the reward has been
     * earned and the ad dismissed.
     */
    private fun afterRewardedAd(featureName: String, onEarned: () -> Unit) {
        // A second request is ignored while one is in flight; every terminal callback clears the
        // flag.
        if (adPending) return
        adPending = true

        // These flags are fresh for each request, so callbacks from an earlier ad cannot affect
        // this one.
        var rewarded = false
        var dismissed = false
        var opened = false

        // Runs onEarned only once both reward and dismissal have arrived, in either order: a
        // reward alone returns early, and the later dismissal then opens it; the opened flag stops
        // any further callback from running it twice.
        fun maybeOpen() {
            if (opened || !rewarded || !dismissed) return
            // Marked before the lifecycle check, so a request that finishes on a closing activity
            // is used up without acting.
            opened = true
            if (isFinishing || isDestroyed) return
            onEarned()
        }

        // Decline, loading and failure only clear the pending flag, and failure also shows a
        // toast; a dismissal without a reward clears the flag but never runs onEarned.
        AdManager.requestFeatureUnlock(
            this,
            featureName,
            onRewarded = {
                rewarded = true
                maybeOpen()
            },
            onDeclined = { adPending = false },
            onLoading = { adPending = false },
            onDismissed = {
                dismissed = true
                adPending = false
                maybeOpen()
            },
            onFailed = {
                adPending = false
                Toast.makeText(this, getString(R.string.templates_reward_failed), Toast.LENGTH_SHORT).show()
            },
        )
    }

    /**
     * A small heading above a group of chips.
     */
    private fun groupLabel(text: String): TextView =
        TextView(this).apply {
            this.text = text
            AppType.apply(this, role = AppType.Role.Label, color = Tokens.onSurfaceVariant(context))
            setPadding(0, 8.dp, 0, 4.dp)
        }

    /**
     * A wrapping row with one chip per distinct label.
     */
    private fun chips(texts: List<String>): View =
        FlowRow(this, 6.dp, 6.dp).apply {
            // Duplicates are removed before chips are made; for example, two needs that map to the
            // same label show one chip.
            texts.distinct().forEach { addView(TemplateViews.smallChip(this@TemplatePreviewActivity, it)) }
        }

    private fun destroyWebView() {
        // Destroys the page through TemplatePreviewWebView, then drops the reference so later
        // lifecycle calls skip it.
        webView?.let(TemplatePreviewWebView::destroy)
        webView = null
    }

    override fun onResume() {
        super.onResume()
        // Resumes the preview page if it still exists.
        webView?.onResume()
        // Re-arm the use button when coming back to this screen, unless staging is still running.
        if (stagingJob?.isActive == true) return
        // This is also where a successful staging is re-armed once the user comes back to this
        // screen.
        staging = false
        useButton?.run {
            isEnabled = true
            alpha = 1f
            text = getString(R.string.tpl_use)
        }
    }

    override fun onPause() {
        // Pauses the page before the activity's own pause.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        destroyWebView()
        // Released after the WebView is gone.
        files?.let(TemplateSource::release)
        files = null
        super.onDestroy()
    }

    companion object {
        /**
         * Read in onCreate and passed on to the code and full-screen screens under the same key.
         */
        const val EXTRA_TEMPLATE_ID: String = "template_id"
    }

    /** True while a rewarded ad is in flight, so repeated taps cannot start another. */
    private var adPending = false
}
