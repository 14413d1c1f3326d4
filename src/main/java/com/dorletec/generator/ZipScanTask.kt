/*
 * Scans a picked zip: disables the preview, sound and music controls and empties their lists,
 * copies the content to a temp file under filesDir/scans, then has MainActivity load the scan.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.AppFiles
import app.core.BridgeAuditor
import java.io.File

class ZipScanTask(
  private val activity: MainActivity,
  private val uri: Uri
) {
  fun run() {
    activity.setPreviewEnabled(false)
    activity.setSoundEnabled(false)
    activity.setMusicEnabled(false)
    activity.scanFiles.clear()
    activity.soundEntries.clear()
    activity.musicEntries.clear()
    val temp = File.createTempFile(
      "iap_bridge_scan_",
      ".zip",
      AppFiles.subdir(activity.filesDir, "scans")
    )
    try {
      activity.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
      }
      activity.applyCapabilities(BridgeAuditor.Needed())
      activity.loadZipScan(temp)
    } finally {
      // The copy is deleted even if loading throws, so loadZipScan must be done with the file
      // before it returns.
      temp.delete()
    }
  }
}
