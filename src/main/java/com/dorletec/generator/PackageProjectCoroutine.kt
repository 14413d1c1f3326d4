/*
 * Builds the export zip from the first available source. Split sources come first, then a local
 * file, and finally the URL, which is mapped to index.html. It then resets every capability scan,
 * prompt and grant record and stores the zip as the built bundle.
 */
package com.dorletec.generator

import java.io.File
import app.core.BridgeAuditor
import app.core.ExportBundler

class PackageProjectCoroutine(
    private val activity: MainActivity,
    private val file: File?,
    private val url: String?
) {

    suspend fun run(): File {
        val request = if (activity.usesSplitSources()) {
            activity.splitSources()
        } else {
            null
        }
        // A null request, whether because split sources are off or because splitSources returned
        // null, falls through to the file or URL path.
        val result = if (request != null) {
            ExportBundler.buildExportZip(
                activity,
                activity.buildPreviewFiles(request.first, request.second),
                "webwizard_build.zip",
                false
            )
        } else {
            val sourceFile = file
            if (sourceFile != null) {
                activity.zipSourceFile(sourceFile, "webwizard_build.zip")
            } else {
                // With no split request and no file, url must be non-null or !! throws.
                val navigationUrl = url!!
                ExportBundler.buildExportZip(activity, mapOf("index.html" to (navigationUrl)), "webwizard_build.zip", false)
            }
        }
        // A new bundle starts with a clean capability state
        activity.setCapabilitiesScanned(false)
        activity.setCapabilitiesPrompted(false)
        activity.setCapabilitiesReviewed(false)
        activity.capabilityPrompts().clear()
        activity.setCapabilityNeeds(BridgeAuditor.Needed())
        activity.grantedCapabilities().clear()
        activity.declinedCapabilities().clear()
        activity.setBuiltBundle(result)
        return result
    }
}
