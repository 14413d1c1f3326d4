package com.dorletec.generator.ui.templates

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Wraps children onto new lines when they run out of width. Children keep
 *  their measured size; [hGap] and [vGap] separate them horizontally and
 *  vertically. */
class FlowRow(context: Context, private val hGap: Int, private val vGap: Int) :
    ViewGroup(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        val maxW = (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
            .coerceAtLeast(0)
        // With an UNSPECIFIED width (e.g. a horizontal scroll parent) there is
        // no width to wrap against, so children stay on a single line.
        val wrap = mode != MeasureSpec.UNSPECIFIED
        // Children are capped at the row's content width when wrapping, so one child never exceeds
        // a line.
        val childSpec = if (wrap) {
            View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        // Children take their natural height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var lineW = 0
        var lineH = 0
        var totalW = 0
        var totalH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            c.measure(childSpec, heightSpec)
            // A child starts a new line only if the line already holds one, so an over-wide child
            // gets a line to itself. For example, with maxW 100, hGap 10 and children 40, 40, 40,
            // the first two fit (50 + 40 = 90) and the third wraps (100 + 40 > 100).
            if (wrap && lineW > 0 && lineW + c.measuredWidth > maxW) {
                totalH += lineH + vGap
                lineW = 0
                lineH = 0
            }
            lineW += c.measuredWidth
            // Width is recorded before the trailing gap is added, so a line's last gap is not
            // counted.
            totalW = maxOf(totalW, lineW)
            // The gap is added after each child, so the next overflow check includes it.
            lineW += hGap
            lineH = maxOf(lineH, c.measuredHeight)
        }
        totalH += lineH
        val measuredW = when (mode) {
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(widthMeasureSpec)
            else -> totalW + paddingLeft + paddingRight
        }
        setMeasuredDimension(
            View.resolveSize(measuredW, widthMeasureSpec),
            View.resolveSize(totalH + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = (r - l - paddingLeft - paddingRight).coerceAtLeast(0)
        // RTL: anchor each line at the right edge and grow leftward; only the
        // horizontal placement flips, lines still stack top to bottom.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var y = 0
        var x = 0
        var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val w = c.measuredWidth
            val h = c.measuredHeight
            // Uses the same break rule as onMeasure, so placed lines match the measured height.
            if (x > 0 && x + w > maxW) {
                y += lineH + vGap
                x = 0
                lineH = 0
            }
            // In RTL, x is measured from the right content edge.
            val left = if (rtl) (r - l - paddingRight) - x - w else paddingLeft + x
            c.layout(left, paddingTop + y, left + w, paddingTop + y + h)
            x += w + hGap
            lineH = maxOf(lineH, h)
        }
    }
}
