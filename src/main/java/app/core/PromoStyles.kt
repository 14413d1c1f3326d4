package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle

/**
 * The screenshot studio's looks: a caption style (background, device frame), the layout of a
 * captioned store screenshot (caption on top, device below) and the social boards (icon, name,
 * tagline and up to three phones).
 */
object PromoStyles {

    /** The studio's style; the background picture is a stored file path ("" for none). */
    class CaptionStyle(
        private var kind: BackgroundKind = BackgroundKind.BRAND_GRADIENT,
        private var path: String = "",
        var frame: FrameStyle = FrameStyle.MIDNIGHT,
    ) {
        fun backgroundKind(): BackgroundKind = kind
        fun setBackgroundKind(k: BackgroundKind) { kind = k }
        fun backgroundPath(): String = path
        fun setBackgroundPath(p: String) { path = p }
    }

    /** How a social board places the app: [CLASSIC] name and tagline over the phones, [FEATURE] the feature graphic on top. */
    enum class SocialBadge(val key: String) {
        CLASSIC("classic"), FEATURE("feature");

        companion object {
            fun fromKey(key: String?): SocialBadge = values().firstOrNull { it.key == key } ?: CLASSIC
        }
    }

    /** Fractions of the canvas height: the caption band, and the device's top and height. */
    data class ShotLayout(val captionHeight: Float, val deviceTop: Float, val deviceHeight: Float)

    /** Tablets have room for a taller caption band above a wider device. */
    fun layoutFor(spec: DeviceSpec.CanvasSpec): ShotLayout =
        if (spec == DeviceSpec.CanvasSpec.PHONE) ShotLayout(0.2f, 0.24f, 0.84f) else ShotLayout(0.18f, 0.22f, 0.86f)

    /** One store screenshot of [w]×[h]: background, [caption] in the top band, the [shot] in a phone below. */
    fun drawShot(
        c: Canvas, w: Int, h: Int, layout: ShotLayout, style: CaptionStyle, profile: PromoteProfile,
        shot: Bitmap?, caption: String, bg: Bitmap?,
    ) {
        val fw = w.toFloat()
        val fh = h.toFloat()
        BackgroundType.paintBackground(c, style.backgroundKind(), profile, fw, fh, bg)
        val band = RectF(fw * 0.08f, fh * 0.04f, fw * 0.92f, fh * layout.captionHeight)
        BackgroundType.drawText(c, caption, band, band.height() * 0.32f, BackgroundType.textColorOn(style.backgroundKind()), 800, maxLines = 2)
        val dh = fh * layout.deviceHeight
        val dw = minOf(dh / 2.05f, fw * 0.86f)
        val top = fh * layout.deviceTop
        BackgroundType.drawDevice(c, shot, RectF((fw - dw) / 2, top, (fw + dw) / 2, top + dh), style.frame)
    }

    /**
     * A social board of [w]×[h]: the icon, app name and [tag] (or the [feature] graphic with the
     * FEATURE badge), above up to three phones with [shots].
     */
    fun drawStoreBoard(
        c: Canvas, w: Int, h: Int, soc: SocialBadge, style: CaptionStyle, profile: PromoteProfile,
        icon: Bitmap?, shots: List<Bitmap>, feature: Bitmap?, tag: String, bg: Bitmap?,
    ) {
        val fw = w.toFloat()
        val fh = h.toFloat()
        BackgroundType.paintBackground(c, style.backgroundKind(), profile, fw, fh, bg)
        val ink = BackgroundType.textColorOn(style.backgroundKind())
        val headH = fh * 0.3f
        if (soc == SocialBadge.FEATURE && feature != null) {
            val fwid = fw * 0.84f
            val fht = minOf(fwid * feature.height / feature.width, headH * 0.9f)
            val dst = RectF((fw - fwid) / 2, fh * 0.04f, (fw + fwid) / 2, fh * 0.04f + fht)
            c.drawBitmap(feature, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            val side = headH * 0.45f
            BackgroundType.drawIcon(c, icon, RectF(fw * 0.08f, fh * 0.05f, fw * 0.08f + side, fh * 0.05f + side), profile)
            val textLeft = fw * 0.08f + side + fw * 0.04f
            BackgroundType.drawText(c, profile.appName, RectF(textLeft, fh * 0.05f, fw * 0.92f, fh * 0.05f + side),
                side * 0.5f, ink, 800, android.text.Layout.Alignment.ALIGN_NORMAL)
            BackgroundType.drawText(c, tag, RectF(fw * 0.08f, fh * 0.06f + side, fw * 0.92f, headH),
                side * 0.3f, ink, 500, android.text.Layout.Alignment.ALIGN_NORMAL, 2)
        }
        val phones = shots.take(3).ifEmpty { listOf(null) }
        val areaTop = headH + fh * 0.03f
        val dh = (fh - areaTop) * 0.95f
        val dw = minOf(dh / 2.05f, fw * 0.9f / phones.size)
        val gap = (fw - dw * phones.size) / (phones.size + 1)
        phones.forEachIndexed { i, shot ->
            val left = gap + i * (dw + gap)
            BackgroundType.drawDevice(c, shot, RectF(left, areaTop, left + dw, areaTop + dh), style.frame)
        }
    }

    /** The social image of [ratio]: a store board at the ratio's size. */
    fun renderSocial(
        ratio: DeviceSpec.AspectRatio, layout: SocialBadge, st: CaptionStyle, profile: PromoteProfile, icon: Bitmap?,
        shots: List<Bitmap>, featureBmp: Bitmap?, tag: String, bgPreview: Bitmap?,
    ): Bitmap {
        val out = Bitmap.createBitmap(ratio.width, ratio.height, Bitmap.Config.ARGB_8888)
        drawStoreBoard(Canvas(out), ratio.width, ratio.height, layout, st, profile, icon, shots, featureBmp, tag, bgPreview)
        return out
    }
}

/** Full-size store screenshots in the studio's style. */
object PromoStyleRenderer {
    val instance: PromoStyleRenderer get() = this

    /** The [spec]-sized screenshot of [shot] with [caption]. */
    fun render(
        spec: DeviceSpec.CanvasSpec, style: PromoStyles.CaptionStyle, profile: PromoteProfile, shot: Bitmap?,
        caption: String, bgBitmap: Bitmap?,
    ): Bitmap {
        val out = Bitmap.createBitmap(spec.width, spec.height, Bitmap.Config.ARGB_8888)
        PromoStyles.drawShot(Canvas(out), spec.width, spec.height, PromoStyles.layoutFor(spec), style, profile, shot, caption, bgBitmap)
        return out
    }
}
