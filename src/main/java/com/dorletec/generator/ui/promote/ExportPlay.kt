/*
 * Renders each source screenshot onto the canvas for one device spec, encodes it as PNG, and
 * checks its size and alpha against the spec. Each file is written to a freshly cleared
 * export_<slug> folder and is also exported through ExportHelper. Progress runs from 0 to 90
 * during rendering and reaches 95 while zipping. For the phone spec, the same bytes are mirrored
 * as phone_NN.png and surplus older files are deleted. Afterwards, the checklist count is updated,
 * and the outcome lists the saved items, the shared files and the notes.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BackgroundType
import app.core.BitmapLoader
import app.core.ChecklistModel
import app.core.DeviceSpec
import app.core.ExportHelper
import app.core.PngEncoder
import app.core.PromoStyleRenderer
import app.core.PromoStyles
import app.core.ResourceIds
import java.io.File

/**
 * Рендер всех Play-скринов данного размера.
 * Экспорт отдаёт в Play только PNG (ровно spec.width/spec.height, без альфы,
 * с проверкой), при makeZip дополнительно собирается ZIP.
 */
internal class ExportPlay(
    private val style: PromoStyles.CaptionStyle,
    private val activity: ScreenshotStudioActivity,
    private val spec: DeviceSpec.CanvasSpec,
    private val files: List<File>,
    private val makeZip: Boolean,
    private val caps: HashMap<String, String>,
) : suspend ((String, Int) -> Unit) -> PromoteBaseActivity.ExportOutcome {
    override suspend fun invoke(onProgress: (String, Int) -> Unit): PromoteBaseActivity.ExportOutcome {
        // A blank path means there is no background; otherwise the background is loaded once at up
        // to 2800 px and reused for every screen.
        val bg: Bitmap? = if (style.backgroundPath().isBlank()) {
            null
        } else {
            BitmapLoader.instance.loadFromFile(java.io.File(style.backgroundPath()), 2800)
        }
        // The folder is wiped first so that files from an earlier export of this size do not
        // remain.
        val outDir = java.io.File(activity.store.getPackageDir(activity.pkg), "export_${spec.slug}").apply {
            deleteRecursively()
            mkdirs()
        }
        val exported = mutableListOf<ExportHelper.SavedItem>()
        val pngEntries = mutableListOf<Pair<String, java.io.File>>()
        // Progress is index*90/size; for example, 10 files at index 5 give 45.
        files.forEachIndexed { index, file ->
            onProgress(
                activity.getString(ResourceIds.renderingProgress, index + 1, files.size),
                index * 90 / files.size,
            )
            val loaded = BitmapLoader.instance.loadFromFile(file, 2400)
            // A file with no caption entry is rendered with an empty caption.
            val rendered = PromoStyleRenderer.instance.render(
                spec, style, activity.profile, loaded,
                caps[file.name].orEmpty(), bgBitmap = bg,
            )
            loaded?.recycle()
            val bytes = PngEncoder.encode(rendered.width, rendered.height, BackgroundType.instance.pixelsOf(rendered))
            // The encoded bytes are read back. A null header throws, and a wrong size or an alpha
            // reported by the header aborts the export with screenshot_spec.
            val pngOk = PngEncoder.parseHeader(bytes)!!
            if (pngOk.first != spec.width || pngOk.second != spec.height ||
                PngEncoder.hasAlpha(pngOk.third)
            ) error("screenshot_spec")
            if (!DeviceSpec.instance.fits(spec, pngOk.first, pngOk.second)) error("screenshot_spec")
            rendered.recycle()
            // For example, index 0 with slug phone at 1080x1920 gives 01-phone-1080x1920.png.
            val name = String.format(java.util.Locale.US, "%02d-%s-%dx%d.png", index + 1, spec.slug, spec.width, spec.height)
            val path = java.io.File(outDir, name)
            path.writeBytes(bytes)
            if (spec == DeviceSpec.CanvasSpec.PHONE) {
                // Те же байты дополнительно сохраняются как phone_NN.png в каталоге пакета.
                java.io.File(
                    activity.store.getPackageDir(activity.pkg),
                    String.format(java.util.Locale.US, "phone_%02d.png", index + 1),
                ).writeBytes(bytes)
            }
            pngEntries += name to path
            exported += ExportHelper.instance.exportBytes(
                activity, bytes, ExportHelper.Format.PNG, activity.folder + "/" + activity.setLabelPlain(spec),
                "${activity.profile.appName} $name",
            )
        }
        if (spec == DeviceSpec.CanvasSpec.PHONE) {
            // Файлы старого прогона сверх текущего числа скринов удаляются.
            activity.store.listPromoteFiles(activity.pkg).drop(files.size).forEach { it.delete() }
        }
        bg?.recycle()
        if (makeZip) {
            onProgress(activity.getString(ResourceIds.packingZip), 95)
            val zip = java.io.File(outDir, "screenshots-${spec.slug}.zip")
            // use closes the stream after every PNG collected above has been zipped.
            zip.outputStream().use { ExportHelper.instance.zip(pngEntries, it) }
            exported += ExportHelper.instance.exportFile(
                activity, zip, ExportHelper.Format.ZIP, activity.folder,
                "${activity.profile.appName} screenshots ${spec.slug}",
            )
        }
        // The checklist records this spec's screen count together with the current time.
        activity.store.updateChecklist(activity.pkg) {
            ChecklistModel.instance.withCount(it, spec, files.size, System.currentTimeMillis())
        }
        return PromoteBaseActivity.ExportOutcome(
            saved = exported,
            share = pngEntries.map { it.second },
            mime = "image/png",
            notes = listOf(activity.getString(ResourceIds.exportSummary, files.size, spec.width, spec.height)),
        )
    }
}
