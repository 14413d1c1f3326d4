package app.core

import android.content.Context
import android.os.Build
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory

/** Looks at the installed package for [UpdatePrompt]'s on-demand "buildtools" module. */
object ModuleChecker {
    const val MODULE = "buildtools"

    /** READY when the package carries the module's split; listed-only when just the installer knows it. */
    fun checkStatus(ctx: Context): InstallDiagnostics.ModuleStatus {
        if (MODULE in splitNames(ctx)) return InstallDiagnostics.ModuleStatus.READY
        val listed = runCatching { MODULE in SplitInstallManagerFactory.create(ctx).installedModules }.getOrDefault(false)
        return if (listed) InstallDiagnostics.ModuleStatus.LISTED_BUT_NOT_IN_PACKAGE else InstallDiagnostics.ModuleStatus.NOT_INSTALLED
    }

    /** Package name of the app that installed this one, or null when unknown. */
    fun getInstallerName(ctx: Context): String? = runCatching {
        val pm = ctx.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(ctx.packageName)
        }
    }.getOrNull()

    /** What the installed package holds: its installer and its split APKs. */
    fun describeInstall(ctx: Context): String {
        val splits = splitNames(ctx)
        return ctx.getString(
            ResourceIds.resIdInstallDetails,
            getInstallerName(ctx) ?: ctx.getString(ResourceIds.resIdUnknownInstaller),
            if (splits.isEmpty()) ctx.getString(ResourceIds.resIdNoSplits) else splits.joinToString(", "),
        )
    }

    private fun splitNames(ctx: Context): List<String> =
        ctx.applicationInfo.splitNames?.toList().orEmpty()
}
