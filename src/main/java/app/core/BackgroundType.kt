package app.core

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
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

    /** The backgrounds a promo graphic can have; [IMAGE] is a picture the user picked. */
    enum class BackgroundKind(val key: String) {
        BRAND_MESH("mesh"), BRAND_GRADIENT("gradient"), BRAND_SOLID("solid"), MIDNIGHT("midnight"),
        LIGHT("light"), SUNSET("sunset"), OCEAN("ocean"), MINT("mint"), IMAGE("image");

        /** Whether text on this background is drawn dark. */
        val isLight: Boolean get() = this == LIGHT || this == MINT

        companion object {
            /** An unknown key gives [BRAND_MESH]. */
            fun fromKey(key: String?): BackgroundKind = values().firstOrNull { it.key == key } ?: BRAND_MESH
        }
    }

    /** Device frames drawn around a screenshot; [FRAMELESS] draws the screenshot with rounded corners only. */
    enum class FrameStyle(val key: String, val body: Int, val edge: Int) {
        MIDNIGHT("midnight", 0xFF0B1220.toInt(), 0xFF334155.toInt()),
        SILVER("silver", 0xFFD7DBE0.toInt(), 0xFFF8FAFC.toInt()),
        CLAY("clay", 0xFFE8D5C4.toInt(), 0xFFF5EBE0.toInt()),
        FRAMELESS("frameless", 0, 0);

        companion object {
            /** An unknown key gives [MIDNIGHT]. */
            fun fromKey(key: String?): FrameStyle = values().firstOrNull { it.key == key } ?: MIDNIGHT
        }
    }

    /** Fills [w]×[h] with [kind] in the profile's colours; [IMAGE] covers it with [image] (the mesh when there is none). */
    fun paintBackground(c: Canvas, kind: BackgroundKind, profile: PromoteProfile, w: Float, h: Float, image: Bitmap?) {
        val primary = PromoteProfile.toArgb(profile.primaryColor)
        val accent = PromoteProfile.toArgb(profile.accentColor)
        val dark = PromoteProfile.toArgb(profile.backgroundColor)
        val rect = RectF(0f, 0f, w, h)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        fun linear(a: Int, b: Int) {
            p.shader = LinearGradient(0f, 0f, w, h, a, b, Shader.TileMode.CLAMP)
            c.drawRect(rect, p)
            p.shader = null
        }
        when (kind) {
            BackgroundKind.IMAGE -> if (image != null) drawCover(c, image, rect, 0f) else paintBackground(c, BackgroundKind.BRAND_MESH, profile, w, h, null)
            BackgroundKind.BRAND_SOLID -> c.drawColor(primary)
            BackgroundKind.BRAND_GRADIENT -> linear(primary, accent)
            BackgroundKind.MIDNIGHT -> linear(0xFF0B1220.toInt(), 0xFF1E293B.toInt())
            BackgroundKind.LIGHT -> linear(0xFFF8FAFC.toInt(), 0xFFE2E8F0.toInt())
            BackgroundKind.SUNSET -> linear(0xFFF97316.toInt(), 0xFFDB2777.toInt())
            BackgroundKind.OCEAN -> linear(0xFF0EA5E9.toInt(), 0xFF1E3A8A.toInt())
            BackgroundKind.MINT -> linear(0xFFD1FAE5.toInt(), 0xFF6EE7B7.toInt())
            BackgroundKind.BRAND_MESH -> {
                c.drawColor(dark)
                val r = maxOf(w, h) * 0.7f
                listOf(Triple(w * 0.15f, h * 0.2f, primary), Triple(w * 0.85f, h * 0.85f, accent)).forEach { (x, y, col) ->
                    p.shader = RadialGradient(x, y, r, col, col and 0x00FFFFFF, Shader.TileMode.CLAMP)
                    c.drawRect(rect, p)
                }
                p.shader = null
            }
        }
    }

    /** The text colour that reads on [kind]: near-black on light backgrounds, else white. */
    fun textColorOn(kind: BackgroundKind): Int = if (kind.isLight) 0xFF0B1220.toInt() else Color.WHITE

    /**
     * A phone of [frame] style in [rect] showing [shot] on its screen (a plain dark screen when
     * there is none).
     */
    fun drawDevice(c: Canvas, shot: Bitmap?, rect: RectF, frame: FrameStyle) {
        val radius = rect.width() * 0.12f
        val screen = if (frame == FrameStyle.FRAMELESS) RectF(rect) else {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = frame.body }
            c.drawRoundRect(rect, radius, radius, p)
            p.style = Paint.Style.STROKE
            p.strokeWidth = rect.width() * 0.012f
            p.color = frame.edge
            c.drawRoundRect(rect, radius, radius, p)
            val bezel = rect.width() * 0.045f
            RectF(rect.left + bezel, rect.top + bezel, rect.right - bezel, rect.bottom - bezel)
        }
        val screenRadius = if (frame == FrameStyle.FRAMELESS) radius else radius * 0.75f
        if (shot != null) drawCover(c, shot, screen, screenRadius)
        else c.drawRoundRect(screen, screenRadius, screenRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1F2937.toInt() })
    }
}
