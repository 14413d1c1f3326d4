/*
 * Builds preview thumbnails by drawing each full-size layout onto a small bitmap through a scaled
 * canvas. In play mode each shot's caption is looked up by its key; otherwise each aspect ratio
 * gets one board combining all shots.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import android.graphics.Canvas
import app.core.DeviceSpec
import app.core.PromoStyles
import app.core.PromoteProfile

/** Renders the preview thumbnails, [thumbH] pixels tall: in play mode one per
 *  shot (or a single empty one when there are no shots), otherwise one store
 *  board per aspect ratio, labelled by [ScreenshotStudioActivity.formatLabel]. */
internal fun buildPreviewShots(
    activity: ScreenshotStudioActivity,
    shots: List<Pair<String, Bitmap>>,
    thumbH: Int,
    spec: DeviceSpec.CanvasSpec,
    style: PromoStyles.CaptionStyle,
    profile: PromoteProfile,
    captions: HashMap<String, String>,
    bg: Bitmap?,
    soc: PromoStyles.SocialBadge,
    ic: Bitmap?,
    feature: Bitmap?,
    tag: String,
): List<Pair<String, Bitmap>> {
    if (activity.mode == "play") {
        // An empty shot list still yields one entry with an empty key and no bitmap, so the layout
        // is previewed without a screenshot.
        val entries = shots.ifEmpty { listOf("" to null) }
        return entries.map { (key, shot) ->
            val s = thumbH.toFloat() / spec.height
            val th = Bitmap.createBitmap(
                (spec.width * s).toInt().coerceAtLeast(1), thumbH,
                Bitmap.Config.ARGB_8888,
            )
            val c = Canvas(th)
            // Scaling the canvas lets drawShot work in full spec coordinates while pixels land in
            // the thumbnail.
            c.scale(s, s)
            PromoStyles.drawShot(
                c, spec.width, spec.height, PromoStyles.layoutFor(spec),
                style, profile, shot, captions[key].orEmpty(), bg,
            )
            key to th
        }
    }
    return DeviceSpec.AspectRatio.values().map { ar ->
        val s = thumbH.toFloat() / ar.height
        val th = Bitmap.createBitmap(
            (ar.width * s).toInt().coerceAtLeast(1), thumbH,
            Bitmap.Config.ARGB_8888,
        )
        val c = Canvas(th)
        c.scale(s, s)
        PromoStyles.drawStoreBoard(
            c, ar.width, ar.height, soc, style, profile, ic,
            shots.map { it.second }, feature, tag, bg,
        )
        activity.formatLabel(ar) to th
    }
}
