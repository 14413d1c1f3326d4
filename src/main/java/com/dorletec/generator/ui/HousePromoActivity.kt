/*
 * Shows a full-screen promo built entirely in code from a serialized HouseCreative and a token,
 * both read from the launch intent; the token is turned into a PromoSession through PromoTokens.
 * onCreate parses both inputs, paints a gradient window background, then builds a stage of three
 * animated mock cards beside or above a text column with two buttons. A tick loop every quarter
 * second asks the session whether the claim button may be enabled. Every way out (back, either
 * button, or the system finishing the activity) goes through leave, which asks the session first,
 * releases the token once and finishes. Viewing time carries over across recreation through the
 * saved state.
 */
package com.dorletec.generator.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import app.core.HouseCreative
import app.core.HousePromo
import app.core.PromoSession
import app.core.PromoTokens
import app.core.ResourceIds
import java.util.Locale

/**
 * Full-screen house promo. The claim button stays disabled until the
 * [PromoSession] reports it ready; every exit is reported to the session.
 */
class HousePromoActivity : AppCompatActivity() {

    /**
     * Set only after parsing succeeds; on the early-exit path in onCreate it stays uninitialized,
     * which is safe only because nothing reads it there.
     */
    private lateinit var creative: HouseCreative
    private var token: String? = null
    private var session: PromoSession? = null
    /**
     * startedAt is this instance's start on the elapsedRealtime clock, and elapsedBefore is time
     * carried over from an earlier instance; elapsed() adds the two. startedAt stays 0 when
     * onCreate bails out.
     */
    private var startedAt = 0L
    private var elapsedBefore = 0L
    /**
     * Makes leave act at most once, and keeps onDestroy from reporting an exit after one was
     * already made.
     */
    private var left = false
    /**
     * Runs the tick loop on the main thread; onDestroy removes all of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var claimButton: TextView

    // Kept so onDestroy can cancel them.
    private val animators = mutableListOf<ValueAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If either the session or the creative can't be obtained, the activity marks itself left
        // and finishes at once, so no exit is ever reported to a session.
        token = intent.getStringExtra(EXTRA_TOKEN)
        session = PromoTokens.open(token)
        val c = HouseCreative.parse(intent.getStringExtra(EXTRA_CREATIVE))
        if (session == null || c == null) { left = true; finish(); return }
        creative = c
        // For example, if 3000 ms were saved before a rotation, elapsed() resumes from 3000 rather
        // than 0.
        elapsedBefore = savedInstanceState?.getLong(STATE_ELAPSED, 0L) ?: 0L
        startedAt = SystemClock.elapsedRealtime()

        val stops = gradientColors()

        window.setBackgroundDrawable(GradientDrawable(
            GradientDrawable.Orientation.TL_BR, stops))
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // False asks for light system-bar icons, which read against the saturated or darkened
            // gradient.
            isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = false
        }
        // From API 35 edge-to-edge is enforced and these setters no longer tint the bars, so only
        // older versions color them with the first and last stops.
        if (Build.VERSION.SDK_INT < 35) {
            window.statusBarColor = stops.first()
            window.navigationBarColor = stops.last()
        }

        setContentView(buildContent())
        // Back is always intercepted; because leave can refuse, a back press may leave the screen
        // open.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave(PromoSession.ExitReason.BACK)
        })
        // Must run after setContentView, since tick reads claimButton, which buildContent assigns.
        tick()
    }

    /** The creative's gradient stops. In night mode each stop is blended toward
     *  a dark tone at a fixed strength (0.45); by day the stops are used as-is. */
    private fun gradientColors(): IntArray {
        // Color.parseColor throws IllegalArgumentException for a stop it can't parse.
        val raw = creative.gradientStops.map { Color.parseColor(it) }
        return raw.map { stop ->
            if (isNight) blend(stop, Color.parseColor("#0B0820"), 0.45f) else stop
        }.toIntArray()
    }

    /**
     * Linear mix per RGB channel; alpha is dropped and the result is opaque. For example, a red
     * channel of 255 mixed with 11 at t = 0.45 gives 255·0.55 + 11·0.45 = 145.2, truncated to 145.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).toInt()
        return Color.rgb(ch(16), ch(8), ch(0))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The startedAt check skips saving when onCreate exited early.
        if (startedAt > 0L) outState.putLong(STATE_ELAPSED, elapsed())
    }

    /**
     * elapsedRealtime keeps counting during deep sleep and while the activity is in the
     * background, so that time counts as viewing time too.
     */
    private fun elapsed(): Long = elapsedBefore + (SystemClock.elapsedRealtime() - startedAt)

    // ---- UI ----

    private fun buildContent(): View {
        val root = FrameLayout(this)
        val stage = buildStage()
        val textColumn = buildTextColumn()

        val content = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            // The larger top padding keeps the stack clear of the corner label, which is laid over
            // it at the end.
            setPadding(dp(24), dp(56), dp(24), dp(24))
        }

        if (isLandscape) {
            // Side-by-side: cards and text share the width by weight.
            content.orientation = LinearLayout.HORIZONTAL
            // With weights 1 and 1.2, the stage gets about 45% of the free width and the text
            // column about 55%.
            content.addView(stage, LinearLayout.LayoutParams(0, dp(200), 1f))
            content.addView(textColumn, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f)
                .apply { leftMargin = dp(16) })
        } else {
            // Portrait: the text column is capped in width, and the whole stack
            // scrolls (in a ScrollView below) when it doesn't fit.
            content.orientation = LinearLayout.VERTICAL
            content.addView(stage, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(210)))
            anchorTextColumn(content, textColumn)
        }

        // Fill-viewport stretches short content to the screen height, so the CENTER gravity of
        // content centers it vertically.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(content, lp(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        root.addView(scroll, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Small label in the top corner.
        val tag = TextView(this).apply {
            text = getString(if (creative.isExternal) ResourceIds.resIdVisitLabel else ResourceIds.resIdClaimLabel)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10), dp(4), dp(10), dp(4))
            background = GradientDrawable().apply {
                cornerRadius = dpf(20f); setColor(0x33FFFFFF)
            }
        }
        // Added after the scroll view, so it draws on top and stays fixed while the content
        // scrolls.
        root.addView(tag, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply { setMargins(dp(16), dp(16), dp(16), 0) })
        return root
    }

    private fun buildStage(): FrameLayout = FrameLayout(this).apply {
        // Turned off so the tilted, offset cards and the overshoot of their arrival aren't cut at
        // the stage edges.
        clipChildren = false
        clipToPadding = false
        val accent = Color.parseColor(creative.accentColor)
        val stops = gradientColors()
        val rotations = floatArrayOf(-9f, 0f, 9f)
        // Cards are 112dp wide and offset by 84dp, so each side card overlaps the center one by
        // 28dp.
        val gaps = floatArrayOf(-dpf(84f), 0f, dpf(84f))
        for (i in 0..2) {
            val card = miniCard(i, accent, stops)
            val lp = FrameLayout.LayoutParams(dp(112), dp(150), Gravity.CENTER)
            card.translationX = gaps[i]
            card.rotation = rotations[i]
            // The center card sits higher on the Z axis and so casts the larger shadow.
            card.elevation = dpf(if (i == 1) 10f else 6f)
            // This gives arrival delays of 80, 200 and 320 ms for the left, center and right card.
            val arriveDelay = 80L + i * 120L
            // Stagger the cards into place, then start each one's float loop.
            card.alpha = 0f
            card.translationY = dpf(60f)
            val cardIndex = i
            // Side cards are inserted at index 0 and the center one appended, so the child order
            // ends as right, left, center and the center card is drawn last.
            if (i == 1) addView(card, lp) else addView(card, 0, lp)
            // The float loop starts only when arrival ends, so both animations never drive
            // translationY at once.
            card.animate().alpha(1f).translationY(0f)
                .setStartDelay(arriveDelay).setDuration(520)
                .setInterpolator(OvershootInterpolator(1.1f))
                .withEndAction { floatLoop(card, cardIndex) }
                .start()
        }
    }

    /** Makes a card bob up and down forever, with duration and start delay
     *  staggered by index. Skipped once the activity is finishing or destroyed;
     *  the animator is kept so [onDestroy] can cancel it. */
    private fun floatLoop(card: View, index: Int) {
        if (isFinishing || isDestroyed) return
        // The loop starts from 0, where the arrival animation leaves the card, so it begins
        // without a jump.
        val anim = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0f, -dpf(6f)).apply {
            // Durations come out as 1600, 1820 and 2040 ms and start delays as 0, 140 and 280 ms,
            // so the cards drift out of phase.
            duration = 1600L + index * 220L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = DecelerateInterpolator()
            startDelay = index * 140L
        }
        animators += anim
        anim.start()
    }

    private fun miniCard(index: Int, accent: Int, stops: IntArray): View {
        // Night and day variants of the card surface and placeholder bars.
        val cardBg = if (isNight) 0xFF241D4A.toInt() else Color.WHITE
        val barColor = if (isNight) 0x33FFFFFF else 0x1F1C1640
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dpf(16f); setColor(cardBg)
            }
            addView(FrameLayout(context).apply {
                // The center card shows all stops in order. The side cards show only the last and
                // first stop, reversed, so with three stops the middle one is left out.
                val gradient = if (index == 1) stops else intArrayOf(stops.last(), stops.first())
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, gradient).apply {
                    cornerRadius = dpf(10f)
                }
                addView(View(context).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dpf(7f)
                        setColor(accent)
                    }
                }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.BOTTOM or Gravity.START)
                    .apply { setMargins(dp(8), 0, 0, dp(8)) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(70)))
            // Two placeholder text lines (full width, then 60dp) and an accent pill below make the
            // card read as a tiny content tile.
            addView(bar(barColor), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8))
                .apply { topMargin = dp(10) })
            addView(bar(barColor), LinearLayout.LayoutParams(dp(60), dp(8))
                .apply { topMargin = dp(6) })
            addView(View(context).apply {
                background = GradientDrawable().apply { cornerRadius = dpf(8f); setColor(accent) }
            }, LinearLayout.LayoutParams(dp(40), dp(16)).apply { topMargin = dp(10) })
        }
    }

    private fun bar(color: Int) = View(this).apply {
        background = GradientDrawable().apply { cornerRadius = dpf(4f); setColor(color) }
    }

    private fun buildTextColumn(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(TextView(context).apply {
            text = creative.title; setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(TextView(context).apply {
            text = creative.body
            setTextColor(0xE6FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
        addView(TextView(context).apply {
            text = getString(ResourceIds.resIdSubtitle)
            setTextColor(0xB3FFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(14) })

        // By day the visit label uses the first gradient stop as its text color, tying the white
        // button to the background.
        val first = gradientColors().first()
        // The creative's own text is used only when it is not blank and the
        // creative is external or the device language is English; otherwise
        // the app's own string is shown.
        val label = creative.sourceNote
            .takeIf { it.isNotBlank() && (creative.isExternal || Locale.getDefault().language == "en") }
            ?: getString(ResourceIds.resIdFallbackBody)
        addView(TextView(context).apply {
            text = label
            // At night the stops are darkened, so a fixed dark tone is used to keep the label
            // readable on the white fill.
            setTextColor(if (isNight) Color.parseColor("#1C1640") else first)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            isAllCaps = false
            minHeight = dp(52)
            setPadding(dp(20), dp(12), dp(20), dp(12))
            background = GradientDrawable().apply { cornerRadius = dpf(28f); setColor(Color.WHITE) }
            isClickable = true; isFocusable = true; setOnClickListener { leave(PromoSession.ExitReason.VISIT) }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(22) })

        // Only a stroke with no fill, so it reads as the secondary action; its text and enabled
        // state are set by tick, not here.
        claimButton = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            minHeight = dp(48)
            setPadding(dp(20), dp(10), dp(20), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dpf(26f)
                setStroke(dp(2), 0xCCFFFFFF.toInt())
            }
            isClickable = true; isFocusable = true
            setOnClickListener { leave(PromoSession.ExitReason.CLAIM) }
        }
        addView(claimButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })
    }

    // ---- Behavior ----

    private fun tick() {
        // A missing session ends the loop without rescheduling.
        val current = session ?: return
        val ms = elapsed(); val ready = current.isReady(ms)
        // Once ready, it returns without posting again, so the button never goes back to the
        // waiting state.
        if (ready) {
            claimButton.text = getString(ResourceIds.resIdClaimReady)
            claimButton.isEnabled = true; claimButton.alpha = 1f
            return
        }
        claimButton.text = getString(ResourceIds.resIdClaimWait, current.remainingSeconds(ms))
        // A disabled view doesn't deliver clicks, so CLAIM can't be requested before ready; back
        // and the visit button aren't gated this way.
        claimButton.isEnabled = false; claimButton.alpha = .75f
        handler.postDelayed({ tick() }, 250)
    }

    private fun leave(how: PromoSession.ExitReason) {
        if (left) return
        // Without a session there is nothing to report to, so it simply finishes.
        val current = session ?: run { left = true; finish(); return }
        val decision = current.exit(how, elapsed())
        // On refusal nothing changes: left stays false and the activity stays open, so a later
        // attempt can ask again.
        if (!decision.allowed) return
        left = true
        // The token is released only on an allowed exit, before any navigation.
        PromoTokens.release(token)
        if (how == PromoSession.ExitReason.VISIT) {
            if (creative.isExternal) {
                try {
                    // Uri.parse does no validation; a link that no installed app handles raises
                    // ActivityNotFoundException.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(creative.url)))
                } catch (e: ActivityNotFoundException) {
                    // No app can open the link: show it instead.
                    Toast.makeText(this, creative.url, Toast.LENGTH_LONG).show()
                }
            } else {
                // Non-external creatives open in-app, with the creative's url passed as a
                // marketplace path. The debug-origin extra is added only when HousePromo returns
                // one.
                startActivity(Intent(this, MarketplaceActivity::class.java)
                    .putExtra("market_path", creative.url)
                    .also { intent ->
                        HousePromo.getDebugOrigin(this)?.let { intent.putExtra("market_debug_origin", it) }
                    })
            }
        }
        // Reached for every allowed exit reason, including CLAIM and BACK.
        finish()
    }

    override fun onDestroy() {
        // Drops any pending tick, so none runs against views of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // Stop the float animations.
        animators.forEach { it.cancel() }
        // Finishing without an explicit exit: report it as finished by the system.
        if (!left && isFinishing && !isChangingConfigurations) {
            leave(PromoSession.ExitReason.FINISHED_BY_SYSTEM)
        }
        super.onDestroy()
    }

    private val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private val isNight: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun anchorTextColumn(column: LinearLayout, textColumn: LinearLayout) {
        // The screen width minus the 24dp side padding on each side, capped at 440dp; for example,
        // 312dp on a 360dp-wide phone and 440dp on a wide tablet.
        val maxWidth = (column.resources.displayMetrics.widthPixels - dp(48)).coerceAtMost(dp(440))
        column.addView(textColumn, LinearLayout.LayoutParams(
            maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
    }

    private fun lp(width: Int, height: Int) = FrameLayout.LayoutParams(width, height)

    /**
     * Truncates toward zero; for example, 24 at density 2.625 gives 63 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun dpf(value: Float) = value * resources.displayMetrics.density

    companion object {
        private const val EXTRA_TOKEN = "house_promo_token"
        private const val EXTRA_CREATIVE = "house_promo_creative"
        private const val STATE_ELAPSED = "elapsed_ms"

        /**
         * The creative travels as its serialized form, which onCreate turns back into an object
         * with HouseCreative.parse.
         */
        fun intent(ctx: Context, token: String, creative: HouseCreative): Intent =
            Intent(ctx, HousePromoActivity::class.java)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_CREATIVE, creative.serialized())
    }
}
