/*
 * Runs one full build: the builder exports the APK (and optionally an AAB) from a normalized
 * config, each output is recorded in local storage under a shared batch id, the zip project is
 * saved with its build count raised by one, and analytics receive the new generated-apps total.
 */
package com.dorletec.generator.ui

import android.os.Environment
import app.core.AnalyticsTracker
import com.dorletec.generator.ApkBuildHelper
import com.dorletec.generator.ApkBuilder
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.GeneratedAppData
import com.dorletec.generator.data.ZipProject
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.UUID

/**
 * Builds the APK (plus the AAB when [canGenerateAab] is set), records the
 * generated files in local storage, updates the zip project and logs the
 * build to analytics.
 *
 * Returns the APK's location in the public Downloads directory.
 */
internal suspend fun CoroutineScope.buildFinalApk(
    builder: ApkBuilder,
    activity: ZipApkUpdaterActivity,
    config: ApkConfig,
    canGenerateAab: Boolean,
    hasPremiumAccess: Boolean,
    project: ZipProject,
): File {
    val safeConfig = ApkBuildHelper.normalizeConfig(activity.localStorageManager, config)
    val pushUri = ApkBuildHelper.getPushUri(activity, config)
    // The push URI is derived from the unnormalized config, while the builder receives the
    // normalized one.
    val result = builder.buildBothAndExport(safeConfig, pushUri, canGenerateAab)
    val apkFile = result.apkFile

    val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    // The path is built from the exported file's name inside Downloads; File.length() on it
    // returns 0 if no file exists there, so the recorded size depends on the export landing at
    // that path.
    val finalFile = File(downloadDir, apkFile.name)

    // APK and AAB of the same build share this id.
    val buildBatchId = UUID.randomUUID().toString()
    // Incremented once per build, even when an AAB record is also saved; the returned total feeds
    // both analytics calls below.
    val currentTotal = activity.localStorageManager.incrementTotalGenerated()
    activity.localStorageManager.saveGeneratedApp(
        GeneratedAppData(
            fileName = apkFile.name,
            appName = config.appName,
            packageName = config.packageName,
            websiteUrl = config.websiteUrl,
            filePath = finalFile.absolutePath,
            contentUri = result.apkUri.toString(),
            fileSize = finalFile.length(),
            isPremium = hasPremiumAccess,
            id = buildBatchId
        )
    )
    // Unless all three conditions hold, only the APK record is saved.
    if (canGenerateAab && result.aabFile != null && result.aabUri != null) {
        val aabFile = result.aabFile!!
        val aabFinal = File(downloadDir, aabFile.name)
        activity.localStorageManager.saveGeneratedApp(
            GeneratedAppData(
                fileName = aabFile.name,
                appName = config.appName,
                packageName = config.packageName,
                websiteUrl = config.websiteUrl,
                filePath = aabFinal.absolutePath,
                contentUri = result.aabUri.toString(),
                fileSize = aabFinal.length(),
                isPremium = hasPremiumAccess,
                id = buildBatchId
            )
        )
    }
    // Only the APK path is stored on the project; a project at buildCount 3 is saved with 4.
    val updatedProject = activity.syncProjectWithConfig(
        project,
        config,
        absolutePath = finalFile.absolutePath,
        buildCount = project.buildCount + 1
    )
    activity.localStorageManager.saveZipProject(updatedProject)

    // Ads count as enabled only when the flag is set and a banner id is non-empty.
    AnalyticsTracker.logApkGenerated(
        config.appName,
        config.packageName,
        config.websiteUrl,
        config.customIconUri != null,
        config.enableAds && config.admobBannerId.isNotEmpty(),
        config.oneSignalAppId.isNotEmpty(),
        config.enableSideMenu,
        currentTotal
    )
    AnalyticsTracker.setTotalApksProperty(currentTotal)
    return finalFile
}
