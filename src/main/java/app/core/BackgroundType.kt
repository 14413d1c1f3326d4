package app.core

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

/** Drawing helpers of the promo graphics (icons, logos, fitted text) and pixel access. */
object BackgroundType {
    val DEFAULT: BackgroundType get() = this
    val instance: BackgroundType get() = this

    /** The bitmap's ARGB pixels, row by row. */
    fun pixelsOf(bmp: Bitmap): IntArray =
        IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }

    /** [src] scaled to cover [dst] and clipped to a rounded rectangle of [radius]. */
    private fun drawCover(c: Canvas, src: Bitmap, dst: RectF, radius: Float) {
        val scale = maxOf(dst.width() / src.width, dst.height() / src.height)
        val m = Matrix().apply {
            setScale(scale, scale)
            postTranslate(dst.left + (dst.width() - src.width * scale) / 2, dst.top + (dst.height() - src.height * scale) / 2)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(m) }
        }
        c.drawRoundRect(dst, radius, radius, paint)
    }

    /** The app icon in [rect] (rounded), or the app's initial on its primary colour when there is none. */
    fun drawIcon(c: Canvas, icon: Bitmap?, rect: RectF, profile: PromoteProfile) {
        val radius = rect.width() * 0.22f
        if (icon != null) { drawCover(c, icon, rect, radius); return }
        val fill = PromoteProfile.toArgb(profile.primaryColor)
        c.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill })
        val initial = profile.appName.trim().take(1).uppercase().ifEmpty { "A" }
        drawText(c, initial, RectF(rect.left, rect.top + rect.height() * 0.2f, rect.right, rect.bottom - rect.height() * 0.2f),
            rect.height() * 0.5f, PromoteProfile.toArgb(PromoteProfile.contrastingText(profile.primaryColor)), 800)
    }

    /** A logo scaled into [rect] with corners rounded by [radius]; nothing when [logo] is null. */
    fun drawLogo(c: Canvas, logo: Bitmap?, rect: RectF, radius: Float) {
        if (logo != null) drawCover(c, logo, rect, radius)
    }

    /**
     * [text] laid out in [rect] at [sizePx] (shrunk until it fits [maxLines] lines and the rect's
     * height; the last line is ellipsized), vertically centred.
     */
    fun drawText(
        c: Canvas, text: String, rect: RectF, sizePx: Float, color: Int, weight: Int,
        align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER, maxLines: Int = 1,
    ) {
        if (text.isBlank()) return
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = Typeface.create(Typeface.DEFAULT, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }
        val width = rect.width().toInt().coerceAtLeast(1)
        var size = sizePx
        var layout: StaticLayout
        while (true) {
            paint.textSize = size
            layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(align).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false).build()
            val fitsWidth = maxLines > 1 || paint.measureText(text) <= width
            if ((layout.height <= rect.height() && fitsWidth) || size <= 10f) break
            size *= 0.92f
        }
        c.save()
        c.translate(rect.left, rect.top + (rect.height() - layout.height) / 2f)
        layout.draw(c)
        c.restore()
    }

}
