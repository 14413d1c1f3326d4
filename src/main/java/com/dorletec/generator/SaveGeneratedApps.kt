/*
 * Records the artifacts of one build in local history, then updates path records, cloud
 * registration and analytics. Every history entry shares one random batch id. The generated total
 * is incremented before any entry is written, and that same new value feeds both analytics calls
 * at the end. Signing artifacts are recorded only when shouldExportBoth is true. The asset-links
 * and deep-link-guide entries depend only on their Uris being present.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.AnalyticsTracker
import com.dorletec.generator.cloud.CloudSession
import com.dorletec.generator.data.GeneratedAppData
import java.io.File

internal fun MainActivity.saveGeneratedApps(
    source: File,
    generatedConfig: ApkConfig,
    selectedApkFile: File,
    selectedOutputFile: Uri?,
    shouldExportBoth: Boolean,
    extraApkFile: File?,
    extraOutputFile: Uri?,
    selectedExtraApkFile: File?,
    keystoreUri: Uri?,
    keystoreName: String?,
    keystoreInfoUri: Uri?,
    keystoreInfoName: String?,
    uploadCertUri: Uri?,
    uploadCertName: String?,
    assetLinksUri: Uri?,
    deepLinkGuideUri: Uri?
) {
    // A fresh UUID per call ties all entries from this save together through buildId.
    val batchId = java.util.UUID.randomUUID().toString()

    // Historia — jeden wpis na plik
    val newTotal = localStorageManager.incrementTotalGenerated()

    // The primary APK entry is always written. With no output Uri, contentUri becomes an empty
    // string, and fileSize is read from the file at this moment.
    localStorageManager.saveGeneratedApp(GeneratedAppData(
        fileName = source.name,
        appName = generatedConfig.appName,
        packageName = generatedConfig.packageName,
        websiteUrl = generatedConfig.websiteUrl,
        filePath = selectedApkFile.absolutePath,
        contentUri = selectedOutputFile?.toString().orEmpty(),
        fileSize = selectedApkFile.length(),
        isExported = true,
        buildId = batchId
    ))
    // All three conditions must hold. The name prefers selectedExtraApkFile, but the path and size
    // always come from extraApkFile.
    if (shouldExportBoth && extraApkFile != null && extraOutputFile != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = (selectedExtraApkFile ?: extraApkFile).name,
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            filePath = extraApkFile.absolutePath,
            contentUri = extraOutputFile.toString(),
            fileSize = extraApkFile.length(),
            isExported = true,
            buildId = batchId
        ))
    }
    // Without a keystoreName, the entry is named signing_key.p12, and its size comes from
    // sizeOfUri rather than a File.
    if (shouldExportBoth && keystoreUri != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = keystoreName ?: "signing_key.p12",
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            contentUri = keystoreUri.toString(),
            fileSize = sizeOfUri(this, keystoreUri),
            isExported = true,
            buildId = batchId
        ))
    }
    // The info file is recorded only when exporting both. A null name falls back to
    // signing_key_info.txt.
    if (shouldExportBoth && keystoreInfoUri != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = keystoreInfoName ?: "signing_key_info.txt",
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            contentUri = keystoreInfoUri.toString(),
            fileSize = sizeOfUri(this, keystoreInfoUri),
            isExported = true,
            buildId = batchId
        ))
    }
    // The upload certificate is recorded only when exporting both. A null name falls back to
    // upload_cert.pem.
    if (shouldExportBoth && uploadCertUri != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = uploadCertName ?: "upload_cert.pem",
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            contentUri = uploadCertUri.toString(),
            fileSize = sizeOfUri(this, uploadCertUri),
            isExported = true,
            buildId = batchId
        ))
    }
    // This entry sets no filePath or fileSize. A package name like com.example.app gives
    // assetlinks_com.example.app.json.
    if (assetLinksUri != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = "assetlinks_${generatedConfig.packageName}.json",
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            contentUri = assetLinksUri.toString(),
            isExported = true,
            buildId = batchId
        ))
    }
    // Like asset links, this entry is independent of shouldExportBoth and is named from the
    // package, for example deeplink_guide_com.example.app.html.
    if (deepLinkGuideUri != null) {
        localStorageManager.saveGeneratedApp(GeneratedAppData(
            fileName = "deeplink_guide_${generatedConfig.packageName}.html",
            appName = generatedConfig.appName,
            packageName = generatedConfig.packageName,
            websiteUrl = generatedConfig.websiteUrl,
            contentUri = deepLinkGuideUri.toString(),
            isExported = true,
            buildId = batchId
        ))
    }

    // Only the primary APK path is recorded here, even when an extra APK was exported.
    recordApkPath(generatedConfig, selectedApkFile.absolutePath)

    CloudSession.instance.registerPackage(this, generatedConfig.packageName)

    // hasAdMob is true only when adsOrNull is non-null, ads are enabled and a banner id is set.
    // Enabled ads with an empty banner id report false.
    AnalyticsTracker.instance.logApkGenerated(
        appName = generatedConfig.appName,
        packageName = generatedConfig.packageName,
        websiteUrl = generatedConfig.websiteUrl,
        hasCustomIcon = generatedConfig.customIconUri != null,
        hasAdMob = adsOrNull(this) != null && generatedConfig.enableAds && generatedConfig.admobBannerId.isNotEmpty(),
        hasOneSignal = generatedConfig.oneSignalAppId.isNotEmpty(),
        hasSideMenu = generatedConfig.enableSideMenu,
        totalGenerated = newTotal
    )
    // This uses the same newTotal as the log call above, so both see the incremented count.
    AnalyticsTracker.instance.setTotalApksProperty(newTotal)
}
