package com.dorletec.generator.ui

import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.ProjectRestore
import java.io.File

/**
 * يعيد ملف الـ APK للمشروع إن لزم: دائماً للمدخلات المأخوذة من APK،
 * وإلا فقط حين يتعذّر قراءة أحد الملفات المخصصة في الإعدادات.
 */
internal fun UpdateAppActivity.openReadyApk(
    ref: AppProjectIndex.RecordRef,
    entry: AppProjectIndex.Entry
): File? {
    // إعدادات المشروع المحفوظة بحسب نوعه
    val configJson = when (ref.type) {
        "html" -> lsm.getSingleHtmlProjectById(ref.id())?.configJson
        "zip" -> lsm.getZipProjectById(ref.id())?.configJson
        "web" -> lsm.getWebProjectById(ref.id())?.configJson
        else -> lsm.getMediaProjectById(ref.id())?.configJson
    }
    // No stored project or a null config result means nothing can be checked, so no APK is
    // returned.
    val config = configJson?.let { ApkConfig.fromJsonSafe(it) } ?: return null
    if (!entry.isFromApk()) {
        // Null or blank URIs count as unset. Only a set URI that cannot be read counts as missing.
        val missing = listOf(
            config.customIconUri,
            config.customSplashImageUri,
            config.customSplashVideoUri,
            config.customBackgroundMusicUri,
            config.customPushSoundUri,
            config.customErrorImageUri
        ).any { !it.isNullOrBlank() && !ProjectRestore.isUriReadable(this, it) }
        // Every custom file is readable, so the project opens without its APK.
        if (!missing) return null
    }
    return ProjectRestore.findApk(this, entry.apkLocations())
}
