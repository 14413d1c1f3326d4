package com.dorletec.generator.ui

import android.net.Uri
import app.core.DownloadPublisher
import app.core.ExportBundler

/** Zips the generated site files and publishes the zip, returning its uri. */
class SiteCodeBundleUri(
    private val activity: AiAppCreationActivity, private val files: Map<String, String>, private val slug: String,
) {

    fun run(): Uri? {
        // Only the published name is user-facing; slug "shop" publishes as "shop-code.zip".
        val staged = ExportBundler.buildExportZip(activity, files, "site_code_$slug.zip")
        return DownloadPublisher(activity).publish(staged, "$slug-code.zip",
            "application/zip")
    }
}
