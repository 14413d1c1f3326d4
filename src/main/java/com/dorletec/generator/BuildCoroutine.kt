/*
 * Runs one APK build inside a coroutine and turns its outcome into UI feedback. buildCoroutine
 * wraps runBuild, shows failure dialogs, toasts and logs, and always re-enables navigation
 * afterwards. runBuild fetches the app config on the IO dispatcher, configures an ApkBuilder from
 * activity settings, and may store and register a push key. It then builds, records the generated
 * app, and may run the signing pipeline before opening the result. UI updates are posted to the
 * main dispatcher, while file and network work runs on the IO dispatcher.
 */
package com.dorletec.generator

import android.net.Uri
import android.os.Environment
import android.widget.Toast
import app.core.AppDispatchers
import app.core.AppMintPushClient
import app.core.BuildLogger
import app.core.DiamondCounter
import core.KeystoreTools
import app.core.RemoteUpdateException
import app.core.ResourceIds
import com.dorletec.generator.ui.BuildFailureDialog
import com.dorletec.generator.ui.OldWebViewNotice
import com.dorletec.generator.ui.canShowWindowNow
import com.dorletec.generator.ui.dismissSafely
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine entry point. Runs [runBuild], reports failures and restores the
 * button and busy state afterwards.
 */
internal suspend fun CoroutineScope.buildCoroutine(
    config: ApkConfig,
    activity: MainActivity,
    holder: MainActivity.StatusViewHolder
) {
    try {
        runBuild(config, activity, holder)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a build failure; the
        // finally block still runs.
        throw e
    } catch (e: RemoteUpdateException) {
        // The failure log is written before the progress dialog is dismissed or any failure UI
        // appears.
        BuildLogger.writeFailureLog(activity, e)
        activity.showError(DiamondCounter.remoteUpdateInfo(e, "remote_update: ${e.code}"))
        dismissSafely(holder.dialog, activity)
        // The dialog offers two actions, plain retry or retry with remote update disabled; when no
        // window can be shown, a long toast carries the error code and message instead.
        if (canShowWindowNow(activity)) {
            BuildFailureDialog.showRemoteUpdateFailure(activity, e, { retryBuild(activity) }, { disableRemoteUpdateAndRetry(activity) })
        } else {
            Toast.makeText(activity.applicationContext, activity.applicationContext.getString(ResourceIds.remoteUpdateFailed, e.code, e.message), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Any other Exception dismisses the progress dialog, shows the error, then opens the
        // generic failure dialog.
        dismissSafely(holder.dialog, activity)
        activity.showError(DiamondCounter.errorInfo(e))
        BuildFailureDialog.show(activity, e)
    } finally {
        // Runs on success, failure and cancellation alike, so the buttons and busy state are
        // always restored.
        activity.btnNext.isEnabled = true
        activity.btnPrevious.isEnabled = true
        activity.setBusy(false)
    }
}

private suspend fun CoroutineScope.runBuild(
    config: ApkConfig,
    activity: MainActivity,
    holder: MainActivity.StatusViewHolder
) {
    BuildLogger.startBuild(config.appName)

    // Show early status for the remote update check
    if (activity.cbRemoteUpdate.isChecked) {
        holder.statusText.text = activity.getString(ResourceIds.checkingRemoteUpdate)
    }

    // The fetched cfg, not the passed config, drives the rest of the build.
    val cfg = withContext(AppDispatchers.io) {
        activity.fetchAppConfig(config)
    }

    val builder = ApkBuilder(activity)
    // True if the intent extra is set or the builder settings report an AI flow; missing settings
    // count as false.
    builder.injectAppConfig = activity.intent.getBooleanExtra("use_ai_html", false)
            || (activity.getBuilderSettings()?.isAiFlow == true)
    if (activity.isSyntaxFloorEnabled() && activity.isSyntaxFloorAllowed()) {
        builder.syntaxFloorTracked = true
    }
    if (activity.isDirectBuildEnabled()) {
        builder.preferDirectBuild = true
        val pushTagConfig = activity.getPushTagConfig()
        // Push tags apply only when direct build is on and the tag config exists and is enabled; a
        // missing prefix field gives an empty prefix, and the prefix is trimmed.
        if (pushTagConfig != null && pushTagConfig.isEnabled()) {
            builder.htmlPrefix = (activity.htmlPrefixField?.text?.toString() ?: "").trim()
            builder.scriptTags = pushTagConfig.scriptTags.toList()
            builder.headTags = pushTagConfig.headTags.toList()
        }
    }
    if (activity.hasIconAliases()) {
        builder.iconAliases = activity.getIconAliases()
    }
    // The builder may call this from the IO thread, so reportProgress posts the UI update to main.
    builder.progressListener = { percent, message ->
        reportProgress(holder, percent, message)
    }

    // Besides choosing the status text, !isLiveDev is passed to build, saveGeneratedApps and
    // openBuildResult.
    val isLiveDev = cfg.appMode == "livedev"
    val initialStatusRes: Int = if (isLiveDev) {
        ResourceIds.buildingLiveDev
    } else {
        ResourceIds.buildingApk
    }
    val initialStatus = activity.getString(initialStatusRes)

    // Launched without waiting, so the status update runs alongside the config and build steps
    // below.
    launch(AppDispatchers.main) {
        setStatusText(holder, initialStatus)
    }

    val zipUri: Uri? = activity.selectedUri()
    if (cfg.enableAppMintPush) {
        launch(AppDispatchers.main) {
            showDefaultStatus(holder, activity)
        }

        val pushKey = withContext(AppDispatchers.io) {
            activity.readUriText(zipUri)
        }
        // A null key read from the selected URI aborts the build before anything is stored or
        // registered.
        if (pushKey == null) {
            throw AppMintPushClient.PushException(activity.getString(ResourceIds.pushKeyUnavailable))
        }
        // The key is stored under the package name before the app is registered with it.
        KeystoreTools.storeKey(activity, cfg.packageName, pushKey)
        AppMintPushClient.registerApp(activity, cfg.packageName, cfg.appName, pushKey)
    }

    // The config is saved locally only when OneSignal or Firebase is enabled.
    if (cfg.enableOneSignal || GrowthSettings.growthFrom(cfg).isFirebaseEnabled) {
        withContext(AppDispatchers.io) {
            activity.localStorageManager.saveConfig(cfg)
        }
    }

    val result = withContext(AppDispatchers.io) {
        builder.build(cfg, zipUri, !isLiveDev)
    }

    if (activity.intent.getStringExtra("autopilot_build") != null) {
        // Autopilot builds fail here if the local storage manager is not initialized
        activity.localStorageManager.getAppMintUserId()
    }

    val b = result
    val apkFile = b.apkFile
    val signedFile = b.signedFile
    val shareUri = b.shareUri
    val packageUri = b.packageUri
    val isPreview = b.isPreview
    val iconUri = b.iconUri
    val splashUri = b.splashUri
    val savedPackageName = b.savedPackageName
    val savedAppName = b.savedAppName
    val bannerUri = b.bannerUri
    val savedAppMode = b.savedAppMode
    val notificationUri = b.notificationUri
    val logoUri = b.logoUri

    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    // This only builds a Downloads path with the APK's file name; copiedSigned stays null when
    // there is no signed file.
    val copiedApk = File(downloadsDir, apkFile.name)
    val copiedSigned = signedFile?.let { File(downloadsDir, it.name) }

    activity.rememberShareUri(shareUri.toString())

    withContext(AppDispatchers.io) {
        activity.saveGeneratedApps(apkFile, cfg, copiedApk, shareUri, !isLiveDev, copiedSigned, packageUri, signedFile, iconUri, savedPackageName, splashUri, savedAppName, bannerUri, savedAppMode, notificationUri, logoUri)
    }
    BuildLogger.writeSuccessLog(activity)

    activity.consumePendingResult(null)

    // Dismissed only after the generated app is saved and the success log is written.
    dismissSafely(holder.dialog, activity)

    var signingResult: BuildSigning? = null
    // Signing runs only when neither the fetched app mode nor the activity run mode is livedev.
    val shouldRunSigning = !isLiveDev && activity.getRunMode() != "livedev"
    if (shouldRunSigning) {
        signingResult = withContext(AppDispatchers.io) {
            activity.runPipeline(cfg)
        }
    }

    // The config is passed on for deep links only when they are enabled, otherwise null.
    val deepLinkConfig = if (cfg.enableDeepLinks) cfg else null
    activity.openBuildResult(copiedApk, !isLiveDev, isPreview, logoUri != null, signingResult, deepLinkConfig)

    OldWebViewNotice.showIfNeeded(activity, builder.syntaxFloorResult)

    val successToastRes: Int = if (!isLiveDev) {
        ResourceIds.buildCompleted
    } else {
        ResourceIds.liveDevBuildCompleted
    }
    Toast.makeText(activity, activity.getString(successToastRes), Toast.LENGTH_LONG).show()
}

private fun CoroutineScope.reportProgress(
    holder: MainActivity.StatusViewHolder,
    percent: Int,
    message: String
) {
    // The log line is written immediately, for example percent 40 and message "Packing" gives
    // "[40%] Packing", while the UI update is posted to main.
    BuildLogger.appendLine("[$percent%] $message")
    launch(AppDispatchers.main) {
        updateProgress(holder, percent, message)
    }
}

private fun retryBuild(activity: MainActivity) {
    activity.restartBuild()
}

private fun disableRemoteUpdateAndRetry(activity: MainActivity) {
    val cb = activity.cbRemoteUpdate
    // Unchecked before restarting, so the next run sees remote update turned off.
    cb.isChecked = false
    activity.restartBuild()
}
