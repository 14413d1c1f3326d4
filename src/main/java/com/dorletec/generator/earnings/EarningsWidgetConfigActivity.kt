/*
 * Builds a settings screen in code for one placed earnings widget, where the user picks a gradient
 * theme and either account-wide or single-app totals. The widget id comes from the launching
 * intent, and the provider class registered for that id sets the size. Any saved config for the id
 * seeds the working copy in cfg. Each tap replaces cfg with a copy and calls drawAll, which clears
 * and rebuilds the preview, swatch row and scope list from cfg. Save persists cfg, renders the
 * widget, may schedule refreshes and returns RESULT_OK with the id.
 */
package com.dorletec.generator.earnings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorletec.generator.R
import kotlin.math.roundToInt

/**
 * Per-widget setup shown for a placed home-screen widget.  Two decisions, both
 * reflected instantly in a live preview:
 *
 *   1. Includes  – whole-account totals, or a single app
 *   2. Theme     – one of the [WidgetTheme] gradient presets
 *
 * Saving writes the choice to [EarningsStore] and then pushes the rendered
 * widget immediately.
 */
class EarningsWidgetConfigActivity : AppCompatActivity() {

    /**
     * Stays INVALID until onCreate reads the intent; save() stores config under this id, so the
     * screen closes early rather than run with it unset.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Set in onCreate after the id check and before drawAll reads it in drawPreview; the early
     * return leaves it unset, but no drawing runs on that path.
     */
    private lateinit var size: EarningsWidgets.Size
    /**
     * Working copy of the user's choices; replaced only through copy() in click handlers and
     * written out only by save().
     */
    private var cfg = EarningsStore.WidgetConfig()

    /**
     * Created once in onCreate, then emptied and refilled by each draw call, so all three must
     * exist before drawAll first runs.
     */
    private lateinit var previewHost: FrameLayout
    private lateinit var scopes: LinearLayout
    private lateinit var swatches: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancellation-safe default: backing out leaves no widget behind.
        setResult(Activity.RESULT_CANCELED)
        // A missing extras bundle and a missing key both fall back to INVALID_APPWIDGET_ID.
        widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // finish() returns Unit, so this line closes the screen and also ends onCreate; the host
        // then receives the RESULT_CANCELED set above.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return finish()

        val mgr = AppWidgetManager.getInstance(this)
        // Class name of the provider the host registered for this id, or null if the manager has
        // no info for it.
        val pkg = mgr.getAppWidgetInfo(widgetId)?.provider?.className
        // Picks the Size whose provider class name equals that name; a null or unmatched name
        // falls back to MEDIUM.
        size = EarningsWidgets.Size.entries.firstOrNull { it.provider.name == pkg }
            ?: EarningsWidgets.Size.MEDIUM
        // A widget with no stored config starts from the WidgetConfig defaults.
        cfg = EarningsStore.widgetConfig(this, widgetId) ?: EarningsStore.WidgetConfig()

        // getDark() is read again from the current uiMode on each call, and the same colour pair
        // is used for the root and the ScrollView, so all three surfaces match.
        window.statusBarColor = if (getDark()) 0xFF0B0F19.toInt() else 0xFFF8FAFC.toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (getDark()) 0xFF0B0F19.toInt() else 0xFFF8FAFC.toInt())
            setPadding(dp(20), dp(20), dp(20), dp(16))
        }

        root.addView(text(getString(R.string.earn_widget_configure), 22f, getInk(), bold = true))
        root.addView(text(getString(R.string.earn_widget_configure_subtitle), 13f, getMuted()).apply {
            setPadding(0, dp(4), 0, dp(16))
        })

        // Live preview strip.
        previewHost = FrameLayout(this).apply {
            // Backdrop behind the rendered widget, chosen by dark mode only, not by the selected
            // theme.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                if (getDark()) intArrayOf(0xFF1F2937.toInt(), 0xFF312E81.toInt(), 0xFF0F172A.toInt())
                else intArrayOf(0xFFC7D2FE.toInt(), 0xFFFBCFE8.toInt(), 0xFFBAE6FD.toInt())
            ).apply { cornerRadius = dp(28).toFloat() }
            setPadding(dp(18), dp(22), dp(18), dp(22))
        }
        root.addView(previewHost, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // ── Theme swatches ───────────────────────────────────────────────
        root.addView(section(getString(R.string.earn_widget_theme)))
        swatches = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Swatches scroll sideways so every WidgetTheme entry fits whatever the screen width.
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(swatches)
        })

        // ── Scope ────────────────────────────────────────────────────────
        root.addView(section(getString(R.string.earn_widget_includes)))
        scopes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(scopes)

        // ── Save ─────────────────────────────────────────────────────────
        root.addView(TextView(this).apply {
            text = getString(R.string.earn_widget_save)
            textSize = 16f; gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF6366F1.toInt(), 0xFF8B5CF6.toInt())
            ).apply { cornerRadius = dp(16).toFloat() }
            setPadding(0, dp(16), 0, dp(16))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(24) }
            // Nothing else in this screen calls save(), so leaving by any other way keeps
            // RESULT_CANCELED.
            setOnClickListener { save() }
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(if (getDark()) 0xFF0B0F19.toInt() else 0xFFF8FAFC.toInt())
            addView(root)
        })

        // First render, run only after previewHost, swatches and scopes all exist.
        drawAll()
    }

    /** Re-render everything against [cfg]; called on every interaction. */
    private fun drawAll() { drawPreview(); drawSwatches(); drawScopes() }

    private fun drawPreview() {
        previewHost.removeAllViews()
        // Render the actual widget through RemoteViews and host it — the same
        // inflation path the launcher uses.
        val density = resources.displayMetrics.density
        // Screen width in dp minus 76; for example, 1080 px at density 2.75 is about 393 dp, which
        // gives 317 dp for MEDIUM and LARGE, while SMALL stays 168 by 168.
        val screenDp = (resources.displayMetrics.widthPixels / density).roundToInt() - 76
        val (w, h) = when (size) {
            EarningsWidgets.Size.SMALL -> 168 to 168
            EarningsWidgets.Size.MEDIUM -> screenDp to 168
            EarningsWidgets.Size.LARGE -> screenDp to 300
        }
        // Renders from the current unsaved cfg, so the preview shows a choice before it is saved.
        val rv = EarningsWidgets.render(this, size, cfg, w, h, widgetId, preview = true)
        // Inflates the RemoteViews into a real View, with previewHost as parent for layout params;
        // the view is attached only by the addView below.
        val view = rv.apply(applicationContext, previewHost)
        // w and h are in dp and are converted to pixels here, then centred inside the padded host.
        previewHost.addView(view, FrameLayout.LayoutParams(dp(w), dp(h), Gravity.CENTER))
    }

    private fun drawSwatches() {
        swatches.removeAllViews()
        for (t in WidgetTheme.entries) {
            // Compares ids, so a stored theme id that matches no entry leaves every swatch
            // unhighlighted.
            val selected = t.id == cfg.theme
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, 0, dp(14), 0)
            }
            box.addView(View(box.context).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, t.bg).apply {
                    cornerRadius = dp(18).toFloat()
                    // The selected swatch gets a 3 dp accent border and the others a 1 dp
                    // translucent outline.
                    setStroke(dp(if (selected) 3 else 1),
                        if (selected) 0xFF6366F1.toInt() else 0x3394A3B8)
                }
                layoutParams = LinearLayout.LayoutParams(dp(58), dp(58))
            })
            box.addView(text(themeName(t), 12f, if (selected) getInk() else getMuted(),
                bold = selected).apply {
                setPadding(0, dp(6), 0, 0); gravity = Gravity.CENTER
            })
            // Replaces cfg and redraws all three sections, which also rebuilds this row and its
            // listeners.
            box.setOnClickListener { cfg = cfg.copy(theme = t.id); drawAll() }
            swatches.addView(box)
        }
    }

    private fun drawScopes() {
        scopes.removeAllViews()
        // Cached snapshot from EarningsStore; when it is null, only the account-wide option is
        // listed.
        val me = EarningsStore.adMob(this)
        // The account-wide option comes first, then one per app from the
        // cached snapshot.
        val options = buildList<Pair<String?, String>> {
            // A null appId stands for the account-wide option and is listed before any app.
            add(null to getString(R.string.earn_widget_scope_all))
            (me?.apps ?: emptyList()).forEach { add(it.appId to it.name) }
        }
        for ((appId, label) in options) {
            // Plain equality, so null selects only the account-wide row, and a saved appId missing
            // from the snapshot leaves no row selected.
            val selected = (appId == cfg.appId)
            val row = TextView(this).apply {
                text = label; textSize = 14f
                setTextColor(if (selected) 0xFFFFFFFF.toInt() else getInk())
                setTypeface(typeface, if (selected) android.graphics.Typeface.BOLD
                                      else android.graphics.Typeface.NORMAL)
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    if (selected) setColor(0xFF6366F1.toInt())
                    else {
                        setColor(if (getDark()) 0xFF111827.toInt() else 0xFFFFFFFF.toInt())
                        setStroke(dp(1), 0x3394A3B8)
                    }
                }
                setPadding(dp(16), dp(13), dp(16), dp(13))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
                // Each listener captures its own row's appId; the null row resets the scope to
                // account-wide.
                setOnClickListener { cfg = cfg.copy(appId = appId); drawAll() }
            }
            scopes.addView(row)
        }
        // With no snapshot, a muted note follows the single account-wide row.
        if (me == null) {
            scopes.addView(text(getString(R.string.earn_widget_app_unavailable), 12f, getMuted()))
        }
    }

    // ── Persist + render ────────────────────────────────────────────────
    private fun save() {
        // Config is persisted first, then the widget for this id and size is rendered.
        EarningsStore.saveWidgetConfig(this, widgetId, cfg)
        // Render this widget right away.
        val mgr = AppWidgetManager.getInstance(this)
        EarningsWidgets.update(this, mgr, widgetId, size)
        // Background refresh is scheduled only when an account is connected.
        if (EarningsStore.adMobConnected(this)) EarningsRefreshWorker.schedule(this)
        // The host expects the widget id back in the result before it keeps a widget that needs
        // setup.
        setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    // ── Tiny view helpers ───────────────────────────────────────────────
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()
    /**
     * True when the night-mode bits of uiMode say yes; the value is not cached, so every colour
     * helper reads it again.
     */
    private fun getDark() = (resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    /**
     * Text colours for primary and secondary labels, swapped by dark mode.
     */
    private fun getInk() = if (getDark()) 0xFFFFFFFF.toInt() else 0xFF0F172A.toInt()
    private fun getMuted() = if (getDark()) 0xFF94A3B8.toInt() else 0xFF64748B.toInt()
    /**
     * The when is exhaustive over WidgetTheme, so a new theme will not compile until it gets a
     * name here.
     */
    private fun themeName(t: WidgetTheme) = getString(when (t) {
        WidgetTheme.AURORA -> R.string.earn_widget_theme_aurora
        WidgetTheme.MIDNIGHT -> R.string.earn_widget_theme_midnight
        WidgetTheme.SUNSET -> R.string.earn_widget_theme_sunset
        WidgetTheme.OCEAN -> R.string.earn_widget_theme_ocean
        WidgetTheme.MINT -> R.string.earn_widget_theme_mint
        WidgetTheme.PAPER -> R.string.earn_widget_theme_paper
    })
    /**
     * Section headers are upper-cased and letter-spaced, with extra space above to separate the
     * groups.
     */
    private fun section(label: String) = text(label.uppercase(), 11f, getMuted(), bold = true).apply {
        letterSpacing = 0.1f; setPadding(0, dp(22), 0, dp(10))
    }
    /**
     * textSize is set in sp, and bold only switches the style of the view's current typeface.
     */
    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = s; textSize = sp; setTextColor(color)
        setTypeface(typeface, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    companion object {
        const val EXTRA_FROM_PIN = "earnings_from_pin"
    }
}
