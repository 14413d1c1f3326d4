/*
 * Pairs each template spec, in renderer order, with a thumbnail built from the current design's
 * style and content and the canvas's screenshot and background.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.PromoteProfile
import app.core.Template

// Each template is drawn at full feature-graphic size, then scaled down to a thumbnail.
internal fun renderTemplateThumbs(
    activity: FeatureGraphicActivity,
    profile: PromoteProfile,
    icon: Bitmap?
): List<Pair<Template.TemplateSpec, Bitmap>> {
    return Template.Renderer.templates().map { spec ->
        val c = Template.Renderer.createDesign(spec.id, profile, activity.design.style())
        c.applyContent(activity.design.content())
        val out = Bitmap.createBitmap(1024, 500, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        Template.Renderer.draw(canvas, c, profile, icon, activity.canvasView.screenshot, activity.canvasView.bgImage)
        // 256x125 keeps the exact 1024:500 ratio, both being 2.048.
        val scaled = Bitmap.createScaledBitmap(out, 256, 125, true)
        // The full-size bitmap is freed at once because only the thumbnail is kept.
        out.recycle()
        spec to scaled
    }
}
