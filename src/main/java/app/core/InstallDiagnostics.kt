package app.core

import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode

/**
 * Plain rules behind [UpdatePrompt]: the readiness of the on-demand module, the kind of an
 * install error code, the kind of a broken install, and the progress texts.
 */
object InstallDiagnostics {
    /** Where the module stands: loaded, listed by the installer but not in the package, or absent. */
    enum class ModuleStatus { READY, LISTED_BUT_NOT_IN_PACKAGE, NOT_INSTALLED }

    enum class ErrorKind { NETWORK, STORAGE, PLAY_UNAVAILABLE, NOT_FROM_PLAY, BUSY, CANCELLED, OTHER }

    enum class InstallProblem { NOT_FROM_PLAY, DAMAGED_INSTALL }

    const val PLAY_STORE_PACKAGE = "com.android.vending"

    /** Maps a split-install error code; module/ownership refusals count as not-from-Play when Play did not install the app. */
    fun classifyError(code: Int, installer: String?): ErrorKind = when (code) {
        SplitInstallErrorCode.NETWORK_ERROR -> ErrorKind.NETWORK
        SplitInstallErrorCode.INSUFFICIENT_STORAGE -> ErrorKind.STORAGE
        SplitInstallErrorCode.API_NOT_AVAILABLE, SplitInstallErrorCode.PLAY_STORE_NOT_FOUND,
        SplitInstallErrorCode.SERVICE_DIED -> ErrorKind.PLAY_UNAVAILABLE
        SplitInstallErrorCode.APP_NOT_OWNED -> ErrorKind.NOT_FROM_PLAY
        SplitInstallErrorCode.MODULE_UNAVAILABLE, SplitInstallErrorCode.ACCESS_DENIED ->
            if (installer != PLAY_STORE_PACKAGE) ErrorKind.NOT_FROM_PLAY else ErrorKind.OTHER
        SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED,
        SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> ErrorKind.BUSY
        SplitInstallErrorCode.SESSION_NOT_FOUND -> ErrorKind.CANCELLED
        else -> ErrorKind.OTHER
    }

    /** An app Play did not install can't fetch its module; one Play installed is damaged. */
    fun classifyInstall(installer: String?): InstallProblem =
        if (installer == PLAY_STORE_PACKAGE) InstallProblem.DAMAGED_INSTALL else InstallProblem.NOT_FROM_PLAY

    fun formatBytes(bytes: Long): String = HostingLimits.formatBytes(bytes)

    /** Whole percent of [total], kept within 0..100; 0 while the total is unknown. */
    fun progressPercent(downloaded: Long, total: Long): Int =
        if (total <= 0L) 0 else (downloaded * 100 / total).coerceIn(0L, 100L).toInt()
}
