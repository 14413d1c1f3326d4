/*
 * Builds the app's bottom navigation bar as a plain view tree: a vertical container holding a 1dp
 * divider and a row with one equal-width cell per Tab, with the current tab highlighted. Tapping
 * any other cell starts that tab's activity via open, reordered to front and without a transition
 * animation. The container's bottom padding follows the navigation-bar and keyboard insets and is
 * recomputed both when insets arrive and after every layout change. The target, iconRes and
 * labelRes functions map each Tab to its activity class, drawable and string.
 */
package com.dorletec.generator.ui.home

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.R
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dorletec.generator.ui.HomeActivity
import com.dorletec.generator.ui.MyAppsActivity
import com.dorletec.generator.ui.PricingActivity
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import com.dorletec.generator.ui.templates.TemplatesActivity

/**
 * Bottom navigation bar shared by the root screens; each tab opens its own
 * activity.
 */
object BottomTabBar {
    /**
     * Declaration order is the left-to-right order of the cells, because create iterates values().
     */
    enum class Tab { HOME, MY_APPS, TEMPLATES, PRICING }

    private const val BAR_DP = 64

    /**
     * Returns the finished bar, with current marking the highlighted cell. Insets handling is
     * attached here, so the bar pads itself once it is added to a window.
     */
    fun create(activity: Activity, current: Tab): View {
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setBackgroundColor(Tokens.surface(activity))
        }
        bar.addView(
            View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1),
                )
                setBackgroundColor(Tokens.outlineSubtle(activity))
            },
        )
        // Together with the 1dp divider, this makes the bar 64dp tall before any bottom padding.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(63),
            )
        }
        // Width 0 with weight 1 splits the row evenly, so each of the four cells gets a quarter.
        Tab.values().forEach { tab ->
            row.addView(
                tabView(activity, tab, tab == current),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
        }
        bar.addView(row)
        // Shared by the insets listener and padBottom. It stays 0 until the first insets dispatch,
        // which clamps the padding to 0.
        var bottomInset = 0
        fun padBottom() {
            // Pads the bottom by how far the bar's natural bottom reaches into
            // the bottom inset area, clamped into [0, bottomInset].
            val loc = IntArray(2)
            bar.getLocationInWindow(loc)
            val screen = bar.rootView.height
            val barH = bar.height
            if (screen == 0 || barH == 0) return // not laid out yet
            // Subtracting the current padding keeps repeated runs from compounding. For example,
            // with screen 2000, inset 120, top 1880 and height 120 with no padding, naturalBottom
            // is 2000, imeTop is 1880 and pad is 120. Once padded, the height is 240 and the
            // padding is 120, so the result is again 120 and stays stable.
            val naturalBottom = loc[1] + barH - bar.paddingBottom
            val imeTop = screen - bottomInset
            val pad = (naturalBottom - imeTop).coerceIn(0, bottomInset)
            // setPadding triggers another layout, which fires the layout listener again; skipping
            // unchanged values stops that from repeating endlessly.
            if (pad != bar.paddingBottom) {
                bar.setPadding(bar.paddingLeft, bar.paddingTop, bar.paddingRight, pad)
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(bar) { _, insets ->
            bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()).bottom
            // Posted so the window location and height are read after the pending layout pass.
            bar.post { padBottom() }
            // Insets are returned unconsumed, so other views still receive them.
            insets
        }
        // Re-pad whenever the bar's layout changes, not only when insets arrive.
        bar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> padBottom() }
        return bar
    }

    private fun tabView(activity: Activity, tab: Tab, selected: Boolean): View {
        // One tint serves both the icon and the label, switching to the primary colour for the
        // selected tab.
        val tint = if (selected) Tokens.primary(activity) else Tokens.onSurfaceVariant(activity)
        val label = activity.getString(labelRes(tab))
        val tabView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            isSelected = selected
            contentDescription = label
            // With no content and no mask, the ripple is unbounded; it uses the primary colour at
            // alpha 30.
            background = RippleDrawable(
                ColorStateList.valueOf(Components.colorWithAlpha(Tokens.primary(activity), 30)),
                null,
                null,
            )
        }

        // The 56x30dp frame always reserves the space, but the pill background is drawn only
        // behind the selected tab's icon.
        val indicatorWidth = dp(56)
        val iconFrame = FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(indicatorWidth, dp(30))
            if (selected) {
                background = GradientDrawable().apply {
                    cornerRadius = Radius.pill
                    setColor(Tokens.primaryContainer(activity))
                }
            }
        }
        iconFrame.addView(
            ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
                setImageResource(iconRes(tab))
                setColorFilter(tint)
                // The icon and label are hidden from accessibility so screen readers announce the
                // cell's contentDescription once.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
        )
        tabView.addView(iconFrame)

        tabView.addView(
            TextView(activity).apply {
                text = label
                AppType.apply(this, AppType.Role.Caption, tint)
                // The selected label uses weight 600 and the others use 500.
                typeface = AppType.typeface(if (selected) 600 else 500)
                letterSpacing = 0f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
                setPadding(dp(2), dp(3), dp(2), 0)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
        )

        tabView.setOnClickListener {
            // Tapping the current tab does nothing.
            if (!selected) open(activity, tab)
        }
        return tabView
    }

    fun open(activity: Activity, tab: Tab) {
        // REORDER_TO_FRONT brings an existing instance of the target activity forward rather than
        // stacking a new one on each switch.
        activity.startActivity(Intent(activity, target(tab)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Each mapper is an exhaustive when, so adding a Tab constant fails to compile until all three
     * get a branch.
     */
    fun target(tab: Tab): Class<out Activity> = when (tab) {
        Tab.HOME -> HomeActivity::class.java
        Tab.MY_APPS -> MyAppsActivity::class.java
        Tab.TEMPLATES -> TemplatesActivity::class.java
        Tab.PRICING -> PricingActivity::class.java
    }

    fun iconRes(tab: Tab): Int = when (tab) {
        Tab.HOME -> R.drawable.ic_tab_home
        Tab.MY_APPS -> R.drawable.ic_tab_apps
        Tab.TEMPLATES -> R.drawable.ic_tab_templates
        Tab.PRICING -> R.drawable.ic_tab_pricing
    }

    fun labelRes(tab: Tab): Int = when (tab) {
        Tab.HOME -> R.string.tab_home
        Tab.MY_APPS -> R.string.tab_my_apps
        Tab.TEMPLATES -> R.string.tab_templates
        Tab.PRICING -> R.string.tab_pricing
    }
}
