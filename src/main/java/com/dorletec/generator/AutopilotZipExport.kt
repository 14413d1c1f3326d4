/*
 * Zips the HTML as index.html under a name stamped with the current milliseconds.
 */
package com.dorletec.generator

import app.core.ExportBundler
import java.io.File

suspend fun autopilotZipExport(activity: MainActivity, html: String): File = ExportBundler.buildExportZip(
    activity,
    mapOf("index.html" to html),
    "autopilot_${System.currentTimeMillis()}.zip",
)
