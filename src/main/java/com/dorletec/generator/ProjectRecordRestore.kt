/*
 * Restores a saved project record in stages: load the record, then resolve its bundle, then its
 * files, with each stage able to return null and abort. It then restores from an APK if one is
 * given and repairs the config. The signing fingerprint, taken from the APK or the record, is
 * matched against known signing setups. A recognised match is applied to the config and the
 * fingerprint is cleared; otherwise the fingerprint is returned for the caller to handle.
 */
package com.dorletec.generator

import com.dorletec.generator.data.ApkProjectRecovery
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.ProjectRestore
import com.dorletec.generator.data.UpdateVersion
import com.dorletec.generator.data.applySigning
import com.dorletec.generator.data.matchSigning
import com.dorletec.generator.data.repairProject
import com.dorletec.generator.data.restoreFromApk
import java.io.File

/**
 * Loads an indexed project record and restores its signing setup, optionally using the APK
 * at [apkPath]. Returns null when the record can't be loaded.
 */
suspend fun MainActivity.recoverProjectRecord(
    ref: AppProjectIndex.RecordRef,
    apkPath: String?
): MainActivity.RestoredProject? {
    val record = readRecordState(ref) ?: return null
    val resolved = resolveRecordBundle(record) ?: return null
    val state = resolveRecordFiles(resolved) ?: return null
    val apkFile = apkPath?.let { File(it) }
    // Restoring from the APK is only attempted when a path was given, and repair is told whether
    // it succeeded.
    val restored = apkFile != null && ProjectRestore.restoreFromApk(this, state.config, apkFile)
    val repair = ProjectRestore.repairProject(this, state.config, apkFile, restored)
    val lastShipped = UpdateVersion.getLastShippedCode(this, state.config.packageName)
    // The APK's fingerprint wins over the stored one, and blank values become null.
    var fingerprint = (apkFile?.let { ApkProjectRecovery.readSigningFingerprint(it) } ?: state.signingFingerprint)
        ?.takeUnless { it.isBlank() }
    var config = repair.config
    if (fingerprint != null) {
        val match = ProjectRestore.matchSigning(this, config.packageName, fingerprint)
        when (match.kind) {
            ApkProjectRecovery.SigningKind.PER_PACKAGE,
            ApkProjectRecovery.SigningKind.LEGACY,
            ApkProjectRecovery.SigningKind.CUSTOM -> {
                config = ProjectRestore.applySigning(config, match)
                fingerprint = null
            }
            else -> Unit
        }
    }
    // A configured keystore that can no longer be resolved
    val keystoreMissing = config.customKeystorePath
        ?.takeUnless { it.isBlank() }
        ?.let { KeystoreResolver.resolve(it) == null } == true
    // An unmatched fingerprint is reported first; otherwise, with a missing keystore, the stored
    // fingerprint or the locally saved one for the package is used.
    val customFingerprint = when {
        fingerprint != null -> fingerprint
        keystoreMissing -> state.signingFingerprint?.takeUnless { it.isBlank() }
            ?: localStorageManager.getCustomSigningFingerprint(config.packageName)
        else -> null
    }

    return MainActivity.RestoredProject(
        state.copy(config = config),
        repair,
        lastShipped,
        fingerprint,
        customFingerprint
    )
}
