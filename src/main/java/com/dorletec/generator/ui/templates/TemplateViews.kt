/*
 * Builds the small views used on template cards: a category string maps to a fixed color and a
 * localized label, and a need token maps to a localized name. Unknown categories get a gray hue,
 * and unknown categories or needs are named by TemplateCatalog.humanize. smallChip makes a
 * caption-styled pill. tile draws a swatch and letter in the hue from categoryHue, so a card's
 * swatch and its initial share one color. Every function here is stateless and builds new views
 * from the given Context.
 */
package com.dorletec.generator.ui.templates

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.core.S
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp

/**
 * Shared view pieces for template cards.
 */
object TemplateViews {

    /**
     * Per-category color, neutral for unknown categories.
     */
    fun categoryHue(category: String): Int = when (category) {
        "games" -> Color.rgb(219, 39, 119)
        "tools" -> Color.rgb(37, 99, 235)
        "productivity" -> Color.rgb(5, 150, 105)
        "media" -> Color.rgb(220, 38, 38)
        "3d" -> Color.rgb(79, 70, 229)
        "iap" -> Color.rgb(22, 163, 74)
        "earn" -> Color.rgb(217, 119, 6)
        "device" -> Color.rgb(124, 58, 237)
        "frameworks" -> Color.rgb(8, 145, 178)
        else -> Color.rgb(100, 116, 139)
    }

    /**
     * A category's display name; unknown categories are humanized.
     */
    fun categoryLabel(ctx: Context, category: String): String = when (category) {
        "games" -> ctx.getString(S.catGames)
        "media" -> ctx.getString(S.catMedia)
        "tools" -> ctx.getString(S.catTools)
        "productivity" -> ctx.getString(S.catProductivity)
        "3d" -> ctx.getString(S.catSpatial)
        "iap" -> ctx.getString(S.catStorefront)
        "earn" -> ctx.getString(S.catMonetization)
        "device" -> ctx.getString(S.catDevice)
        "frameworks" -> ctx.getString(S.catWebFrameworks)
        else -> TemplateCatalog.humanize(category)
    }

    /** A need token's plain-word name; unknown tokens are humanized. */
    fun needLabel(ctx: Context, need: String): String = when (need) {
        "camera" -> ctx.getString(S.capCamera)
        "mic", "microphone" -> ctx.getString(S.capMicrophone)
        "geolocation", "location" -> ctx.getString(S.capLocation)
        "storage", "files" -> ctx.getString(S.capStorage)
        "notifications" -> ctx.getString(S.capNotifications)
        "vibration", "vibrate" -> ctx.getString(S.capVibration)
        "bluetooth" -> ctx.getString(S.capBluetooth)
        "contacts" -> ctx.getString(S.capContacts)
        "calendar" -> ctx.getString(S.capCalendar)
        else -> TemplateCatalog.humanize(need)
    }

    /** A small single-line pill for card strips. */
    fun smallChip(ctx: Context, text: String): TextView = TextView(ctx).apply {
        setText(text)
        // Caption role with the on-surface-variant color, drawn over the surface-variant pill
        // background set next, so text and fill come from the same token pair.
        AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(ctx))
        background = Components.surface(ctx, Tokens.surfaceVariant(ctx), Radius.pill)
        setPadding(dp(8), dp(3), dp(8), dp(3))
        // One line with an end ellipsis: a long label such as a humanized category ends in "…"
        // instead of wrapping and making the pill taller.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * A swatch tinted with the category's hue, with the title's initial centered.
     */
    fun tile(ctx: Context, t: TemplateInfo, heightDp: Int, letterSp: Float): FrameLayout {
        // One hue lookup feeds both the background and the letter color; an unknown category gives
        // gray for both.
        val hue = categoryHue(t.category)
        return FrameLayout(ctx).apply {
            background = Components.surface(ctx, Components.colorWithAlpha(hue, 38), Radius.md)
            // Width -1 is MATCH_PARENT, so the tile fills its parent's width; only the height is
            // fixed, at heightDp converted by dp.
            layoutParams = ViewGroup.LayoutParams(-1, dp(heightDp))
            // Hides the tile and its initial letter from accessibility services, so screen readers
            // skip this swatch.
            importantForAccessibility =
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(
                TextView(ctx).apply {
                    text = TemplateCatalog.initial(t.title)
                    AppType.apply(this, AppType.Role.Display, hue)
                    // Set after AppType.apply, so letterSp (in sp units) replaces any size the
                    // Display role set, and callers can size the letter to the tile.
                    textSize = letterSp
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(-2, -2, Gravity.CENTER),
            )
        }
    }
}
