/*
 * Draws a print poster into a fixed 1240×1748 bitmap: an accent bar, the icon, a title, an
 * optional headline, a centred QR code scaled to about 760 px, and two caption lines placed below
 * the code. renderQrBitmap paints the code module by module, with a four-module light margin and
 * an optional logo badge. toSvg emits the same geometry as vector paths. isReadable and
 * contrastRatio check a dark/light colour pair with the relative-luminance contrast formula.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout

object QrPosterRenderer {
    fun renderPoster(
        profile: PromoteProfile,
        icon: Bitmap?,
        qr: QrCode,
        url: String,
        headline: String,
        getItOn: String,
        dark: Int,
        light: Int,
        logo: Bitmap?
    ): Bitmap {
        // Every layout coordinate below is an absolute pixel position within this canvas.
        val width = 1240
        val height = 1748

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // accent bar
        val bar = Paint().apply { color = PromoteProfile.toArgb(profile.primaryColor) }
        canvas.drawRect(0f, 0f, width.toFloat(), 26f, bar)

        // icon
        BackgroundType.DEFAULT.drawIcon(
            canvas, icon,
            RectF(width / 2f - 220f / 2, 120f, width / 2f + 220f / 2, 340f),
            profile
        )
        // title
        BackgroundType.DEFAULT.drawText(
            canvas, profile.description,
            RectF(80f, 380f, width - 80f, 490f),
            86f, 0xFF0B1220.toInt(), 800,
            maxLines = 1
        )
        // A blank headline is skipped, but the QR code still starts at 650 either way.
        if (headline.isNotBlank()) {
            BackgroundType.DEFAULT.drawText(
                canvas, headline,
                RectF(110f, 500f, width - 110f, 610f),
                44f, 0xFF334155.toInt(), 500,
                maxLines = 2
            )
        }

        // QR print render
        val scale = computeScale(qr, 760)
        // Example: a 25-module code gets scale 760 / 33 = 23, so the QR bitmap is 33 × 23 = 759 px
        // square.
        val printQr = renderQrBitmap(qr, scale, dark, light, logo)
        val qrLeft = (width - printQr.width) / 2f
        val qrTop = 650f
        canvas.drawBitmap(printQr, qrLeft, qrTop, null)

        // The captions follow the QR bitmap's actual height, so they move with module count and
        // scale.
        val afterQr = qrTop + printQr.height + 30f
        BackgroundType.DEFAULT.drawText(
            canvas, getItOn,
            RectF(80f, afterQr, width - 80f, afterQr + 70f),
            50f, 0xFF0B1220.toInt(), 700,
            maxLines = 1
        )
        BackgroundType.DEFAULT.drawText(
            canvas, url.removePrefix("https://"),
            RectF(60f, afterQr + 80f, width - 60f, afterQr + 160f),
            30f, 0xFF475569.toInt(), 400,
            align = Layout.Alignment.ALIGN_CENTER, maxLines = 2
        )

        // The QR pixels have already been drawn onto the poster, so this bitmap is no longer
        // needed.
        printQr.recycle()
        // The white fill at the start covers every pixel, so the result can be marked opaque.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Returns true only when dark has the lower luminance and the pair reaches a contrast ratio of
     * 4.5, the WCAG AA level for normal text.
     */
    fun isReadable(dark: String, light: String): Boolean {
        return PromoteProfile.relativeLuminance(dark) <
               PromoteProfile.relativeLuminance(light) &&
               contrastRatio(dark, light) >= 4.5
    }

    fun contrastRatio(a: String, b: String): Double {
        val ld = PromoteProfile.relativeLuminance(a)
        val lb = PromoteProfile.relativeLuminance(b)
        // Example: luminances 1.0 and 0.0 give 1.05 / 0.05 = 21, the maximum; two equal colours
        // give 1.
        return (maxOf(ld, lb) + 0.05) / (minOf(ld, lb) + 0.05)
    }

    private fun drawLogoBadge(c: Canvas, qr: QrCode, scale: Int, light: Int, logo: Bitmap?) {
        // size leaves out the quiet zone, so cx = size/2 + 4·scale is the centre of the full
        // bitmap including its four-module margin.
        val size = qr.size * scale
        // The logo spans 24% of the code's width, and its backing badge adds 12% of that as
        // padding on each side.
        val logoSize = size * 0.24f
        val cx = size / 2f + 4 * scale
        val pad = logoSize * 0.12f
        c.drawRoundRect(
            RectF(cx - logoSize / 2 - pad, cx - logoSize / 2 - pad,
                  cx + logoSize / 2 + pad, cx + logoSize / 2 + pad),
            pad * 1.6f, pad * 1.6f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = light or Color.BLACK
            }
        )
        BackgroundType.DEFAULT.drawLogo(c, logo, RectF(
            cx - logoSize / 2, cx - logoSize / 2,
            cx + logoSize / 2, cx + logoSize / 2
        ), logoSize * 0.2f)
    }

    /**
     * Pixels per module: the target divided by the module count plus 8 margin modules. It never
     * goes below 1, so a very large code can exceed targetPx.
     */
    fun computeScale(qr: QrCode, targetPx: Int): Int =
        maxOf(1, targetPx / (qr.size + 8))

    fun qrPixelSize(qr: QrCode, scale: Int): Int =
        (qr.size + 8) * scale

    fun renderQrBitmap(qr: QrCode, scale: Int, dark: Int, light: Int, logo: Bitmap?): Bitmap {
        val size = qrPixelSize(qr, scale)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // OR-ing with Color.BLACK forces the alpha to 0xFF, so the colour is opaque even if the
        // given int has no alpha.
        bitmap.eraseColor(light or Color.BLACK)

        // One pixel row is reused for each module row. It is reset to light, dark modules are
        // painted at offset (x+4)·scale, and the row is then copied scale times.
        val row = IntArray(size)
        for (y in 0 until qr.size) {
            row.fill(light or Color.BLACK)
            for (x in 0 until qr.size) {
                if (qr.isDark(x, y)) {
                    // Example: with scale 23, module x = 0 fills columns 92 to 114.
                    row.fill(dark or Color.BLACK, (x + 4) * scale, (x + 4) * scale + scale)
                }
            }
            // Quiet-zone rows above and below the code are never written here; eraseColor has
            // already made them light.
            for (i in 0 until scale) {
                bitmap.setPixels(row, 0, size, 0, (y + 4) * scale + i, size, 1)
            }
        }

        // The badge is painted after the modules, so it covers the centre of the code.
        logo?.let { drawLogoBadge(Canvas(bitmap), qr, scale, light, it) }
        return bitmap
    }

    fun toSvg(qr: QrCode, dark: String, light: String): String {
        // SVG units are modules: the viewBox includes the 4-module margin on each side and is
        // displayed at 10 px per module.
        val size = qr.size + 8
        val sb = StringBuilder()
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                if (qr.isDark(x, y)) {
                    // Each dark module becomes a 1×1 square subpath, shifted by the margin.
                    sb.append("M${x + 4},${y + 4}h1v1h-1z")
                }
            }
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $size $size" width="${size * 10}" height="${size * 10}" shape-rendering="crispEdges">
<rect width="$size" height="$size" fill="$light"/>
<path d="$sb" fill="$dark"/>
</svg>
"""
    }
}
