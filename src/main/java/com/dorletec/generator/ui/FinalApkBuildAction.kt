/*
 * Runs the final build of a single-page project and records the result. The normalised config goes
 * to the builder, which produces an APK and, when allowed, an AAB; the config is pointed at a zip
 * of the project's page when one exists. Each output is then saved as a generated app under one
 * shared id. The project is saved with the new config, version and build count, and analytics are
 * sent with the running total taken from the counter. Returns the APK's path in the public
 * Downloads folder.
 */
package com.dorletec.generator.ui

import android.net.Uri
import android.os.Environment

import app.core.AnalyticsTracker

import com.dorletec.generator.ApkBuildHelper
import com.dorletec.generator.ApkBuilder
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.GeneratedAppData
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.zipSourceFile

import java.io.File
import java.util.UUID

internal class FinalApkBuildAction(
    private val builder: ApkBuilder,
    private val activity: SingleHtmlUpdaterActivity,
    private val config: ApkConfig,
    private val canGenerateAab: Boolean,
    private val hasPremiumAccess: Boolean,
    private val project: SingleHtmlProject
) {
    suspend operator fun invoke(): File {
        // If pageZip yields a file, its file Uri replaces selectedZipUri in the normalised config;
        // otherwise the normalised config is used as is. The push Uri is derived from the raw
        // config.
        val build = builder.buildBothAndExport(
            ApkBuildHelper.normalizeConfig(activity.localStorageManager, config).let { c -> pageZip()?.let { c.copy(selectedZipUri = Uri.fromFile(it).toString()) } ?: c },
            ApkBuildHelper.getPushUri(activity, config),
            canGenerateAab
        )
        val apkFile = build.apkFile
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The path is rebuilt from the file name inside Downloads, so filePath and fileSize assume
        // the export landed there; File.length() gives 0 when no such file exists.
        val physicalApkFile = File(downloadDir, apkFile.name)
        // The APK and AAB records share one app id
        val appId = UUID.randomUUID().toString()
        // The returned total is the count later logged and set as the analytics property.
        val totalApks = activity.localStorageManager.incrementTotalGenerated()
        activity.localStorageManager.saveGeneratedApp(
            GeneratedAppData(
                fileName = apkFile.name,
                appName = config.appName,
                packageName = config.packageName,
                websiteUrl = config.websiteUrl,
                filePath = physicalApkFile.absolutePath,
                contentUri = build.apkUri.toString(),
                fileSize = physicalApkFile.length(),
                isPremium = hasPremiumAccess,
                id = appId
            )
        )

        val aabFile = build.aabFile
        val aabUri = build.aabUri
        // An AAB record is saved only when AAB output was allowed and the builder returned both
        // its file and its Uri.
        if (canGenerateAab && aabFile != null && aabUri != null) {
            val physicalAabFile = File(downloadDir, aabFile.name)
            activity.localStorageManager.saveGeneratedApp(
                GeneratedAppData(
                    fileName = aabFile.name,
                    appName = config.appName,
                    packageName = config.packageName,
                    websiteUrl = config.websiteUrl,
                    filePath = physicalAabFile.absolutePath,
                    contentUri = aabUri.toString(),
                    fileSize = physicalAabFile.length(),
                    isPremium = hasPremiumAccess,
                    id = appId
                )
            )
        }

        // The raw config is stored with the project, not the normalised copy or the one pointed at
        // the page zip.
        val configJson = activity.gson.toJson(config)
        // buildCount rises by one, so 3 becomes 4, and updatedAt is set to now, which moves the
        // project to the top of the descending list sort.
        activity.localStorageManager.saveSingleHtmlProject(
            project.copy(
                appVersion = config.appVersion,
                configJson = configJson,
                lastApkPath = physicalApkFile.absolutePath,
                buildCount = project.buildCount + 1,
                updatedAt = System.currentTimeMillis()
            )
        )

        AnalyticsTracker.instance.apply {
            // Ads count as enabled only when the flag is on and a banner id is set. Push counts
            // when a OneSignal app id is present.
            logApkGenerated(
                config.appName,
                config.packageName,
                config.websiteUrl,
                config.customIconUri != null,
                config.enableAds && config.admobBannerId.isNotEmpty(),
                config.oneSignalAppId.isNotEmpty(),
                config.enableSideMenu,
                totalApks
            )
            setTotalApksProperty(totalApks)
        }

        return physicalApkFile
    }

    /** The project's page packed as the index.html of a build zip, as the builder packs it; null when it has none. */
    private fun pageZip(): File? =
        project.htmlFilePath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
            ?.let { activity.zipSourceFile(it, "html_${project.id}.zip") }
}
