package app.core

import android.content.Context

/**
 * Integrity gate run by the splash before any UI: the installed package must be this app's own
 * package. A repackaged copy (another package id) or a package the system cannot read fails.
 */
object SecurityChecker {
    private const val APP_PACKAGE = "com.dorletec.generator"

    fun isIntact(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).packageName == APP_PACKAGE
    } catch (e: Exception) {
        false
    }
}
