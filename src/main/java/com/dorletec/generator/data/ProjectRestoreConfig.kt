package com.dorletec.generator.data

import android.content.Context
import android.net.Uri
import app.core.ApkSigner
import com.dorletec.generator.ApkConfig
import java.io.File

// The restore steps that work on an ApkConfig. They extend ProjectRestore from this file so that
// ProjectRestore builds without ApkConfig; callers import them by name.

/** The config after [repairProject], and what was changed in it. */
data class ProjectRepair(val config: ApkConfig, val notes: List<String>)

/** Which key matched a signing fingerprint; [keystorePath] is set for a custom key. Null kind: none. */
data class SigningMatch(val kind: ApkProjectRecovery.SigningKind?, val fingerprint: String, val keystorePath: String? = null)

/** Where [restoreFromApk] puts the custom files of [packageName]. */
private fun restoredDir(ctx: Context, packageName: String) = File(ctx.filesDir, "recovered/$packageName")

/**
 * Copies the custom files of [config] that can no longer be read (icon, splash image and video,
 * music) out of [apk] into `filesDir/recovered/<package>/`. True when at least one was copied.
 */
fun ProjectRestore.restoreFromApk(ctx: Context, config: ApkConfig, apk: File): Boolean {
    val manifest = runCatching { ApkProjectRecovery.readManifest(apk) }.getOrNull() ?: return false
    val dir = restoredDir(ctx, config.packageName)
    var restored = false
    if (needsRestore(ctx, config.customIconUri)) {
        restored = manifest.iconPath()?.let { extract(apk, it, File(dir, "icon.png")) } != null || restored
    }
    for ((field, entry) in ProjectRestore.ASSET_FIELDS) {
        if (needsRestore(ctx, customUri(config, field))) {
            restored = extract(apk, entry, File(dir, entry.substringAfterLast('/'))) != null || restored
        }
    }
    return restored
}

/**
 * Points every custom file of [config] that cannot be read at its copy restored from the APK
 * (when [restored] and the copy exists), else clears it; each change gets a note.
 */
fun ProjectRestore.repairProject(ctx: Context, config: ApkConfig, apk: File?, restored: Boolean): ProjectRepair {
    val notes = mutableListOf<String>()
    val dir = restoredDir(ctx, config.packageName)
    fun fix(label: String, value: String?, copyName: String?): String? {
        if (!needsRestore(ctx, value)) return value
        val copy = copyName?.let { File(dir, it) }?.takeIf { restored && it.isFile }
        notes += if (copy != null) "$label was restored from ${apk?.name ?: "the APK"}." else "$label could not be read and was removed."
        return copy?.let { Uri.fromFile(it).toString() } ?: ""
    }
    val repaired = config.copy(
        customIconUri = fix("The icon", config.customIconUri, "icon.png"),
        customSplashImageUri = fix("The splash image", config.customSplashImageUri, "splash_image.png"),
        customSplashVideoUri = fix("The splash video", config.customSplashVideoUri, "splash_video.mp4"),
        customBackgroundMusicUri = fix("The background music", config.customBackgroundMusicUri, "background_music.mp3"),
        customPushSoundUri = fix("The push sound", config.customPushSoundUri, null),
        customErrorImageUri = fix("The error image", config.customErrorImageUri, null),
    )
    return ProjectRepair(repaired, notes)
}

/**
 * Which of this app's keys has [fingerprint] for [packageName]: an imported custom key
 * (`filesDir/custom_signing_keys/csk_<first 16 hex>.p12`), the per-package key or the old shared
 * key. The kind is null when none matches.
 */
fun ProjectRestore.matchSigning(ctx: Context, packageName: String, fingerprint: String): SigningMatch {
    val hex = fingerprint.replace(":", "").trim().lowercase()
    val custom = File(ctx.filesDir, "custom_signing_keys/csk_${hex.take(16)}.p12")
    if (hex.length == 64 && custom.isFile) {
        return SigningMatch(ApkProjectRecovery.SigningKind.CUSTOM, fingerprint, custom.absolutePath)
    }
    val signer = ApkSigner(ctx)
    fun matches(perPackage: Boolean) = runCatching {
        sameFingerprint(signer.getCertSha256Fingerprint(packageName, perPackage, null), fingerprint)
    }.getOrDefault(false)
    return when {
        matches(true) -> SigningMatch(ApkProjectRecovery.SigningKind.PER_PACKAGE, fingerprint)
        matches(false) -> SigningMatch(ApkProjectRecovery.SigningKind.LEGACY, fingerprint)
        else -> SigningMatch(null, fingerprint)
    }
}

/** [config] set to sign with the matched key; an unmatched [match] leaves it unchanged. */
fun ProjectRestore.applySigning(config: ApkConfig, match: SigningMatch): ApkConfig = when (match.kind) {
    ApkProjectRecovery.SigningKind.PER_PACKAGE ->
        config.copy(usePerPackageKey = true, customKeystorePath = null, signingCertHash = match.fingerprint)
    ApkProjectRecovery.SigningKind.LEGACY ->
        config.copy(usePerPackageKey = false, customKeystorePath = null, signingCertHash = match.fingerprint)
    ApkProjectRecovery.SigningKind.CUSTOM ->
        config.copy(customKeystorePath = match.keystorePath, signingCertHash = match.fingerprint)
    null -> config
}

// A set URI that cannot be read needs restoring; blank means unset.
private fun needsRestore(ctx: Context, uri: String?) = !uri.isNullOrBlank() && !ProjectRestore.isUriReadable(ctx, uri)

private fun customUri(config: ApkConfig, field: String): String? = when (field) {
    "customSplashImageUri" -> config.customSplashImageUri
    "customSplashVideoUri" -> config.customSplashVideoUri
    else -> config.customBackgroundMusicUri
}
