package com.dorletec.generator.ui

import com.dorletec.generator.data.ApkProjectRecovery
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.ProjectRestore
import com.dorletec.generator.ui.UpdateAppActivity.Outcome
import com.dorletec.generator.ui.UpdateAppActivity.WrongApp
import java.io.File

/**
 * Reads the package of the chosen APK, then:
 *
 * * a package that differs from [target] → fails with [WrongApp];
 * * a *Ready* entry with a record for that package → `Existing(entry, conflict)`, with the
 *   signing conflict between that record and the APK;
 * * otherwise → [ProjectRestore.restore] rebuilds a local project from the APK.
 *
 * Any exception is returned as a failed [Result].
 */
internal suspend fun UpdateAppActivity.recoverOutcome(
    file: File,
    target: AppProjectIndex.Entry?,
    lastApkPath: String,
): Result<Outcome> = runCatching {
    // A failed read throws here and becomes the failed Result. With a null target, any package
    // passes the check below.
    val pkg = ApkProjectRecovery.readApk(file).packageInfo().packageName
    // A package mismatch is wrong regardless of which branch we'd take.
    if (target != null && target.packageName != pkg) throw WrongApp(pkg)
    // The first Ready entry for the package wins. A Ready entry with no record does not match, so
    // that package is restored instead.
    val existing = entries.firstOrNull {
        it.packageName == pkg && it.status == AppProjectIndex.Status.READY && it.recordRef != null
    }
    if (existing != null) {
        // Cannot be null: the filter above only matches entries with a recordRef.
        val ref = existing.recordRef!!
        Outcome.Existing(existing, ProjectRestore.checkConflict(this@recoverOutcome, ref, file))
    } else {
        // Any own-package APK with no Ready project rebuilds a local record.
        Outcome.Recovered(ProjectRestore.restore(this@recoverOutcome, file, lastApkPath))
    }
}
