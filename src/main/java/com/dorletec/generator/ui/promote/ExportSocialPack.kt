/*
 * Renders one social image per aspect ratio from up to three screenshots, the package's feature
 * graphic and an optional background image. Each image is written as a PNG into a freshly cleared
 * social folder and exported right away. The captions text, when present, is packed into a zip
 * with the PNGs, and that zip is exported last. The outcome holds every export entry but lists
 * only the PNG files as paths.
 */
package com.dorletec.generator.ui.promote

import app.core.BackgroundType
import app.core.BitmapLoader
import app.core.DeviceSpec
import app.core.ExportHelper
import app.core.PngEncoder
import app.core.PromoStyles
import app.core.ResourceIds
import java.io.File
import java.io.FileOutputStream

internal suspend fun ScreenshotStudioActivity.exportSocialPack(
    files: List<File>,
    st: PromoStyles.CaptionStyle,
    captionText: String,
    layout: PromoStyles.SocialBadge,
    tag: String,
    onProgress: (String, Int) -> Unit
): PromoteBaseActivity.ExportOutcome {
    // Render from the first few selected screenshots.
    val shots = files.take(3).mapNotNull { BitmapLoader.load(it, 1600) }
    // A blank background path gives null here, so no background bitmap is loaded or passed to the
    // renderer.
    val previewPath = st.backgroundPath().takeIf { it.isNotBlank() }
    val bgPreview = previewPath?.let { BitmapLoader.load(File(it), 2400) }
    val featureBmp = BitmapLoader.load(store.getPackageFile(pkg, "feature_graphic.png"), 1024)
    // The folder is deleted first so that files from an earlier export never end up in the zip.
    val dir = File(store.getPackageDir(pkg), "social").apply { deleteRecursively(); mkdirs() }
    val pngs = ArrayList<Pair<String, File>>()
    val entries = ArrayList<ExportHelper.SavedItem>()

    DeviceSpec.AspectRatio.entries.forEachIndexed { i, ratio ->
        onProgress(getString(ResourceIds.export_progress, i + 1, 4), i * 22)
        val bmp = PromoStyles.renderSocial(ratio, layout, st, profile, icon, shots, featureBmp, tag, bgPreview)
        val enc = PngEncoder.encode(bmp.width, bmp.height, BackgroundType.pixelsOf(bmp))
        bmp.recycle()
        val name = "social-${ratio.key}-${ratio.width}x${ratio.height}.png"
        File(dir, name).writeBytes(enc)
        pngs.add(name to File(dir, name))
        entries.add(ExportHelper.exportBytes(this, enc, ExportHelper.Format.PNG, "${folder}/social", "${profile.appName} $name"))
    }
    // The source bitmaps are shared by every ratio's render, so they can only be recycled after
    // the loop ends.
    shots.forEach { it.recycle() }; bgPreview?.recycle(); featureBmp?.recycle()
    if (captionText.isNotBlank()) {
        File(dir, "captions.txt").writeText(captionText)
        pngs.add("captions.txt" to File(dir, "captions.txt"))
    }
    onProgress(getString(ResourceIds.bottom_promo_and_captions), 95)
    val zip = File(dir, "social-pack.zip")
    FileOutputStream(zip).use { ExportHelper.zip(pngs, it) }
    entries.add(ExportHelper.exportFile(this, zip, ExportHelper.Format.ZIP, folder, "${profile.appName} social pack"))
    // This filter drops captions.txt, so the returned paths list only the PNG files.
    val paths = pngs.filter { it.first.endsWith(".png") }.map { it.second }
    return PromoteBaseActivity.ExportOutcome(entries, paths, "image/png")
}
