/*
 * Builds the views of a push statistics card from report data: a two-by-two grid of count tiles, a
 * per-day bar chart drawn on a custom View, and ranked horizontal bars for key counts. It also
 * supplies the text helpers those views and the host use for API levels, countries, button labels,
 * counts and percentages. Colours and dp sizes all come from the shared PushWizardUi, and each
 * builder returns a view for the caller to add to its own layout. Count text goes through a number
 * format fixed to the default locale when the card is created.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.core.AppMintPushClient
import app.core.ResourceIds

/** Builds the views of the push statistics card. */
internal class PushStatsCard(
    private val ctx: Context,
    private val ui: PushWizardUi,
) {
    // Locale-formatted, grouped numbers ("12,345").
    private val nf = java.text.NumberFormat.getIntegerInstance(java.util.Locale.getDefault())

    /** Android version for an API level; the "unknown" text when [sdk] is not a number. */
    fun android(sdk: String): String {
        // Non-numeric text gives null and the "unknown" string. Numeric levels with no listed name
        // fall to the else branch, so "23" becomes "Android (API 23)". Paired levels such as 31
        // and 32 share one version name.
        val txt = when (sdk.toIntOrNull()) {
            36 -> "Android 16"; 35 -> "Android 15"; 34 -> "Android 14"
            33 -> "Android 13"; 32, 31 -> "Android 12"; 30 -> "Android 11"
            29 -> "Android 10"; 28 -> "Android 9"; 27, 26 -> "Android 8"
            25, 24 -> "Android 7"; null -> ctx.getString(ResourceIds.push_v2_stats_unknown)
            else -> "Android (API $sdk)"
        }
        return txt
    }

    /** Per-day bars: delivered in the pale colour, opened drawn over it. */
    fun chart(r: AppMintPushClient.StatsReport): View = object : View(ctx) {
        private val pDel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ui.cPrimaryContainer }
        private val pOpen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ui.cPrimary }
        private val rect = RectF()
        override fun onDraw(c: Canvas) {
            // An empty series draws nothing.
            val s = r.series; if (s.isEmpty()) return
            // maxV is the largest received or opened value over all days, floored at 1 so an
            // all-zero series does not divide by zero. Heights scale so that maxV fills the full
            // view height.
            val maxV = s.maxOf { maxOf(it.received, it.opened) }.coerceAtLeast(1)
            // Columns split the width evenly, and the gap is 18% of a column, capped at 3dp. For
            // example, 300px over 30 days gives colW 10 and a gap of 1.8px, so each bar spans 0.9
            // to 9.1 within its column.
            val colW = width / s.size.toFloat()
            val gap = (colW * 0.18f).coerceAtMost(ui.dp(3).toFloat())
            val h = height.toFloat()
            val radius = ui.dp(2).toFloat()
            s.forEachIndexed { i, d ->
                val cx = i * colW
                val left = cx + gap / 2
                val right = cx + colW - gap / 2
                // pale delivered bar, drawn even for zero
                val bh = (d.received * h / maxV).coerceAtLeast(if (d.received > 0) 2f else 1f)
                // The delivered height has a floor of 1px for zero and 2px for any positive count.
                // For example, received 5 against maxV 500 in 110px computes 1.1, which is raised
                // to 2.
                rect.set(left, h - bh, right, h)
                c.drawRoundRect(rect, radius, radius, pDel)
                // The opened bar uses the same left and right edges and is drawn after the
                // delivered bar, so it overlays it from the baseline. The single RectF is reset
                // before each draw.
                if (d.opened > 0) {                                     // dark opened bar
                    val oh = (d.opened * h / maxV).coerceAtLeast(2f)
                    rect.set(left, h - oh, right, h)
                    c.drawRoundRect(rect, radius, radius, pOpen)
                }
            }
        }
    }.apply {
        // The chart fills the parent width at a fixed 110dp height.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            ui.dp(110)).apply { topMargin = ui.dp(4) }
    }

    /**
     * Adds a title, then either a "none" note when rows is empty or one row per entry. Each row
     * holds a 110dp label, a weighted bar, a weighted spacer and a 56dp count.
     */
    fun bars(title: String, rows: List<AppMintPushClient.KeyCount>, label: (String) -> String): LinearLayout {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(12), 0, 0)
            addView(TextView(ctx).apply {
                text = title; textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(ui.cInk)
            })
        }
        if (rows.isEmpty()) {
            col.addView(ui.note(ctx.getString(ResourceIds.push_v2_stats_none)))
            return col
        }
        // The floor of 1 keeps the ratios finite when every count is 0.
        val maxV = rows.maxOf { it.count }.coerceAtLeast(1)
        for (kc in rows) {
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ui.dp(5), 0, 0)
                addView(TextView(ctx).apply {
                    text = label(kc.key); textSize = 12.5f
                    setTextColor(ui.cInk); maxLines = 1
                }, LinearLayout.LayoutParams(ui.dp(110), LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(View(ctx).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = ui.dp(4).toFloat(); setColor(ui.cPrimary)
                    }
                }, LinearLayout.LayoutParams(0, ui.dp(8), (kc.count / maxV.toFloat()).coerceIn(0.03f, 1f)))
                // The spacer weight is 1 minus the unclamped ratio. A zero count therefore gets
                // weights of 0.03 and 1.0, which leaves a sliver of bar visible.
                addView(View(ctx),
                    LinearLayout.LayoutParams(0, ui.dp(8), (1f - kc.count / maxV.toFloat()).coerceAtLeast(0f)))
                addView(TextView(ctx).apply {
                    text = n(kc.count); textSize = 12f
                    setTextColor(ui.cMuted); gravity = Gravity.END
                }, LinearLayout.LayoutParams(ui.dp(56), LinearLayout.LayoutParams.WRAP_CONTENT))
            })
        }
        return col
    }

    /**
     * The key is read as a zero-based index and shown one-based, so "0" becomes button 1.
     * Non-numeric keys count as 0 and also show 1.
     */
    fun button(key: String): String =
        ctx.getString(ResourceIds.push_v2_stats_btn_n, (key.toIntOrNull() ?: 0) + 1)

    fun legend(): TextView = ui.note(ctx.getString(ResourceIds.push_v2_stats_legend))

    /**
     * "??" and the empty code map to the unknown text. Other codes use the country name in the
     * default locale, falling back to the code itself when that name is blank.
     */
    fun country(code: String): String = if (code == "??" || code == "") ctx.getString(ResourceIds.push_v2_stats_unknown)
        else java.util.Locale("", code).displayCountry.ifBlank { code }

    /** Format [v] with locale thousand-separators (12345 -> "12,345"). */
    fun n(v: Int): String = nf.format(v)

    /** Format a percentage in the default locale (one decimal), "0%" if zero. */
    fun pct(v: Double): String =
        if (v == 0.0) "0%" else String.format(java.util.Locale.getDefault(), "%.1f%%", v)

    /**
     * Lays out two rows of two tiles. The blocked tile's number switches to the warning colour
     * only when blocked is above 0.
     */
    fun tiles(s: AppMintPushClient.SendStats): LinearLayout {
        val grid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Row 1: received and opened.
        grid.addView(row(
            tile(
                n(s.received), ctx.getString(ResourceIds.push_v2_stats_received), ctx.getString(ResourceIds.push_v2_stats_received_sub),
                ui.cInk,
            ),
            tile(
                n(s.opened), ctx.getString(ResourceIds.push_v2_stats_opened), ctx.getString(ResourceIds.push_v2_stats_opened_sub, pct(s.openRate)),
                ui.cPrimary,
            ),
        ))
        // Row 2: clicked and blocked.
        grid.addView(row(
            tile(
                n(s.clicked), ctx.getString(ResourceIds.push_v2_stats_clicked), ctx.getString(ResourceIds.push_v2_stats_clicked_sub, pct(s.clickRate)),
                ui.cSuccess,
            ),
            tile(
                n(s.blocked), ctx.getString(ResourceIds.push_v2_stats_blocked),
                ctx.getString(ResourceIds.push_v2_stats_blocked_sub, pct(s.blockedRate)),
                if (s.blocked > 0) ui.cWarning else ui.cMuted,
            ),
        ))
        return grid
    }

    /**
     * Both children take zero width with weight 1, so they split the row equally. Their 5dp inner
     * margins meet to form a 10dp gap.
     */
    private fun row(a: View, b: View): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(a, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = ui.dp(5)
        })
        addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = ui.dp(5)
        })
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(10) }
    }

    /**
     * Builds a rounded, outlined surface card with the big number in the given colour, a label,
     * and a muted sub-line.
     */
    private fun tile(big: String, label: String, sub: String, color: Int): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = ui.dp(14).toFloat(); setColor(ui.cSurface); setStroke(ui.dp(1), ui.cOutline)
            }
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            addView(TextView(ctx).apply {
                text = big; textSize = 22f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); setTextColor(color)
            })
            addView(TextView(ctx).apply {
                text = label; textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextColor(ui.cInk)
            })
            addView(TextView(ctx).apply { text = sub; textSize = 11.5f; setTextColor(ui.cMuted) })
        }
}
