/*
 * Builds the preview zip from the first available source: the string pair, else the file, else raw
 * HTML as index.html.
 */
package com.dorletec.generator

import app.core.ExportBundler
import java.io.File

suspend fun previewZipExport(
    pair: Pair<String, String>?,
    activity: MainActivity,
    file: File?,
    html: String?,
): File = if (pair != null) {
    ExportBundler.buildExportZip(
        activity,
        activity.buildPreviewFiles((pair).component1(), (pair).component2()),
        "webwizard_preview.zip",
        false,
    )
} else if (file != null) {
    activity.packPreviewZip(file, "webwizard_preview.zip")
} else {
    // With pair and file both null, html must be non-null or the !! throws.
    ExportBundler.buildExportZip(activity, mapOf("index.html" to html!!), "webwizard_preview.zip", false)
}
