/*
 * Builds an in-app message card from a PushSpec and its images, puts it in an overlay above the
 * activity's content frame, animates it in, and removes it at most once. show measures system-bar
 * and cutout insets and calls createView, which picks a style builder. Each builder puts the card
 * together from fillContent, createButtonColumn and the rating, countdown and drawable helpers.
 * show then adds the scrim, the back callback, the banner timer and the swipe handling. The state
 * of one overlay lives in one-element arrays: the dismissed flag, back callback, pending timer,
 * backdrop and card. The lambdas and OverlayHandle share these arrays, so every exit goes through
 * dismissOverlay and its guard. Everything here creates or changes views, so calls belong on the
 * UI thread.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.core.PushNotificationRenderer.Images
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Builds an in-app message natively and shows it over an activity's content view,
 * in one of four styles: a centred "modal", a bottom "sheet", a top "banner" or a
 * "fullscreen" takeover. Any other style falls back to the modal layout.
 */
internal object InAppBuilder {

    private val defaultColors = ColorMath.Scheme.DEFAULT

    /** Handle to a shown in-app overlay. */
    internal interface Overlay

    /** The live state of a shown overlay. */
    internal class OverlayHandle(
        private val spec: PushSpec,
        private val dismissed: BooleanArray,
        private val backCallback: Array<OnBackPressedCallback?>,
        private val defaultDismiss: Array<Runnable?>,
        private val backdrop: Array<View?>,
        private val card: Array<View?>,
        private val style: String,
        private val ctx: Context,
        private val overlay: FrameLayout,
        private val onDismiss: () -> Unit
    ) : Overlay {

        /** Removes the overlay without running a button action. */
        fun dismiss() {
            // Takes the same guarded path as the close button, so a call after the overlay has
            // already gone does nothing and onDismiss still fires at most once.
            dismissQuietly(
                dismissed,
                backCallback,
                defaultDismiss,
                backdrop,
                card,
                style,
                ctx,
                overlay,
                onDismiss
            )
        }
    }

    /**
     * Dismisses the overlay, then runs the tapped button's action, so it runs
     * with the card already gone.
     */
    private fun dismissWithAnswer(
        onAction: (Int, String) -> Unit,
        dismissed: BooleanArray,
        backCallback: Array<OnBackPressedCallback?>,
        defaultDismiss: Array<Runnable?>,
        backdrop: Array<View?>,
        card: Array<View?>,
        style: String,
        ctx: Context,
        overlay: FrameLayout,
        onDismiss: () -> Unit,
        action: Int,
        target: String
    ) {
        // The action is passed in as onAnswered, which dismissOverlay runs after detaching the
        // overlay and before onDismiss. The caller therefore sees the action with the card already
        // gone and before its own cleanup.
        dismissOverlay(
            dismissed,
            backCallback,
            defaultDismiss,
            backdrop,
            card,
            style,
            ctx,
            overlay,
            onDismiss,
            onAnswered = { onAction(action, target) }
        )
    }

    /** Removes the overlay without firing [onAnswered]. */
    private fun dismissWithoutAnswer(
        dismissed: BooleanArray,
        backCallback: Array<OnBackPressedCallback?>,
        defaultDismiss: Array<Runnable?>,
        backdrop: Array<View?>,
        card: Array<View?>,
        style: String,
        ctx: Context,
        overlay: FrameLayout,
        onDismiss: () -> Unit
    ) {
        // Used when a swipe removes the banner; no button action is reported.
        dismissOverlay(
            dismissed,
            backCallback,
            defaultDismiss,
            backdrop,
            card,
            style,
            ctx,
            overlay,
            onDismiss
        )
    }

    /** Removes the overlay without firing [onAnswered]. */
    private fun dismissQuietly(
        dismissed: BooleanArray,
        backCallback: Array<OnBackPressedCallback?>,
        defaultDismiss: Array<Runnable?>,
        backdrop: Array<View?>,
        card: Array<View?>,
        style: String,
        ctx: Context,
        overlay: FrameLayout,
        onDismiss: () -> Unit
    ) {
        // Shared by the close control, a scrim tap, system back and OverlayHandle.dismiss. None of
        // them reports a button action.
        dismissOverlay(
            dismissed,
            backCallback,
            defaultDismiss,
            backdrop,
            card,
            style,
            ctx,
            overlay,
            onDismiss
        )
    }

    /**
     * Runs once: drops the back callback and the pending auto-dismiss, fades the
     * backdrop, animates the card out along its style's edge, then removes the
     * overlay, runs [onAnswered] if given and finally [onDismiss].
     */
    private fun dismissOverlay(
        dismissed: BooleanArray,
        backCallback: Array<OnBackPressedCallback?>,
        defaultDismiss: Array<Runnable?>,
        backdrop: Array<View?>,
        card: Array<View?>,
        style: String,
        ctx: Context,
        overlay: FrameLayout,
        onDismiss: () -> Unit,
        onAnswered: (() -> Unit)? = null
    ) {
        // Setting the flag first makes every later call a no-op. If a scrim tap, back press and
        // timer race, the overlay is removed and onDismiss runs only once.
        if (dismissed[0]) return
        dismissed[0] = true
        // Unregistering now means a second back press during the 160ms exit goes to the activity
        // rather than back to this overlay.
        backCallback[0]?.remove()
        // Cancels the banner's pending timer so it cannot fire against an overlay that is already
        // leaving.
        defaultDismiss[0]?.let { overlay.removeCallbacks(it) }
        // Detaches the overlay from whatever parent holds it at that moment. onAnswered runs
        // before onDismiss, so a button's action comes ahead of the caller's cleanup.
        val finish = {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            onAnswered?.invoke()
            onDismiss()
        }
        // Cancelling first stops an entry fade that is still running from overriding the exit
        // fade.
        backdrop[0]?.animate()?.cancel()
        backdrop[0]?.animate()?.alpha(0f)?.setDuration(160L)?.setInterpolator(exitInterpolator())?.start()
        // card[0] is filled in show before any listener or the handle can trigger a dismiss, which
        // the non-null assertions rely on.
        card[0]!!.animate().cancel()
        val anim = card[0]!!.animate().setDuration(160L).setInterpolator(exitInterpolator())
        // Each style leaves along its own edge. A sheet drops by its own height, and a modal
        // shrinks to 96% while fading. A banner rises by its bottom coordinate, so it clears the
        // top even with its margin; for example, a bottom at 180px moves to -180. Fullscreen and
        // unknown styles sink 16dp while fading.
        when (style) {
            "sheet" -> anim.translationY(card[0]!!.height.toFloat())
            "modal" -> anim.scaleX(0.96f).scaleY(0.96f).alpha(0f)
            "banner" -> anim.translationY(-card[0]!!.bottom.toFloat()).alpha(0f)
            else -> anim.translationY(toPx(ctx, 16f).toFloat()).alpha(0f)
        }
        // Removal and both callbacks wait for the end action of the 160ms exit animation.
        anim.withEndAction { finish() }.start()
    }

    /** A tap on the banner card: reports the first button, or -1 with the spec's link. */
    private fun runOnButtonClick(
        onAction: (Int, String) -> Unit,
        spec: PushSpec,
        primary: InAppButton?,
        target: String,
        @Suppress("UNUSED_PARAMETER") v: View
    ) {
        // With real buttons a tap on the card counts as button 0, otherwise as -1. The link is the
        // primary's, which buttonsFor may have built from the spec link. For example, no buttons
        // and link "x" gives onAction(-1, "x"). Without any primary, target is used.
        onAction(if (spec.buttons.isNotEmpty()) 0 else -1, primary?.link?.ifEmpty { target } ?: target)
    }

    /** A swipe past this fraction of the banner's height dismisses it. */
    private const val REMOVE_FRACTION = 0.25f

    /**
     * Entry easing, a quick start that settles gently. Every enter and spring-back animation uses
     * it.
     */
    private fun enterInterpolator(): PathInterpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)

    /**
     * Exit easing, which starts slowly and speeds up. Every dismissal uses it.
     */
    private fun exitInterpolator(): PathInterpolator = PathInterpolator(0.3f, 0f, 0.8f, 0.15f)

    /**
     * Tags mark parts of a built card so they can be found with findViewWithTag, as show does with
     * PROGRESS_TAG.
     */
    private const val STARS_TAG = "amp_inapp_stars"
    private const val NPS_TAG = "amp_inapp_nps"
    private const val COUNTDOWN_TAG = "amp_inapp_countdown"
    private const val LINES_TAG = "amp_inapp_lines"
    private const val EMOJI_TAG = "amp_inapp_emoji"
    private const val PRIMARY_TAG = "amp_inapp_primary"
    private const val PROGRESS_TAG = "amp_inapp_progress"
    private const val CLOSE_TAG = "amp_inapp_close"

    /**
     * Shows the in-app message over the activity's content view, or returns `null`
     * when the spec declares no style or the content view is missing. System bar
     * and cutout insets keep the card clear of them.
     */
    internal fun show(
        activity: Activity,
        spec: PushSpec,
        images: Images,
        onAction: (Int, String) -> Unit,
        onDismiss: () -> Unit,
        onAnswer: (Int) -> Unit = {}
    ): Overlay? {
        // inappType chooses the style; an empty value means no in-app presentation, so nothing is
        // attached.
        val style = spec.inappType
        if (style.isEmpty()) return null
        // The overlay becomes the last child of the activity's content frame, so it draws above
        // the app's own views there.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null

        // The 24dp elevation keeps the overlay above siblings with lower elevation. Turning off
        // child clipping lets shadows and the banner's slide from above extend past the overlay's
        // bounds.
        val overlay = FrameLayout(activity).apply {
            elevation = toPx(activity, 24f).toFloat()
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            clipChildren = false
        }

        // These one-element arrays are shared mutable cells. The lambdas below and OverlayHandle
        // all read and write the same slots, including card and the back callback, which are
        // filled in later.
        val dismissed = booleanArrayOf(false)
        val backPressedCallback = arrayOfNulls<OnBackPressedCallback>(1)
        val defaultDismiss = arrayOfNulls<Runnable>(1)
        val backdrop = arrayOfNulls<View>(1)
        val card = arrayOfNulls<View>(1)
        // The handle is created before the card exists; it reads the arrays only when dismiss is
        // called.
        val handle = OverlayHandle(
            spec,
            dismissed,
            backPressedCallback,
            defaultDismiss,
            backdrop,
            card,
            style,
            activity,
            overlay,
            onDismiss
        )

        // The insets are in screen coordinates: move them into the content root's
        // frame and clamp every edge at zero.
        val insets = ViewCompat.getRootWindowInsets(rootView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        // The content frame's position on screen, used to convert screen-based insets into the
        // frame's own coordinates.
        val rootLoc = IntArray(2)
        rootView.getLocationOnScreen(rootLoc)
        // The top inset minus the frame's own top offset. For example, a 72px status bar over a
        // frame starting at y=0 gives 72; a frame that already starts at y=72 gives 0.
        val insetTop = ((insets?.top ?: 0) - rootLoc[1]).coerceAtLeast(0)
        val windowBottom = rootLoc[1] + rootView.height
        // The lowest y not covered by the bottom bar, measured on the window's root view.
        val contentBottom = rootView.rootView.height - (insets?.bottom ?: 0)
        // How far the frame reaches under the bottom bar. For example, a root 2400px tall with a
        // 48px bar gives 2352; a frame spanning 0..2400 then gets insetBottom 48.
        val insetBottom = (windowBottom - contentBottom).coerceAtLeast(0)
        // Left overlap, computed like the top.
        val insetSide = ((insets?.left ?: 0) - rootLoc[0]).coerceAtLeast(0)
        val rightEdge = rootLoc[0] + rootView.width
        val contentRight = rootView.rootView.width - (insets?.right ?: 0)
        // Right overlap, computed like the bottom. The banner and the modal subtract both side
        // values from the usable width.
        val sideInset = (rightEdge - contentRight).coerceAtLeast(0)

        // Every card callback goes through the shared dismiss path, so the guard, the timer
        // cleanup and the exit animation always apply.
        val view = createView(
            activity,
            spec,
            images,
            style,
            onAction = { action, target ->
                dismissWithAnswer(
                    onAction,
                    dismissed,
                    backPressedCallback,
                    defaultDismiss,
                    backdrop,
                    card,
                    style,
                    activity,
                    overlay,
                    onDismiss,
                    action,
                    target
                )
            },
            onClose = {
                dismissQuietly(
                    dismissed,
                    backPressedCallback,
                    defaultDismiss,
                    backdrop,
                    card,
                    style,
                    activity,
                    overlay,
                    onDismiss
                )
            },
            screenHeightPx = rootView.height,
            safeTop = insetTop,
            safeBottom = insetBottom,
            onAnswer = onAnswer
        )
        // Must be set before any callback can run, because dismissOverlay and animateCardIn
        // dereference it.
        card[0] = view

        if (style == "banner") {
            // The width is the frame minus side insets and two 16dp margins, capped at 560dp. For
            // example, at density 2 a 1080px frame gives 1080-64=1016, under the 1120 cap. A
            // result of zero or less switches to full width with side margins.
            val margin = toPx(activity, 16f)
            val maxWidth = rootView.width - insetSide - sideInset - margin * 2
            val width =
                if (maxWidth <= 0) -1 else min(
                    maxWidth,
                    toPx(activity, 560f)
                )
            // Height wraps the card, which hangs from the top centre.
            val lp = FrameLayout.LayoutParams(width, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            val side = if (maxWidth <= 0) margin else 0
            // The top margin clears the top inset plus 8dp. The 16dp bottom margin leaves room
            // below the card inside the overlay, whose height wraps.
            lp.setMargins(side, insetTop + toPx(activity, 8f), side, margin)
            overlay.addView(card[0], lp)
            // The overlay only wraps the banner's height, so the rest of the screen stays usable.
            // Banners get no scrim and no back callback.
            rootView.addView(overlay, ViewGroup.LayoutParams(-1, -2))
        } else {
            // Fullscreen skips the scrim because its card fills the whole overlay.
            if (style != "fullscreen") {
                // The scrim is clickable, so taps behind the card never reach the app. A required
                // message leaves it without a listener, so tapping outside does not close it.
                backdrop[0] = View(activity).apply {
                    setBackgroundColor(themeFor(activity, spec).scrim)
                    isClickable = true
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    if (!spec.isRequired) {
                        setOnClickListener {
                            dismissQuietly(
                                dismissed,
                                backPressedCallback,
                                defaultDismiss,
                                backdrop,
                                card,
                                style,
                                activity,
                                overlay,
                                onDismiss
                            )
                        }
                    }
                }
                overlay.addView(backdrop[0], FrameLayout.LayoutParams(-1, -1))
            }
            // The overlay swallows taps too, so touches do not fall through to the activity even
            // for fullscreen or a required spec.
            overlay.isClickable = true

            val lp =
                if (style == "sheet") {
                    // At most 640dp wide and centred at the bottom. The top inset plus a 48dp
                    // margin keeps a tall sheet below the status bar with a strip of scrim still
                    // showing.
                    FrameLayout.LayoutParams(
                        min(rootView.width, toPx(activity, 640f)),
                        -2,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    ).apply {
                        // Only the top is inset; the sheet stays anchored to the bottom.
                        topMargin = insetTop + toPx(activity, 48f)
                    }
                } else if (style == "fullscreen") {
                    FrameLayout.LayoutParams(-1, -1)
                } else {
                    // The usable width minus 24dp on each side, capped at 400dp and floored at
                    // 200dp. For example, at density 3 a 1080px frame gives 1080-144=936, under
                    // the 1200 cap. On a very narrow frame the 200dp floor wins over the available
                    // width.
                    val maxWidth = rootView.width - insetSide - sideInset -
                        toPx(activity, 24f) * 2
                    FrameLayout.LayoutParams(
                        min(toPx(activity, 400f), maxWidth).coerceAtLeast(toPx(activity, 200f)),
                        -2,
                        Gravity.CENTER
                    ).apply {
                        // Vertical margins add 24dp to each system inset, so a tall modal stays
                        // between the bars.
                        topMargin = insetTop + toPx(activity, 24f)
                        bottomMargin = insetBottom + toPx(activity, 24f)
                    }
                }
            overlay.addView(card[0], lp)
            // A full-size overlay lets the scrim cover the whole content frame.
            rootView.addView(overlay, ViewGroup.LayoutParams(-1, -1))

            // System back dismisses the overlay like tapping the scrim does.
            val comp = activity as? ComponentActivity
            // Only a ComponentActivity has an OnBackPressedDispatcher, so a plain Activity gets no
            // back handling. Registering with the activity as lifecycle owner ties the callback to
            // its lifecycle.
            backPressedCallback[0] = comp?.let {
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        dismissQuietly(
                            dismissed,
                            backPressedCallback,
                            defaultDismiss,
                            backdrop,
                            card,
                            style,
                            activity,
                            overlay,
                            onDismiss
                        )
                    }
                }.also { callback -> comp.onBackPressedDispatcher.addCallback(comp, callback) }
            }

            // Speaks the title once when a modal, sheet or fullscreen card appears; the banner
            // relies on its live region instead.
            card[0]!!.announceForAccessibility(spec.title)
        }

        // The backdrop fades in over the same 220ms as the card.
        backdrop[0]?.let {
            it.alpha = 0f
            it.animate().alpha(1f).setDuration(220L)
                .setInterpolator(enterInterpolator()).start()
        }
        // Every style starts transparent; each branch below fades it in.
        card[0]!!.alpha = 0f
        when (style) {
            // The modal scales up from 96% while fading in.
            "modal" -> {
                card[0]!!.scaleX = .96f
                card[0]!!.scaleY = .96f
                card[0]!!.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220L)
                    .setInterpolator(enterInterpolator()).start()
            }

            // Sheets and banners slide in from their edge once laid out, when their size is known.
            "sheet", "banner" ->
                onNextPreDraw(card[0]!!) { animateCardIn(dismissed, card, style) }
            else -> {
                // Fullscreen, and any unknown style, rises 16dp while fading in, the reverse of
                // its exit.
                card[0]!!.translationY = toPx(activity, 16f).toFloat()
                card[0]!!.animate().translationY(0f).alpha(1f).setDuration(220L)
                    .setInterpolator(enterInterpolator()).start()
            }
        }

        // A timed banner drains a bar over its lifetime and then dismisses itself.
        // Touching it pauses the timer; releasing it restarts a 6s timer, and an
        // upward swipe dismisses it.
        if (style == "banner" && !spec.isSticky) {
            // Timeouts outside 1..60 seconds fall back to 6s. For example, 10 gives 10000ms, while
            // 0 or 90 gives 6000ms.
            val ms = spec.timeoutSec
                .takeIf { it in 1..60 }
                ?.let { it * 1000L } ?: 6_000L
            // The bar exists only on banners that are not sticky; the null-safe calls below
            // tolerate its absence.
            val bar = card[0]!!.findViewWithTag<View>(PROGRESS_TAG)
            // Starts the first timer with the spec's duration.
            scheduleAutoDismiss(
                defaultDismiss,
                overlay,
                dismissed,
                backPressedCallback,
                backdrop,
                card,
                style,
                activity,
                onDismiss,
                ms
            )
            bar?.apply {
                // Puts the pivot on the start edge so the bar shrinks toward it; under RTL the
                // start is the right side. This is set just before drawing, when the width is
                // known.
                onNextPreDraw(this) {
                    pivotX = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width.toFloat() else 0f
                }
                // The bar drains over the same duration as the timer, so it empties as the banner
                // leaves.
                animate().scaleX(0f).setDuration(ms).setInterpolator(LinearInterpolator()).start()
            }
            // The check in onSettle keeps a release that follows an earlier dismissal from posting
            // a new timer.
            attachSwipeDismiss(
                view = card[0]!!,
                onEngage = { stopProgress(defaultDismiss, bar, overlay) },
                onSettle = {
                    if (!dismissed[0]) {
                        scheduleAutoDismiss(
                            defaultDismiss,
                            overlay,
                            dismissed,
                            backPressedCallback,
                            backdrop,
                            card,
                            style,
                            activity,
                            onDismiss,
                            6_000L
                        )
                    }
                },
                onDismiss = {
                    dismissWithoutAnswer(
                        dismissed,
                        backPressedCallback,
                        defaultDismiss,
                        backdrop,
                        card,
                        style,
                        activity,
                        overlay,
                        onDismiss
                    )
                }
            )
        }
        // The handle lets the caller remove the overlay later through the same guarded path.
        return handle
    }

    /** Replaces any pending auto-dismiss with one that fires after [delayMs]. */
    private fun scheduleAutoDismiss(
        defaultDismiss: Array<Runnable?>,
        overlay: FrameLayout,
        dismissed: BooleanArray,
        backCallback: Array<OnBackPressedCallback?>,
        backdrop: Array<View?>,
        card: Array<View?>,
        style: String,
        ctx: Context,
        onDismiss: () -> Unit,
        delayMs: Long
    ) {
        // Only one timer is ever pending here: the previous runnable is removed before the new one
        // is posted and recorded.
        defaultDismiss[0]?.let { overlay.removeCallbacks(it) }
        val runnable = Runnable {
            dismissOverlay(
                dismissed,
                backCallback,
                defaultDismiss,
                backdrop,
                card,
                style,
                ctx,
                overlay,
                onDismiss
            )
        }
        // Recorded after posting so that stopProgress and dismissOverlay can remove exactly this
        // runnable.
        overlay.postDelayed(runnable, delayMs)
        defaultDismiss[0] = runnable
    }

    /** Slides a sheet up from below, or a banner down from above, into place. */
    private fun animateCardIn(dismissed: BooleanArray, card: Array<View?>, style: String) {
        // A dismissal between show and the first draw must not start an entry animation on a card
        // that is leaving.
        if (dismissed[0]) return
        // The offsets come from the laid-out card. A banner starts above by its bottom coordinate,
        // which includes its top margin; a sheet starts one full height below. For example, a
        // 900px sheet starts at translationY 900.
        card[0]!!.translationY =
            if (style == "banner") -card[0]!!.bottom.toFloat() else card[0]!!.height.toFloat()
        card[0]!!.animate().translationY(0f).alpha(1f).setDuration(220L)
            .setInterpolator(enterInterpolator()).start()
    }

    /** Cancels the pending auto-dismiss and fades the progress bar out. */
    private fun stopProgress(defaultDismiss: Array<Runnable?>, bar: View?, overlay: FrameLayout) {
        // Removes the pending timer but leaves it recorded; removing the same runnable again later
        // has no effect.
        defaultDismiss[0]?.let { overlay.removeCallbacks(it) }
        bar?.animate()?.cancel()
        // The bar fades out rather than resetting; a restarted timer does not bring it back.
        bar?.animate()?.alpha(0f)?.setDuration(160L)?.start()
    }

    /** Runs [block] once, just before [v] is next drawn. */
    private fun onNextPreDraw(v: View, block: () -> Unit) {
        // The listener removes itself on the first call, so block runs once; returning true lets
        // that frame draw.
        v.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                v.viewTreeObserver.removeOnPreDrawListener(this)
                block()
                return true
            }
        })
    }

    /** A circular avatar, optionally on a ring of colour [ring]. */
    private fun createAvatar(ctx: Context, bmp: Bitmap, ring: Int?): ImageView {
        return ImageView(ctx).apply {
            // The bitmap itself is cropped to a circle, and CENTER_CROP then fills the square view
            // with it.
            setImageBitmap(PushNotificationRenderer.cropToCircle(bmp))
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            if (ring != null) {
                // The 3dp padding shows the circular background as a ring around the image.
                val pad = toPx(ctx, 3f)
                setPadding(pad, pad, pad, pad)
                background = createCircle(ring)
            }
        }
    }

    /** The eyebrow category pill, a tinted capsule of uppercase letter-spaced text. */
    private fun createChip(ctx: Context, label: String, fill: Int, ink: Int): TextView {
        // The label is uppercased, spaced, kept to one line and ellipsized. The 12dp radius makes
        // a capsule at this height.
        return createText(ctx, label.uppercase(), 11f, ink, semibold = true).apply {
            letterSpacing = .08f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            background = createRoundedRect(fill, toPx(ctx, 12f).toFloat())
            setPadding(
                toPx(ctx, 10f),
                toPx(ctx, 4f),
                toPx(ctx, 10f),
                toPx(ctx, 4f)
            )
        }
    }

    /**
     * Lets the banner be swiped up. Once the upward drag passes the touch slop it
     * cancels the press on the card and takes the touch stream from the parent.
     * Released past [REMOVE_FRACTION] of its height it dismisses; otherwise it
     * springs back.
     */
    private fun attachSwipeDismiss(
        view: View,
        onEngage: () -> Unit,
        onSettle: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // The platform's touch slop keeps small jitter during a tap from being read as a swipe.
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        // startY sits in an array and dragging in a captured var; both keep their values across
        // events for this one listener.
        val startY = floatArrayOf(0f)
        var dragging = false
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                // DOWN returns false so the card's own touch handling still sees the press and a
                // plain tap can click. Engaging here pauses the timer even for a tap.
                MotionEvent.ACTION_DOWN -> {
                    startY[0] = event.rawY
                    dragging = false
                    onEngage()
                    false
                }

                MotionEvent.ACTION_MOVE -> {
                    val dy = event.rawY - startY[0]
                    // Only an upward move past the slop starts a drag; rawY grows downward, so
                    // upward is negative.
                    if (!dragging && dy < -slop) {
                        dragging = true

                        // A synthetic CANCEL clears the card's pressed state and pending click, so
                        // the drag does not end as a tap.
                        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                        v.onTouchEvent(cancel)
                        cancel.recycle()
                        // Stops the parent from intercepting the rest of this gesture.
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        // Clamped at 0, so the card only follows upward. Alpha falls linearly to 0
                        // at one full height, and max(1, height) avoids dividing by zero. For
                        // example, height 200 and dy -50 give translationY -50 and alpha 0.75.
                        v.translationY = min(0f, dy)
                        v.alpha = (v.translationY / max(1, v.height) + 1f).coerceIn(0f, 1f)
                    }
                    // Move events are consumed only while dragging, leaving ordinary touches to
                    // the card.
                    dragging
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        dragging = false
                        // Only a real UP past a quarter of the height dismisses; a CANCEL always
                        // springs back. For example, with height 200 the threshold is -50, so a
                        // release at -60 dismisses and one at -40 returns.
                        if (event.actionMasked == MotionEvent.ACTION_UP &&
                            v.translationY < -v.height * REMOVE_FRACTION
                        ) {
                            onDismiss()
                        } else {
                            v.animate().translationY(0f).alpha(1f).setDuration(160L)
                                .setInterpolator(enterInterpolator()).start()
                            // The spring-back and the timer restart start together.
                            onSettle()
                        }
                        true
                    } else {
                        // A touch that never became a drag also restarts the timer. Any click it
                        // produces is handled by the card afterward.
                        onSettle()
                        false
                    }
                }
                else -> dragging
            }
        }
    }

    /** The colours for a spec, following the system night mode. */
    internal fun themeFor(ctx: Context, spec: PushSpec): Theme {
        // Surface, ink and secondary ink switch between two fixed sets by night mode. The accent
        // comes from the spec or a fixed default.
        val night = PushNotificationRenderer.isNightMode(ctx)
        val accent = spec.accentColor ?: 0xFF1A73E8.toInt()
        val surface = if (night) 0xFF1E2129.toInt() else Color.WHITE
        val content = if (night) 0xFFF3F4F6.toInt() else 0xFF111827.toInt()
        val secondary = if (night) 0xFFC3C8D2.toInt() else 0xFF4B5563.toInt()
        // A tonal colour from ColorMath, built from accent and surface; it fills the second
        // button, the emoji tile and image placeholders.
        val tonal = ColorMath.pickContrast(accent, surface, night)

        return Theme(
            surface = surface,
            ink = content,
            secondaryInk = secondary,
            accent = accent,
            onAccent = ColorMath.onColor(accent),
            outline = if (night) 0x29FFFFFF else 0x1F000000,
            scrim = 0x8C000000.toInt(),
            tonal = tonal,
            onTonal = ColorMath.blend(accent, tonal, content),
            night = night
        )
    }

    /** The spec's buttons, or a single "Open" button for its link, or none. */
    fun buttonsFor(spec: PushSpec): List<InAppButton> {
        // The spec's own buttons win. Otherwise a link yields one synthetic button, and with
        // neither the list is empty and no button column is built.
        if (spec.buttons.isNotEmpty()) {
            return spec.buttons
        }
        if (spec.link.isNotEmpty()) {
            return listOf(InAppButton("Open", spec.link))
        }
        return emptyList()
    }

    /**
     * Builds the card for [style]. [onAction] gets the tapped button's index (or
     * -1 for the synthetic "Open" button) and its link; [onClose] fires from the
     * close control; [onAnswer] gets each rating the user picks.
     */
    fun createView(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        style: String,
        onAction: (Int, String) -> Unit,
        onClose: () -> Unit,
        screenHeightPx: Int = ctx.resources.displayMetrics.heightPixels,
        safeTop: Int = 0,
        safeBottom: Int = 0,
        onAnswer: (Int) -> Unit = {}
    ): View {
        // The theme and buttons are computed once for the chosen builder. One Rating per card ties
        // the rating input to the primary button.
        val theme = themeFor(ctx, spec)
        val buttons = buttonsFor(spec)
        val answer = Rating(onAnswer)
        // Any style other than the four named ones gets the modal layout.
        return when (style) {
            "fullscreen" -> createFullscreen(
                ctx,
                spec,
                images,
                theme,
                buttons,
                onAction,
                onClose,
                safeTop,
                safeBottom,
                answer
            )

            "sheet" -> createSheet(
                ctx,
                spec,
                images,
                theme,
                buttons,
                onAction,
                onClose,
                screenHeightPx,
                safeBottom,
                answer
            )

            "banner" -> createBanner(ctx, spec, images, theme, onAction, onClose)
            else -> createModal(
                ctx,
                spec,
                images,
                theme,
                buttons,
                onAction,
                onClose,
                screenHeightPx,
                answer
            )
        }
    }

    /** A pill button with a ripple, styled by [look]. */
    private fun createButton(ctx: Context, label: String, look: ButtonLook, onClick: () -> Unit): TextView {
        // A 48dp minimum height gives a full touch target, and a radius of half that keeps the
        // ends round at minimum height.
        return TextView(ctx).apply {
            text = label
            gravity = Gravity.CENTER
            minHeight = toPx(ctx, 48f)
            minimumHeight = toPx(ctx, 48f)
            setPadding(toPx(ctx, 20f), toPx(ctx, 10f), toPx(ctx, 20f), toPx(ctx, 10f))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = mediumTypeface()
            letterSpacing = 0.01f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(look.ink)
            val radius = toPx(ctx, 48f / 2).toFloat()
            // The outline is drawn only when the look has a stroke colour.
            val fill = createRoundedRect(look.fill, radius, look.stroke, toPx(ctx, 1.5f))
            // The ripple is the ink at alpha 41 of 255, masked to the pill by a white rounded
            // rect.
            background = RippleDrawable(
                ColorStateList.valueOf(withAlpha(look.ink, 41)),
                fill,
                createRoundedRect(Color.WHITE, radius)
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /** One full-width button per entry in a column, primary first. */
    private fun createButtonColumn(
        ctx: Context,
        spec: PushSpec,
        buttons: List<InAppButton>,
        look: (state: Int) -> ButtonLook,
        onAction: (Int, String) -> Unit,
        answer: Rating?
    ): LinearLayout {
        // Buttons stack vertically at full width.
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // A spec without buttons of its own runs on the synthetic "Open" button,
        // which reports index -1.
        val fallback = spec.buttons.isEmpty()
        // Index i follows the list order, so entry 0 is the primary. A button with an empty link
        // uses the spec's link.
        buttons.forEachIndexed { i, button ->
            val action = { onAction(if (fallback) -1 else i, button.link.ifEmpty { spec.link }) }
            val row = createButton(ctx, button.label, look(i), action).apply {
                // Only the first button gets PRIMARY_TAG and the rating gate.
                if (i == 0) {
                    tag = PRIMARY_TAG
                    // A rating step keeps the primary disabled until a rating is picked.
                    if (answer != null && spec.ratingKind.isNotEmpty() && answer.selected < 0) {
                        // Disabled and dimmed to 38% until Rating.select turns it back on through
                        // bindView. For example, a stars spec with nothing picked shows a dim
                        // primary, and tapping the third star enables it.
                        isEnabled = false
                        alpha = 0.38f
                        answer.bindView(this)
                    }
                }
            }
            val params = LinearLayout.LayoutParams(-1, -2)
            // 8dp between buttons, none above the first.
            if (i > 0) params.topMargin = toPx(ctx, 8f)
            column.addView(row, params)
        }
        return column
    }

    /** A vertical scroll container capped at [maxPx], fading at its edges. */
    private fun createScrollContainer(ctx: Context, maxPx: Int): ScrollContainer {
        // Fading edges hint that body text is hidden, and the overscroll effect appears only when
        // the body actually scrolls.
        return ScrollContainer(ctx, maxPx).apply {
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(toPx(ctx, 20f))
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
    }

    /**
     * The close control: a [CloseDrawable] on a tinted disc, top-end anchored, with
     * a 48dp touch target around the 32dp disc.
     */
    private fun createCloseButton(ctx: Context, disc: Int, glyph: Int, onClose: () -> Unit): ImageView {
        return ImageView(ctx).apply {
            tag = CLOSE_TAG
            // The view is 48dp square, and the disc is inset by (48-32)/2 = 8dp on each side to
            // show a 32dp circle.
            val side = toPx(ctx, 48f)
            val inset = (side - toPx(ctx, 32f)) / 2
            setImageDrawable(
                CloseDrawable(glyph, toPx(ctx, 11f), toPx(ctx, 1.75f).toFloat())
            )
            // CENTER keeps the glyph at its 11dp intrinsic size instead of stretching it.
            scaleType = ImageView.ScaleType.CENTER
            // The ripple is masked to the disc, so the highlight stays circular inside the larger
            // touch area.
            background = InsetDrawable(
                RippleDrawable(
                    ColorStateList.valueOf(withAlpha(glyph, 51)),
                    createCircle(disc),
                    createCircle(Color.WHITE)
                ),
                inset
            )
            contentDescription = "Close"
            // Frame params anchored top-end by default. Callers that use another parent or anchor
            // replace or adjust them.
            layoutParams =
                FrameLayout.LayoutParams(side, side, Gravity.TOP or Gravity.END)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClose() }
        }
    }

    /**
     * Fills [col] with the optional eyebrow [chip][createChip], the title and the
     * body. When [bodyCapPx] > 0 the body scrolls in a container capped at that
     * height; otherwise it flows inline. With a [pal] the structured lines, the
     * in-app countdown and the rating input follow.
     */
    private fun fillContent(
        ctx: Context,
        spec: PushSpec,
        col: LinearLayout,
        inks: InkSet,
        titleSp: Float,
        bodySp: Float,
        bodyCapPx: Int,
        leading: Bitmap? = null,
        answer: Rating? = null,
        pal: Palette? = null
    ) {
        // The chip shows spec.surface as its text, and only when that value is not empty.
        if (spec.surface.isNotEmpty()) {
            col.addView(
                createChip(ctx, spec.surface, inks.chipFill, inks.chipInk),
                LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = toPx(ctx, 12f) }
            )
        }
        // The title is limited to three lines and marked as an accessibility heading.
        val title = createText(
            ctx,
            spec.title,
            titleSp,
            inks.titleInk,
            semibold = true,
            lh = 1.25f
        ).apply {
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            ViewCompat.setAccessibilityHeading(this, true)
        }
        if (leading != null) {
            // A leading image sits beside the title in one row.
            col.addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // A 44dp avatar without a ring; the title takes the remaining width through
                    // its weight.
                    val side = toPx(ctx, 44f)
                    addView(
                        createAvatar(ctx, leading, null),
                        LinearLayout.LayoutParams(side, side).apply {
                            marginEnd = toPx(ctx, 14f)
                        }
                    )
                    addView(
                        title,
                        LinearLayout.LayoutParams(
                            0,
                            -2,
                            1f
                        )
                    )
                }
            )
        } else {
            col.addView(title)
        }

        if (spec.body.isNotEmpty()) {
            val body = createText(
                ctx,
                spec.body,
                bodySp,
                inks.bodyInk,
                semibold = false,
                lh = 1.4f
            )
            // A positive cap puts the body in a height-capped scroll view with weight 1.
            // Fullscreen passes 0 because its whole page already scrolls.
            if (bodyCapPx > 0) {
                col.addView(
                    createScrollContainer(ctx, bodyCapPx).apply { addView(body) },
                    LinearLayout.LayoutParams(-1, -2, 1f).apply {
                        topMargin = toPx(ctx, 8f)
                    }
                )
            } else {
                col.addView(
                    body,
                    LinearLayout.LayoutParams(-1, -2)
                        .apply { topMargin = toPx(ctx, 10f) }
                )
            }
        }

        // Structured lines only on styles that pass a palette.
        if (spec.lines.isNotEmpty() && pal != null) {
            // Check glyphs use the palette's glyph colour and the text uses the body ink.
            col.addView(
                createBulletList(ctx, spec.lines, inks.bodyInk, pal.glyph),
                LinearLayout.LayoutParams(-1, -2)
                    .apply { topMargin = toPx(ctx, 14f) }
            )
        }

        // The countdown shows for the "countdown" style, or on any style that
        // passes a palette, where it is worded for an in-app message.
        if (spec.countdownAt > 0L && (spec.style == "countdown" || pal != null)) {
            // Inside a card with a palette, the countdown is worded for in-app use and set
            // smaller.
            col.addView(
                createCountdown(ctx, spec, inks.timerInk, inApp = pal != null),
                LinearLayout.LayoutParams(-2, -2)
                    .apply { topMargin = toPx(ctx, 12f) }
            )
        }

        // The rating input is the last element, directly above the button column.
        if (answer != null && pal != null && spec.ratingKind.isNotEmpty()) {
            // Any rating kind other than "stars" gets the 0–10 scale.
            col.addView(
                if (spec.ratingKind == "stars") createStarRating(ctx, answer, pal)
                else createNps(ctx, answer, pal),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(ctx, 18f) }
            )
        }
    }

    /** The colours of the lines, countdown and rating inputs. */
    private class Palette(val glyph: Int, val muted: Int, val ground: Int, val chipInk: Int, val night: Boolean, val overMedia: Boolean = false)

    /** The structured lines: one checkmark row per line. */
    private fun createBulletList(
        ctx: Context,
        lines: List<String>,
        ink: Int,
        glyph: Int
    ): View {
        /**
         * Each row is an 18dp check, nudged 2dp down to sit level with the first text line,
         * followed by text filling the rest.
         */
        return LinearLayout(ctx).apply {
            tag = LINES_TAG
            orientation = LinearLayout.VERTICAL
            for (i in lines.indices) {
                addView(
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        val side = toPx(ctx, 18f)
                        addView(
                            ImageView(ctx).apply {
                                setImageDrawable(
                                    CheckDrawable(
                                        glyph,
                                        toPx(ctx, 1.8f).toFloat()
                                    )
                                )

                                // Decorative; the row's text carries the meaning.
                                importantForAccessibility =
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            },
                            LinearLayout.LayoutParams(side, side).apply {
                                marginEnd = toPx(ctx, 10f)
                                topMargin = toPx(ctx, 2f)
                            }
                        )
                        addView(
                            createText(
                                ctx,
                                lines[i],
                                15f,
                                ink,
                                semibold = false,
                                lh = 1.35f
                            ),
                            LinearLayout.LayoutParams(0, -2, 1f)
                        )
                    },
                    LinearLayout.LayoutParams(-1, -2).apply {
                        if (i > 0) topMargin = toPx(ctx, 8f)
                    }
                )
            }
        }
    }

    /** The five-star rating row. */
    private fun createStarRating(ctx: Context, answer: Rating, pal: Palette): View {
        return LinearLayout(ctx).apply {
            tag = STARS_TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Stars are numbered 1..5, so a pick reports 1–5; the score scale reports 0–10.
            val stars = (1..5).map { n ->
                ImageView(ctx).apply {
                    setImageDrawable(StarDrawable(pal.glyph, pal.muted, toPx(ctx, 1.6f).toFloat()))
                    // Spoken labels use the singular only for one star.
                    contentDescription = if (n == 1) "1 star" else "$n stars"
                    val pad = toPx(ctx, 4f)
                    setPadding(pad, pad, pad, pad)
                    isClickable = true
                    isFocusable = true
                    // The ripple has no content layer and a circular mask, so only the tap
                    // highlight shows.
                    background = RippleDrawable(
                        ColorStateList.valueOf(withAlpha(pal.glyph, 41)),
                        null,
                        createCircle(Color.WHITE)
                    )
                    setOnClickListener { answer.select(n) }
                }
            }
            // Each star is a 48dp square touch target.
            val side = toPx(ctx, 48f)
            stars.forEachIndexed { i, star ->
                addView(
                    star,
                    LinearLayout.LayoutParams(side, side).apply {
                        if (i > 0) marginStart = toPx(ctx, 0f).coerceAtLeast(0)
                    }
                )
            }
            // Fills every star up to the picked one.
            answer.listeners.add { selected ->
                stars.forEachIndexed { i, star ->
                    (star.drawable as StarDrawable).filled = i < selected
                    // Changing filled does not redraw on its own, so each star is invalidated. For
                    // example, picking 3 fills indices 0, 1 and 2, since i < 3.
                    star.invalidate()
                }
            }
        }
    }

    /**
     * The rating the user picked. Every pick is reported, so a re-tap changes the
     * answer; the first one also enables the primary button it gated.
     */
    private class Rating(val onAnswer: (Int) -> Unit) {
        /**
         * Input rows register repaint callbacks here, and select runs them in registration order
         * before reporting.
         */
        val listeners: MutableList<(Int) -> Unit> = mutableListOf()
        /**
         * The gated primary button, bound only when it starts out disabled.
         */
        var selectedView: View? = null

        fun bindView(view: View) {
            selectedView = view
        }

        /**
         * -1 means nothing has been picked yet; createButtonColumn reads it to decide whether to
         * gate the primary.
         */
        var selected = -1
            private set

        /**
         * Each pick re-enables any bound button, repaints every registered input, then reports the
         * value. Picking the same value again reports it again.
         */
        fun select(index: Int) {
            selected = index
            selectedView?.let { button ->
                button.isEnabled = true
                button.alpha = 1f
            }
            for (update in listeners) {
                update(index)
            }
            onAnswer(index)
        }
    }

    /**
     * Title and body use the theme's main and secondary inks, and the chip uses accent with
     * onAccent. The timer uses ColorMath.readableAccent's result, or the plain ink when that
     * returns null.
     */
    private fun inksFor(theme: Theme): InkSet {
        return InkSet(
            theme.ink,
            theme.secondaryInk,
            theme.accent,
            theme.onAccent,
            ColorMath.readableAccent(theme.accent, theme.surface) ?: theme.ink
        )
    }

    /**
     * The glyph colour uses the same readableAccent fallback. Muted is the secondary ink, and
     * ground is the surface that score boxes are tinted toward.
     */
    private fun palettesFor(theme: Theme): Palette {
        return Palette(
            ColorMath.readableAccent(theme.accent, theme.surface) ?: theme.ink,
            theme.secondaryInk,
            theme.surface,
            theme.ink,
            theme.night
        )
    }

    /**
     * Index 0 is the filled accent button and 1 the tonal one; every later index is a text-only
     * button with no fill.
     */
    private fun lookFor(theme: Theme): (state: Int) -> ButtonLook {
        return { state ->
            when (state) {
                0 -> {
                    ButtonLook(
                        fill = theme.accent,
                        ink = theme.onAccent
                    )
                }

                1 -> {
                    ButtonLook(fill = theme.tonal, ink = theme.onTonal)
                }

                else -> {
                    ButtonLook(
                        fill = 0,
                        ink = ColorMath.blend(theme.accent, theme.surface, theme.ink)
                    )
                }
            }
        }
    }

    /**
     * Over an image, the primary is accent, the second translucent white and the rest white text.
     * Without an image the page is the accent, so the primary inverts to an accentInk fill with
     * accent text. The second is then outlined in accentInk at alpha 153.
     */
    private fun imageButtonLook(
        bmp: Bitmap?,
        theme: Theme,
        accentInk: Int,
        state: Int
    ): ButtonLook {
        return if (bmp != null) {
            when (state) {
                0 -> {
                    ButtonLook(
                        fill = theme.accent,
                        ink = theme.onAccent
                    )
                }

                1 -> {
                    ButtonLook(
                        fill = 0x33FFFFFF,
                        ink = Color.WHITE
                    )
                }

                else -> {
                    ButtonLook(
                        fill = 0,
                        ink = Color.WHITE
                    )
                }
            }
        } else {
            when (state) {
                0 -> {
                    ButtonLook(fill = accentInk, ink = theme.accent)
                }

                1 -> {
                    ButtonLook(
                        fill = 0,
                        ink = accentInk,
                        stroke = withAlpha(accentInk, 153)
                    )
                }

                else -> {
                    ButtonLook(
                        fill = 0,
                        ink = accentInk
                    )
                }
            }
        }
    }

    /**
     * The full-screen takeover. With an image, it fills the screen under a top
     * scrim, and the content sits at the bottom over a dark ramp; without one,
     * an accent gradient fills the screen.
     */
    private fun createFullscreen(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        theme: Theme,
        buttons: List<InAppButton>,
        onAction: (Int, String) -> Unit,
        onClose: () -> Unit,
        safeTop: Int,
        safeBottom: Int,
        answer: Rating
    ): View {
        val image = images.image
        // The ink that reads on the accent, used for every text colour when there is no image.
        val accentInk = ColorMath.onColor(theme.accent)
        return FrameLayout(ctx).apply {
            // An image gets a black base, so letterboxing or transparency shows black.
            background = if (image != null) {
                ColorDrawable(Color.BLACK)
            } else {
                // The accent deepening to a darker accent, with a glow that
                // contrasts with the ink drawn over it.
                GlowDrawable(
                    from = theme.accent,
                    to = ColorMath.darken(theme.accent),
                    pool =
                    if (accentInk == Color.WHITE) {
                        0x29000000
                    } else {
                        0x47FFFFFF
                    }
                )
            }
            // Consumes taps on empty areas of the takeover.
            isClickable = true
            if (image != null) {
                addView(
                    ImageView(ctx).apply {
                        setImageBitmap(image)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(-1, -1)
                )
                // A dark fade behind the close button, as tall as the top inset plus 96dp, keeps
                // the white glyph visible over bright images.
                addView(
                    View(ctx).apply {
                        background = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(0x59000000, 0)
                        )
                    },
                    FrameLayout.LayoutParams(
                        -1,
                        safeTop + toPx(ctx, 96f),
                        Gravity.TOP
                    )
                )
            }

            val pad = toPx(ctx, 24f)
            // The content column is bottom-aligned and scrolls when it overflows.
            val page =
                ScrollView(ctx).apply {
                    // isFillViewport stretches the column to the screen, so its bottom gravity
                    // pins the content low; taller content scrolls instead.
                    isFillViewport = true
                    isVerticalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    val column =
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.BOTTOM
                            // The top padding keeps scrolled content clear of the status bar and
                            // the close button.
                            setPadding(0, safeTop + toPx(ctx, 56f), 0, 0)

                            val rampH = toPx(ctx, 140f)
                            val block =
                                LinearLayout(ctx).apply {
                                    orientation = LinearLayout.VERTICAL
                                    // The ramp darkens the image under the text block only when
                                    // there is an image.
                                    if (image != null) {
                                        background = RampDrawable(rampH, 0xE6000000.toInt())
                                    }
                                    // With an image the top padding is four fifths of the 140dp
                                    // ramp, so text starts where the ramp is nearly solid; for
                                    // example, 140dp gives 112dp. The bottom padding adds the
                                    // bottom inset.
                                    setPaddingRelative(pad, if (image != null) rampH * 4 / 5 else pad, pad, pad + safeBottom)
                                }

                            // White inks over an image; the accent's own ink otherwise.
                            val inks = if (image != null) {
                                InkSet(titleInk = Color.WHITE, bodyInk = 0xE6FFFFFF.toInt(), chipFill = theme.accent, chipInk = theme.onAccent, timerInk = Color.WHITE)
                            } else {
                                InkSet(titleInk = accentInk, bodyInk = accentInk, chipFill = accentInk, chipInk = theme.accent, timerInk = accentInk)
                            }

                            // The icon gets a ring in the title ink at alpha 230.
                            images.icon?.let { bmp ->
                                val side = toPx(ctx, 56f)
                                block.addView(
                                    createAvatar(ctx, bmp, ring = withAlpha(inks.titleInk, 230)),
                                    LinearLayout.LayoutParams(side, side).apply {
                                        bottomMargin = toPx(ctx, 16f)
                                    }
                                )
                            }

                            // Without any image the emoji is shown large above the text.
                            if (image == null && images.icon == null && spec.emoji.isNotEmpty()) {
                                block.addView(
                                    createEmojiText(ctx, spec.emoji, 72f),
                                    LinearLayout.LayoutParams(-2, -2)
                                        .apply { bottomMargin = toPx(ctx, 20f) }
                                )
                            }
                            // overMedia makes score boxes use a translucent chipInk tint instead
                            // of mixing toward a ground colour. Muted is the title ink at alpha
                            // 204.
                            val pal = Palette(
                                inks.titleInk,
                                withAlpha(inks.titleInk, 204),
                                Color.BLACK,
                                inks.titleInk,
                                night = true,
                                overMedia = true
                            )
                            // bodyCapPx 0 keeps the body inline, since the whole page scrolls.
                            fillContent(
                                ctx,
                                spec,
                                block,
                                inks,
                                titleSp = 28f,
                                bodySp = 16f,
                                bodyCapPx = 0,
                                answer = answer,
                                pal = pal
                            )
                            if (buttons.isNotEmpty()) {
                                // Button looks depend on whether an image sits behind them.
                                val look =
                                    { state: Int -> imageButtonLook(image, theme, accentInk, state) }
                                block.addView(
                                    createButtonColumn(ctx, spec, buttons, look, onAction, answer),
                                    LinearLayout.LayoutParams(-1, -2)
                                        .apply { topMargin = toPx(ctx, 24f) }
                                )
                            }
                            addView(block, LinearLayout.LayoutParams(-1, -2))
                        }
                    addView(column, FrameLayout.LayoutParams(-1, -2))
                }
            addView(page, FrameLayout.LayoutParams(-1, -1))

            if (!spec.isRequired) {
                addView(
                    createCloseButton(
                        ctx,
                        disc = if (image != null) {
                            0x52000000
                        } else {
                            withAlpha(accentInk, 41)
                        },
                        glyph = if (image != null) Color.WHITE else accentInk,
                        onClose = onClose
                    ).apply {
                        // Moved to top-start, unlike the top-end of the other styles, and placed
                        // 4dp below the top inset.
                        layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                            gravity = Gravity.TOP or Gravity.START
                            setMargins(0, safeTop + toPx(ctx, 4f), 0, 0)
                            marginStart = toPx(ctx, 4f)
                        }
                    }

                )
            }
        }
    }

    /**
     * A live countdown to [PushSpec.countdownAt] using [Chronometer]. Once the
     * deadline passes it shows "Ended" ([inApp]) or "Happening now"; [inApp] also
     * words the running count as "Ends in …".
     */
    private fun createCountdown(ctx: Context, spec: PushSpec, color: Int, inApp: Boolean): View {
        return Chronometer(ctx).apply {
            tag = COUNTDOWN_TAG
            // The wall clock converts the absolute deadline into the chronometer's
            // elapsed-realtime base. For example, a deadline 90s away gives base =
            // elapsedRealtime() + 90000, which isCountDown counts toward.
            val now = System.currentTimeMillis()
            val ended = if (inApp) "Ended" else "Happening now"
            if (spec.countdownAt > now) {
                base = SystemClock.elapsedRealtime() + (spec.countdownAt - now)
                isCountDown = true
                // Chronometer puts the remaining time in place of %s.
                if (inApp) format = "Ends in %s"
                // On each tick, once the base has passed, the count stops and the ended text
                // replaces it.
                onChronometerTickListener = Chronometer.OnChronometerTickListener { c ->
                    if (c.base <= SystemClock.elapsedRealtime()) {
                        c.stop()
                        c.text = ended
                    }
                }
                start()
            } else {
                // A deadline already in the past shows the ended text without starting the
                // chronometer.
                text = ended
            }
            // Sizes are in sp: 22 inside an in-app card, 28 otherwise.
            textSize = if (inApp) 22f else 28f
            typeface = mediumTypeface()
            letterSpacing = 0.02f
            setTextColor(color)
        }
    }

    /**
     * The bottom sheet: top corners rounded, a drag handle, an optional image or
     * emoji tile, the content and the buttons, padded above the bottom inset.
     */
    private fun createSheet(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        theme: Theme,
        buttons: List<InAppButton>,
        onAction: (Int, String) -> Unit,
        onClose: () -> Unit,
        screenH: Int,
        safeBottom: Int,
        answer: Rating
    ): View {
        val r = toPx(ctx, 28f).toFloat()
        return FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(theme.surface)
                // Only the two top corners are rounded. The radii come in x,y pairs per corner,
                // starting top-left and going clockwise.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                // Night surfaces get an outline.
                if (theme.night) setStroke(toPx(ctx, 1f), theme.outline)
            }
            elevation = toPx(ctx, 16f).toFloat()
            isClickable = true

            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    val side = toPx(ctx, 24f)
                    // The bottom padding includes safeBottom because the sheet sits at the very
                    // bottom without a margin.
                    setPaddingRelative(side, 0, side, side + safeBottom)
                    // A decorative 32×4dp handle, centred, in the ink at alpha 66.
                    addView(
                        View(ctx).apply {
                            background = createRoundedRect(withAlpha(theme.ink, 66), toPx(ctx, 2f).toFloat())
                            importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(toPx(ctx, 32f), toPx(ctx, 4f)).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            topMargin = toPx(ctx, 12f)
                            bottomMargin = toPx(ctx, 28f)
                        }
                    )

                    // hasImage is also true for a secure image with no bitmap loaded; the image
                    // view then shows only its glow placeholder.
                    if (hasImage(spec, images)) {
                        addView(
                            createBannerImage(ctx, images, theme, (screenH * 0.28f).toInt())
                                .apply { clipToRadius(this, toPx(ctx, 16f).toFloat()) },

                            LinearLayout.LayoutParams(-1, -2)
                                .apply { bottomMargin = toPx(ctx, 20f) }
                        )
                    } else if (spec.emoji.isNotEmpty()) {
                        addView(
                            createEmojiFrame(ctx, spec, theme, toPx(ctx, 120f), toPx(ctx, 16f).toFloat()),
                            LinearLayout.LayoutParams(-1, toPx(ctx, 120f)).apply {
                                bottomMargin = toPx(ctx, 20f)
                            }
                        )
                    }
                    // The body is capped at 28% of the frame height, and the icon, if any, sits
                    // beside the title.
                    fillContent(
                        ctx,
                        spec,
                        this,
                        inksFor(theme),
                        titleSp = 22f,
                        bodySp = 15f,
                        bodyCapPx = (screenH * 0.28f).toInt(),
                        leading = images.icon,
                        answer = answer,
                        pal = palettesFor(theme)
                    )
                    if (buttons.isNotEmpty()) {
                        addView(
                            createButtonColumn(
                                ctx,
                                spec,
                                buttons,
                                look = lookFor(theme),
                                onAction,
                                answer
                            ),
                            LinearLayout.LayoutParams(-1, -2)
                                .apply { topMargin = toPx(ctx, 20f) }
                        )
                    }
                },
                FrameLayout.LayoutParams(-1, -2)
            )

            if (!spec.isRequired) {
                // A faint disc (the ink at alpha 20) with a secondary-ink glyph, top-end, with 4dp
                // and 8dp margins.
                val close = createCloseButton(ctx, withAlpha(theme.ink, 20), theme.secondaryInk, onClose)
                (close.layoutParams as FrameLayout.LayoutParams).setMargins(0, toPx(ctx, 4f), toPx(ctx, 8f), 0)
                addView(close)
            }
        }
    }

    /**
     * The banner: a rounded card with a leading emoji tile or image, the title
     * and body, and a close button. The whole card is the tap target unless a
     * sticky banner has nothing to open. A timed banner adds a progress bar
     * along its top edge.
     */
    private fun createBanner(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        theme: Theme,
        onAction: (Int, String) -> Unit,
        onClose: () -> Unit
    ): View {
        val r = toPx(ctx, 20f).toFloat()
        return FrameLayout(ctx).apply {
            background = createRoundedRect(
                fill = theme.surface,
                radius = r,
                stroke = if (theme.night) theme.outline else null,
                strokePx = toPx(ctx, 1f)
            )
            elevation = toPx(ctx, 8f).toFloat()
            // The outline comes from the rounded background, so clipping trims the ripple
            // foreground and the progress bar to the corners.
            clipToOutline = true
            // 72dp minimum height keeps the card as tall as its 48dp close target plus padding.
            minimumHeight = toPx(ctx, 72f)
            foreground = RippleDrawable(
                ColorStateList.valueOf(withAlpha(theme.ink, 31)),
                null,
                createRoundedRect(Color.WHITE, r)
            )
            // Announced politely when it appears.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            isClickable = true
            isFocusable = true
            // Title and body are joined with a period, skipping empty parts, so a screen reader
            // speaks the whole card once.
            contentDescription =
                listOf(spec.title, spec.body)
                    .filter { it.isNotEmpty() }
                    .joinToString(". ")
            // This may be the synthetic Open button built from the spec link.
            val primary = buttonsFor(spec).firstOrNull()
            if (spec.isSticky && primary == null && spec.link.isEmpty()) {
                isClickable = false
                foreground = null
            } else {
                setOnClickListener {
                    runOnButtonClick(onAction, spec, primary, spec.link, it)
                }
            }

            // Falls back to the hero image as the small thumbnail.
            val icon = images.icon ?: images.image
            // The emoji shows only when there is no bitmap and no secure image. hasIcon is also
            // true for a secure image alone, which then shows only the glow placeholder.
            val hasEmoji = icon == null && !hasImage(spec, images) && spec.emoji.isNotEmpty()
            val hasIcon = icon != null || hasImage(spec, images) || hasEmoji
            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // With a leading tile the start padding drops to 12dp. The 4dp end padding
                    // lets the 48dp close target sit near the edge.
                    setPaddingRelative(
                        if (hasIcon) toPx(ctx, 12f) else toPx(ctx, 16f),
                        toPx(ctx, 12f),
                        toPx(ctx, 4f),
                        toPx(ctx, 12f)
                    )

                    if (hasEmoji) {
                        val side = toPx(ctx, 44f)
                        val tile = FrameLayout(ctx).apply {
                            background = createRoundedRect(theme.tonal, toPx(ctx, 12f).toFloat())
                            // Decorative beside the title.
                            importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            addView(
                                createEmojiText(ctx, spec.emoji, 26f),
                                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
                            )
                        }
                        addView(
                            tile,
                            LinearLayout.LayoutParams(side, side).apply {
                                marginEnd = toPx(ctx, 12f)
                            }
                        )
                    } else if (hasIcon) {
                        val side = toPx(ctx, 44f)
                        addView(
                            ImageView(ctx).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                importantForAccessibility =
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                // The glow stays visible as a placeholder when no bitmap is set.
                                background = GlowDrawable(
                                    from = theme.tonal,
                                    to = ColorMath.tint(theme.accent, theme.surface, if (theme.night) 0.40 else 0.26),
                                    pool = 0
                                )
                                if (icon != null) setImageBitmap(icon)
                                clipToRadius(this, toPx(ctx, 12f).toFloat())
                            },
                            LinearLayout.LayoutParams(side, side).apply {
                                marginEnd = toPx(ctx, 12f)
                            }
                        )
                    }

                    addView(
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            // Without a body the title may take two lines.
                            addView(
                                createText(
                                    ctx,
                                    spec.title,
                                    16f,
                                    theme.ink,
                                    semibold = true
                                ).apply {
                                    maxLines = if (spec.body.isEmpty()) 2 else 1
                                    ellipsize = TextUtils.TruncateAt.END
                                }
                            )
                            if (spec.body.isNotEmpty()) {
                                addView(
                                    createText(
                                        ctx,
                                        spec.body,
                                        14f,
                                        theme.secondaryInk,
                                        semibold = false,
                                        lh = 1.3f
                                    ).apply {
                                        maxLines = 2
                                        ellipsize = TextUtils.TruncateAt.END
                                    },
                                    LinearLayout.LayoutParams(-1, -2).apply {
                                        topMargin = toPx(ctx, 2f)
                                    }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, -2, 1f)
                    )

                    // A transparent disc (fill 0), so only the glyph and its ripple show; the
                    // LinearLayout params replace the default frame params.
                    addView(
                        createCloseButton(ctx, 0, theme.secondaryInk, onClose),
                        LinearLayout.LayoutParams(toPx(ctx, 48f), toPx(ctx, 48f))
                    )

                },
                FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL)
            )

            // Only non-sticky banners get the 3dp bar that show drains; sticky ones stay until
            // closed.
            if (!spec.isSticky) {
                addView(
                    View(ctx).apply {
                        tag = PROGRESS_TAG
                        setBackgroundColor(theme.accent)
                        importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(-1, toPx(ctx, 3f), Gravity.TOP)
                )
            }
        }
    }

    /** Clips [target] to a uniform [radius] via its outline. */
    private fun clipToRadius(target: View, radius: Float) {
        // The outline reads the view's current size on each query, so it follows later layout
        // changes.
        target.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        target.clipToOutline = true
    }

    /** An accent gradient tile with the emoji centred on it. */
    private fun createEmojiFrame(
        ctx: Context,
        spec: PushSpec,
        theme: Theme,
        heightPx: Int,
        radius: Float = 0f
    ): View {
        return FrameLayout(ctx).apply {
            background = GlowDrawable(
                from = theme.accent,
                to = ColorMath.darken(theme.accent),
                pool = 0x2EFFFFFF
            )
            if (radius > 0f) clipToRadius(this, radius)
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(
                createEmojiText(ctx, spec.emoji, 72f),
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
            )
            // minimumHeight keeps the tile at heightPx even when its params wrap content.
            minimumHeight = heightPx
        }
    }

    /**
     * Font padding is turned off so large emoji sit centred; the view is hidden from accessibility
     * as decoration.
     */
    private fun createEmojiText(ctx: Context, emoji: String, sp: Float): TextView {
        return TextView(ctx).apply {
            tag = EMOJI_TAG
            text = emoji
            textSize = sp
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1

            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * A secure image counts even without a loaded bitmap, except when the style is "minimal".
     */
    private fun hasImage(spec: PushSpec, images: Images): Boolean {
        return images.image != null ||
            (spec.hasSecureImage && spec.style != "minimal")
    }

    /** The hero image: full width at 16:9, capped at [maxH]. */
    private fun createBannerImage(ctx: Context, images: Images, theme: Theme, maxH: Int): ImageView {
        // Height follows width at 16:9. For example, a 1000px width gives 563px unless maxH is
        // smaller.
        return AspectImageView(ctx, 1.7777778f, maxH).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GlowDrawable(
                from = theme.tonal,
                to = ColorMath.tint(theme.accent, theme.surface, if (theme.night) 0.4 else 0.26),
                pool = 0
            )
            // The bitmap is set only when present; otherwise the glow background shows.
            images.image?.let { setImageBitmap(it) }
        }
    }

    /**
     * The centred modal: a rounded card with the image (or an emoji tile, or an
     * accent glow) on top, an optional icon overlapping its bottom edge, then the
     * content and the buttons.
     */
    private fun createModal(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        theme: Theme,
        buttons: List<InAppButton>,
        onAction: (Int, String) -> Unit,
        onClose: () -> Unit,
        screenH: Int,
        answer: Rating
    ): View {
        val r = toPx(ctx, 24f).toFloat()
        return FrameLayout(ctx).apply {
            background = createRoundedRect(
                fill = theme.surface,
                radius = r,
                stroke = if (theme.night) theme.outline else null,
                strokePx = toPx(ctx, 1f)
            )
            elevation = toPx(ctx, 16f).toFloat()
            clipToOutline = true
            isClickable = true

            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    if (hasImage(spec, images)) {
                        // The image is capped at 30% of the frame height.
                        addView(createBannerImage(ctx, images, theme, (screenH * 0.30f).toInt()))
                    } else if (spec.emoji.isNotEmpty()) {
                        addView(
                            createEmojiFrame(ctx, spec, theme, toPx(ctx, 152f)),
                            LinearLayout.LayoutParams(-1, toPx(ctx, 152f))
                        )
                    } else {
                        // No image or emoji: a plain accent glow header.
                        addView(
                            View(ctx).apply {
                                background = GlowDrawable(
                                    from = theme.accent,
                                    to = ColorMath.darken(theme.accent),
                                    pool = 0x2EFFFFFF
                                )
                                importantForAccessibility =
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            },
                            LinearLayout.LayoutParams(-1, toPx(ctx, 96f))
                        )
                    }
                    // The icon overlaps the header's bottom edge by half its height.
                    images.icon?.let {
                        val side = toPx(ctx, 56f)
                        addView(
                            createAvatar(ctx, it, ring = theme.surface),
                            LinearLayout.LayoutParams(side, side).apply {
                                // The negative top margin pulls the avatar up over the header by
                                // half its size, and the surface-coloured ring separates it from
                                // the header.
                                topMargin = -side / 2
                                marginStart = toPx(ctx, 21f)
                            }
                        )
                    }
                    addView(
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            val p = toPx(ctx, 24f)
                            // Less top padding under an overlapping icon, since its lower half
                            // already adds space.
                            val top = if (images.icon != null) toPx(ctx, 12f) else toPx(ctx, 20f)
                            setPaddingRelative(p, top, p, p)

                            val ink = inksFor(theme)
                            fillContent(
                                ctx,
                                spec,
                                this,
                                ink,
                                titleSp = 22f,
                                bodySp = 15f,
                                bodyCapPx = (screenH * 0.28f).toInt(),
                                leading = null,
                                answer = answer,
                                pal = palettesFor(theme)
                            )

                            if (buttons.isNotEmpty()) {
                                addView(
                                    createButtonColumn(
                                        ctx,
                                        spec,
                                        buttons,
                                        look = lookFor(theme),
                                        onAction,
                                        answer
                                    ),
                                    LinearLayout.LayoutParams(-1, -2)
                                        .apply { topMargin = toPx(ctx, 20f) }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(-1, -2, 1f)
                    )
                },
                FrameLayout.LayoutParams(-1, -2)
            )

            if (!spec.isRequired) {
                // A dark disc with a white glyph, because it sits over the header, which may be an
                // image.
                addView(
                    createCloseButton(ctx, disc = 0x52000000, glyph = Color.WHITE, onClose = onClose).apply {
                        (layoutParams as FrameLayout.LayoutParams).setMargins(0, toPx(ctx, 4f), toPx(ctx, 4f), 0)
                    }
                )
            }
        }
    }

    /** The 0-10 likelihood scale: eleven boxes over "Not likely" / "Very likely" labels. */
    private fun createNps(ctx: Context, answer: Rating, pal: Palette): View {
        return LinearLayout(ctx).apply {
            tag = NPS_TAG
            orientation = LinearLayout.VERTICAL

            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            val r = toPx(ctx, 10f).toFloat()
            val boxes = mutableListOf<TextView>()
            // Eleven boxes from 0 to 10; a pick reports the box's own number.
            for (i in 0..10) {
                val box = TextView(ctx).apply {
                    text = i.toString()
                    gravity = Gravity.CENTER
                    textSize = 14f
                    typeface = mediumTypeface()
                    maxLines = 1
                    contentDescription = "$i out of 10"
                    isClickable = true
                    isFocusable = true

                    setOnClickListener { answer.select(i) }
                }
                // Each box is painted unselected once here; updateScores repaints them all on
                // every pick.
                styleScoreButton(pal, r, box, i, selected = false)
                boxes.add(box)
            }
            // Equal weights split the row's width among the eleven boxes, 4dp apart.
            val gap = toPx(ctx, 4f)
            for (i in boxes.indices) {
                row.addView(
                    boxes[i],
                    LinearLayout.LayoutParams(0, toPx(ctx, 40f), 1f).apply {
                        if (i > 0) marginStart = gap
                    }
                )
            }

            // Repaints the boxes so the picked score is highlighted.
            answer.listeners.add { selected -> updateScores(boxes, pal, r, selected) }
            addView(row)
            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        createText(ctx, "Not likely", 12f, pal.muted),
                        LinearLayout.LayoutParams(0, -2, 1f)
                    )
                    addView(
                        createText(ctx, "Very likely", 12f, pal.muted).apply {
                            // The right-hand label aligns to the view end, so it flips under RTL.
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                        },
                        LinearLayout.LayoutParams(0, -2, 1f)
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(ctx, 6f) }
            )
        }
    }

    private fun updateScores(
        boxes: List<TextView>,
        pal: Palette,
        r: Float,
        selected: Int
    ) {
        // Every box is repainted, so the previous pick loses its highlight.
        for (j in boxes.indices) {
            styleScoreButton(pal, r, boxes[j], j, j == selected)
        }
    }

    /** Paints a score box: its own colour when selected, a faint tint of it otherwise. */
    private fun styleScoreButton(
        pal: Palette,
        r: Float,
        box: TextView,
        j: Int,
        selected: Boolean
    ) {
        // Each index has its own colour from ColorMath.glyphForIndex.
        val amber = ColorMath.glyphForIndex(j)
        val resting = if (selected) {
            amber
        } else if (pal.overMedia) {
            // Over media, an unselected box is chipInk at alpha 41 instead of a tint of its own
            // colour.
            withAlpha(pal.chipInk, 41)
        } else {
            // Otherwise the box colour is mixed toward the ground, more strongly at night.
            ColorMath.tint(amber, pal.ground, if (pal.night) 0.28 else 0.14)
        }
        box.background = createRoundedRect(resting, r)
        // Selected text uses the contrast colour for that box's fill; otherwise chipInk.
        box.setTextColor(if (selected) ColorMath.onColor(amber) else pal.chipInk)
    }

    /**
     * A stroke is added only when a colour and a positive width are both given.
     */
    private fun createRoundedRect(fill: Int, radius: Float, stroke: Int? = null, strokePx: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            if (stroke != null && strokePx > 0) {
                setStroke(strokePx, stroke)
            }
        }
    }

    private fun createCircle(fill: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
        }
    }

    private fun createText(
        ctx: Context,
        s: String,
        sp: Float,
        color: Int,
        semibold: Boolean = false,
        lh: Float = 0f
    ): TextView {
        return TextView(ctx).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            typeface = if (semibold) mediumTypeface() else Typeface.DEFAULT
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // The first strong character sets the text direction, so an RTL string lays out right
            // to left in a view-start aligned view.
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            if (lh > 0f) {
                applyLineHeight(this, lh)
            }
        }
    }

    /** Sets the line height to [factor] times the text size. */
    private fun applyLineHeight(tv: TextView, factor: Float) {
        // The extra spacing is the target height minus the font's natural line height, clamped at
        // 0. For example, 15sp at density 2 is 30px, so factor 1.4 gives 42px, and a 35px font
        // height adds 7px.
        val fontHeight = tv.paint.getFontMetricsInt(null)
        tv.setLineSpacing(((tv.textSize * factor).roundToInt() - fontHeight).coerceAtLeast(0).toFloat(), 1f)
    }

    private fun mediumTypeface(): Typeface {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        // Replaces the alpha byte: the top 8 bits are masked off and alpha shl 24 is ORed in. For
        // example, alpha 41 on 0xFF111827 keeps the RGB and sets the alpha to 0x29.
        return color and 0x00FFFFFF or (alpha shl 24)
    }

    private fun toPx(ctx: Context, dp: Float): Int {
        // Converts dp to px with the display density and rounds. For example, 16dp at density
        // 2.625 gives 42px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            ctx.resources.displayMetrics
        ).roundToInt()
    }

    /** A [ScrollView] whose height is capped at [maxPx]. */
    private class ScrollContainer(ctx: Context, private val maxPx: Int) : ScrollView(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Replaces the parent's height spec with AT_MOST maxPx, so the view never measures
            // taller than the cap, even when the parent allows unlimited height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST))
        }
    }

    /** An image view sized to its width at [aspect], capped at [maxH]. */
    private class AspectImageView(ctx: Context, private val aspect: Float, private val maxH: Int) : ImageView(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Takes the given width as it is and derives the height from it; a maxH below 1 is
            // raised to 1.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, min((width / aspect).roundToInt(), maxH.coerceAtLeast(1)))
        }
    }

    /** A stroked checkmark. */
    private class CheckDrawable(color: Int, stroke: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun draw(canvas: Canvas) {
            val rect = bounds
            val w = rect.width().toFloat()
            val h = rect.height().toFloat()
            val path = Path()
            // Three points given as fractions of the bounds form the tick, so it scales with the
            // view.
            path.moveTo(rect.left + 0.18f * w, rect.top + 0.52f * h)
            path.lineTo(rect.left + 0.42f * w, rect.top + 0.74f * h)
            path.lineTo(rect.left + w * 0.84f, rect.top + h * 0.28f)
            canvas.drawPath(path, paint)
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
    }

    /** A stroked "×" of intrinsic [size]. */
    private class CloseDrawable(color: Int, private val size: Int, stroke: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }

        override fun draw(canvas: Canvas) {
            val rect = bounds
            // The ends are inset by half the stroke width, so the round caps stay inside the
            // bounds.
            val half = paint.strokeWidth / 2
            canvas.drawLine(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half, paint)
            canvas.drawLine(rect.right - half, rect.top + half, rect.left + half, rect.bottom - half, paint)
        }

        /**
         * The intrinsic size lets an ImageView with CENTER draw the glyph at size pixels, whatever
         * the view's size.
         */
        override fun getIntrinsicHeight(): Int = size

        override fun getIntrinsicWidth(): Int = size

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
    }

    /**
     * A diagonal gradient from [from] to [to]; a non-zero [pool] adds two radial
     * glows of that colour, one at the top-right and one at the bottom-left.
     */
    private class GlowDrawable(private val from: Int, private val to: Int, private val pool: Int) : Drawable() {
        private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val topGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bottomGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            // Nothing is drawn until onBoundsChange has built the base shader, which it does only
            // for non-empty bounds.
            if (basePaint.shader != null) {
                canvas.drawRect(bounds, basePaint)
                if (pool != 0) {
                    canvas.drawRect(bounds, topGlowPaint)
                    canvas.drawRect(bounds, bottomGlowPaint)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * The shaders use absolute coordinates, so they are rebuilt whenever the bounds change.
         */
        override fun onBoundsChange(bounds: Rect) {
            val w = bounds.width().toFloat()
            val h = bounds.height().toFloat()
            if (w > 0f && h > 0f) {
                val mode = Shader.TileMode.CLAMP
                basePaint.shader = LinearGradient(
                    bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(),
                    from, to, mode
                )
                if (pool != 0) {
                    // Each glow fades to the same RGB at zero alpha, so it blends out without
                    // shifting the hue.
                    val clear = pool and 0xFFFFFF
                    // The top-right glow's radius is 62% of the longer side and the bottom-left
                    // one's 46%. For example, 400×300 bounds give radii 248 and 184.
                    topGlowPaint.shader = RadialGradient(
                        bounds.left + 0.92f * w, bounds.top + 0.04f * h,
                        max(w, h) * 0.62f, pool, clear, mode
                    )
                    bottomGlowPaint.shader = RadialGradient(
                        bounds.left + 0.06f * w, bounds.bottom - 0.08f * h,
                        max(w, h) * 0.46f, pool, clear, mode
                    )
                }
            }
        }

        override fun setAlpha(alpha: Int) {
            basePaint.alpha = alpha
            topGlowPaint.alpha = alpha
            bottomGlowPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            basePaint.colorFilter = colorFilter
        }
    }

    /** The text colours of a content block. */
    private class InkSet(val titleInk: Int, val bodyInk: Int, val chipFill: Int, val chipInk: Int, val timerInk: Int)

    /** A button's fill, text colour and optional outline. */
    private class ButtonLook(val fill: Int, val ink: Int, val stroke: Int? = null)

    /** The colours of a message. */
    class Theme(
        val surface: Int,
        val ink: Int,
        val secondaryInk: Int,
        val accent: Int,
        val onAccent: Int,
        val outline: Int,
        val scrim: Int,
        val tonal: Int,
        val onTonal: Int,
        val night: Boolean
    )

    /**
     * A vertical ramp from transparent to [solid] over the top [rampPx] pixels,
     * then solid to the bottom.
     */
    private class RampDrawable(private val rampPx: Int, private val solid: Int) : Drawable() {
        private val paint = Paint()

        fun scaleAlpha(color: Int, factor: Float): Int {
            // Multiplies the alpha byte by factor and keeps the RGB. For example, alpha 230 times
            // 0.55 gives 126.
            return ((color ushr 24) * factor).toInt() shl 24 or (0xFFFFFF and color)
        }

        override fun draw(canvas: Canvas) {
            canvas.drawRect(bounds, paint)
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun onBoundsChange(bounds: Rect) {
            val top = bounds.top
            val end = (top + rampPx).toFloat()
            // Transparent at the top, 55% of the solid alpha at 45% of the way down, and solid at
            // rampPx. CLAMP keeps everything below the ramp solid.
            val colors = intArrayOf(0xFFFFFF and solid, scaleAlpha(solid, 0.55f), solid)
            val positions = floatArrayOf(0f, 0.45f, 1f)
            // A vertical gradient starting at the bounds' top, so the ramp follows wherever the
            // block sits.
            paint.shader = LinearGradient(0f, top.toFloat(), 0f, end, colors, positions, Shader.TileMode.CLAMP)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
    }

    /** A five-pointed star, outlined in [empty] or filled and outlined in [fill]. */
    private class StarDrawable(private val fill: Int, private val empty: Int, stroke: Float) : Drawable() {
        /**
         * Set by the star row's listener; the view must be invalidated after changing it.
         */
        var filled = false
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeJoin = Paint.Join.ROUND
        }

        override fun draw(canvas: Canvas) {
            val rect = bounds
            val cx = rect.exactCenterX()
            // The centre is shifted down by 4% of the height.
            val cy = rect.exactCenterY() + rect.height() * 0.04f
            // The outer radius is 48% of the smaller side minus the stroke width, leaving room for
            // the stroke; the inner radius is 48% of that.
            val outer = min(rect.width(), rect.height()) * 0.48f - strokePaint.strokeWidth
            val inner = 0.48f * outer
            val path = Path()
            // Ten points alternating between the outer and inner radius, starting at the top.
            for (i in 0 until 10) {
                val radius = (if (i % 2 == 0) outer else inner).toDouble()
                // Angles step by 36° starting at -90°, which points straight up because y grows
                // downward.
                val angle = Math.toRadians(i * 36.0 + -90.0)
                val x = (cos(angle) * radius).toFloat() + cx
                val y = (radius * sin(angle)).toFloat() + cy
                if (i == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
            path.close()
            // A filled star is painted and outlined in the fill colour; an empty one gets only the
            // outline in the empty colour.
            if (filled) {
                fillPaint.color = fill
                canvas.drawPath(path, fillPaint)
            }
            strokePaint.color = if (filled) fill else empty
            canvas.drawPath(path, strokePaint)
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setAlpha(alpha: Int) {
            fillPaint.alpha = alpha
            strokePaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            fillPaint.colorFilter = colorFilter
            strokePaint.colorFilter = colorFilter
        }
    }
}
