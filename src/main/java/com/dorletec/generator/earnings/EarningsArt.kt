/*
 * Paints the widget's art into fresh ARGB_8888 bitmaps, one new bitmap per call with no state kept
 * between calls. card clips to a rounded rectangle and layers a diagonal three-stop gradient, two
 * radial glows and a top sheen, then adds an outline in light themes. curve maps values into a
 * padded drawing area and builds a smooth path with monotonePath. It then draws a gradient fill
 * under the path, the stroked line and a haloed dot on the last point.
 */
package com.dorletec.generator.earnings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Everything about this widget painted into bitmaps: the card background with
 * its gradients and glow orbs, and the earnings curve.
 */
object EarningsArt {

    /** The card surface with its own ambient lighting baked in. */
    fun card(theme: WidgetTheme, w: Int, h: Int, radius: Float): Bitmap {
        // createBitmap rejects zero or negative sizes, so each side is raised to at least 1 pixel.
        val bitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val clip = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        // The save lets the restore below drop the rounded clip, so the light-mode outline is
        // drawn unclipped.
        canvas.save()
        canvas.clipPath(clip)

        canvas.drawRect(
            rect,
            Paint().apply {
                // theme.bg must hold exactly three colors, matching the three stop positions, or
                // LinearGradient throws.
                shader = LinearGradient(
                    0f,
                    0f,
                    w.toFloat(),
                    h.toFloat(),
                    theme.bg,
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP,
                )
            },
        )

        // Two soft light sources.
        val span = max(w, h).toFloat()
        // Glow radii scale with the longer side. For a 400×200 card, span is 400, so the first
        // glow sits at (368, 10) with radius 248.
        cardGlow(canvas, w * 0.92f, h * 0.05f, span * 0.62f, theme.glowA)
        cardGlow(canvas, w * 0.05f, h * 1.02f, span * 0.55f, theme.glowB)

        // The sheen covers the top 45% of the card in white that fades to fully transparent at its
        // lower edge.
        canvas.drawRect(
            0f,
            0f,
            w.toFloat(),
            h * 0.45f,
            Paint().apply {
                shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    h * 0.45f,
                    0x14ffffff,
                    0x00ffffff,
                    Shader.TileMode.CLAMP,
                )
            },
        )
        canvas.restore()

        if (theme.light) {
            // Light mode gets a thin edge around the card.
            canvas.drawRoundRect(
                RectF(1f, 1f, w - 1f, h - 1f),
                radius,
                radius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 2f
                    color = 0x1F0F172A
                },
            )
        }
        return bitmap
    }

    private fun cardGlow(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        canvas.drawCircle(
            cx,
            cy,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient keeps the color's RGB and sets alpha to zero at the rim, so each
                // glow fades out without a hard circle edge.
                shader = RadialGradient(cx, cy, radius, color, color and 0x00ffffff, Shader.TileMode.CLAMP)
            },
        )
    }

    /**
     * The daily earnings chart. A smooth (monotone cubic) curve with a gradient
     * fill under it and a highlighted last point.
     */
    fun curve(values: List<Long>, w: Int, h: Int, line: Int, density: Float, fillAlpha: Int = 85): Bitmap {
        val bitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // With fewer than two values the bitmap stays blank. Both the x spacing below and
        // monotonePath need at least two points.
        if (values.size < 2) return bitmap

        val canvas = Canvas(bitmap)
        val stroke = 2.4f * density
        val dot = 3.6f * density

        // Leave a little room so the line and its end dot never get clipped by
        // the view edge.
        val top = stroke + dot
        // Insets keep the stroke and the end dot inside the bitmap. The right side also reserves
        // the dot's radius.
        val bottom = h.toFloat() - stroke
        val left = stroke
        val right = w.toFloat() - stroke - dot

        // A flat run of zeros sits on the baseline.
        val peak = values.maxOrNull()?.coerceAtLeast(1L) ?: 1L

        // Points are spaced evenly. Five values over left 0 and right 100 give x = 0, 25, 50, 75,
        // 100.
        val xs = FloatArray(values.size) { i -> left + (right - left) * i / (values.size - 1) }
        // The largest value reaches top and zero lands on bottom. With a peak of 100, a value of
        // 50 sits halfway between them.
        val ys = FloatArray(values.size) { i -> bottom - (bottom - top) * (values[i] / peak.toFloat()) }

        val path = monotonePath(xs, ys)

        // The fill closes down to the bitmap's bottom edge h, below the padded bottom, so no gap
        // shows under the line.
        val fill = Path(path).apply {
            lineTo(xs.last(), h.toFloat())
            lineTo(xs.first(), h.toFloat())
            close()
        }
        canvas.drawPath(
            fill,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The line color's alpha is replaced by fillAlpha, which is used as a 0–255 alpha.
                // The gradient fades to fully transparent at the bottom.
                val solid = (line and 0x00ffffff) or (fillAlpha shl 24)
                shader = LinearGradient(
                    0f,
                    top,
                    0f,
                    h.toFloat(),
                    solid,
                    line and 0x00ffffff,
                    Shader.TileMode.CLAMP,
                )
            },
        )

        canvas.drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
                color = line
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            },
        )

        val lx = xs.last()
        val ly = ys.last()
        // The translucent halo, 1.9 times the dot radius, is drawn first so the solid dot paints
        // over it.
        canvas.drawCircle(lx, ly, dot * 1.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40000000 or (line and 0x00ffffff) })
        canvas.drawCircle(lx, ly, dot, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line })
        return bitmap
    }

    /**
     * Fritsch-Carlson monotone cubic, so the curve stays between neighbouring
     * points instead of overshooting them.
     */
    internal fun monotonePath(xs: FloatArray, ys: FloatArray): Path {
        val n = xs.size
        // step holds the secant slope of each segment between neighbouring points.
        val step = FloatArray(n - 1) { (ys[it + 1] - ys[it]) / (xs[it + 1] - xs[it]) }
        val tan = FloatArray(n)
        tan[0] = step[0]
        tan[n - 1] = step[n - 2]
        for (i in 1 until n - 1) {
            // Where the neighbouring slopes change sign or one is zero, the tangent is flattened
            // so the point becomes a flat peak or valley.
            tan[i] = if (step[i - 1] * step[i] <= 0f) 0f else (step[i - 1] + step[i]) / 2f
        }
        for (i in step.indices) {
            // A level segment forces both of its end tangents to zero, keeping that stretch
            // straight.
            if (step[i] == 0f) {
                tan[i] = 0f
                tan[i + 1] = 0f
                continue
            }
            val a = tan[i] / step[i]
            val b = tan[i + 1] / step[i]
            val s = a * a + b * b
            // Tangents are scaled back onto the circle a²+b²=9 to prevent overshoot. For a=b=3,
            // s=18 and t≈0.707, so each ratio becomes about 2.12.
            if (s > 9f) {
                val t = 3f / sqrt(s)
                tan[i] = t * a * step[i]
                tan[i + 1] = t * b * step[i]
            }
        }

        val path = Path()
        path.moveTo(xs[0], ys[0])
        for (i in 0 until n - 1) {
            // Each Hermite segment becomes a cubic Bézier whose control points sit a third of the
            // interval in from each end, offset by tangent times that third.
            val seg = (xs[i + 1] - xs[i]) / 3f
            path.cubicTo(
                xs[i] + seg,
                ys[i] + tan[i] * seg,
                xs[i + 1] - seg,
                ys[i + 1] - tan[i + 1] * seg,
                xs[i + 1],
                ys[i + 1],
            )
        }
        return path
    }
}
