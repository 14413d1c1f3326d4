/*
 * Gates a caller's next step on the "buildtools" dynamic module: show runs onReady at once when
 * ModuleChecker reports it ready, and otherwise hands control to an UpdateFlow dialog. The flow
 * asks Play Core to install the module and receives session updates through a listener. Each
 * update passes through handleState, which filters them and turns them into dialog text, progress
 * and button actions. A default-network callback replays the last in-progress update so the
 * no-internet message tracks connectivity. The shared finished flag ends the flow: once set,
 * updates, polling and late install results are ignored, and dismissing the dialog unregisters
 * both callbacks.
 */
package app.core

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener

/**
 * Makes sure the "buildtools" module is ready before continuing. When it is not, a dialog
 * drives the module install and reports progress and errors.
 */
object UpdatePrompt {

    /**
     * Decides from a single synchronous status check: READY calls onReady without any UI, and
     * either of the other two statuses creates a fresh UpdateFlow, passing the status on so the
     * flow knows whether to poll or prompt.
     */
    fun show(activity: Activity, onReady: () -> Unit, onCancel: () -> Unit = {}) {
        when (val status = ModuleChecker.checkStatus(activity)) {
            InstallDiagnostics.ModuleStatus.READY -> {
                onReady()
            }
            InstallDiagnostics.ModuleStatus.LISTED_BUT_NOT_IN_PACKAGE,
            InstallDiagnostics.ModuleStatus.NOT_INSTALLED -> {
                UpdateFlow(activity, onReady, onCancel).showDialog(status)
            }
        }
    }

    /**
     * Holds the state of one install attempt behind one dialog; showDialog must be called first,
     * because every other method reads the lateinit dialog.
     */
    class UpdateFlow(
        private val activity: Activity,
        private val onReady: () -> Unit,
        private val onCancel: () -> Unit,
    ) {
        private val updateManager = SplitInstallManagerFactory.create(activity)
        private val messageView = TextView(activity)
        /**
         * Horizontal style so the bar can show a determinate percentage; it stays hidden until
         * showStatus makes it visible.
         */
        private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }

        private lateinit var dialog: AlertDialog

        /**
         * Session id this flow follows; 0 means not yet known, and then handleState accepts any
         * session for the module. startInstall resets it, and the install task result or an
         * adopted existing session sets it.
         */
        private var targetVersion = 0
        /**
         * Last accepted session state, kept so that network changes can replay it through
         * recheckOnUi.
         */
        private var pendingInfo: SplitInstallSessionState? = null
        /**
         * Lets registerNetwork register the callback once and lets unregisterNetwork unregister
         * only what was actually registered.
         */
        private var callbackRegistered = false
        /**
         * Set before the dialog is dismissed on every ending path; afterwards handleState and
         * pollReady return early and a late install result is cancelled instead of adopted.
         */
        private var finished = false

        private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        private val installListener =
            SplitInstallStateUpdatedListener { state ->
                handleState(state)
            }

        /**
         * Any change to the default network (gained, changed or lost) re-evaluates the last
         * in-progress state, so the message switches between no-internet and progress without a
         * new session update.
         */
        private val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    recheckOnUi()
                }

                override fun onCapabilitiesChanged(network: android.net.Network, networkCapabilities: NetworkCapabilities) {
                    recheckOnUi()
                }

                override fun onLost(network: android.net.Network) {
                    recheckOnUi()
                }
            }

        /** Builds and shows the dialog, then either polls readiness or shows the initial prompt. */
        fun showDialog(preAction: InstallDiagnostics.ModuleStatus) {
            val contentWrapper = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Converts 20 dp to pixels; with a density of 2.0 that gives 40 px at the sides,
                // and 20 px at the top and above the progress bar.
                val pad = (20 * activity.resources.displayMetrics.density).toInt()
                setPadding(pad, pad / 2, pad, 0)
                addView(messageView)
                addView(
                    progressBar,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = pad / 2
                    },
                )
            }

            // Buttons get null listeners here because setButton later replaces each button's click
            // listener, so clicks run the flow's actions. Not being cancelable means back presses
            // and outside taps cannot close the dialog behind the flow's back.
            dialog = AlertDialog.Builder(activity, ThemeRes.dialogTheme)
                .setTitle(ResourceIds.resIdTitle)
                .setView(contentWrapper)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.resIdInstall, null)
                .setNegativeButton(ResourceIds.resIdCancel, null)
                .create()

            // Runs on every dismissal, whatever the cause, so neither the install listener nor the
            // network callback outlives the dialog.
            dialog.setOnDismissListener {
                runCatching { updateManager.unregisterListener(installListener) }
                unregisterNetwork()
            }
            // Must come before the branches below, since getButton returns nothing until the
            // dialog has been shown and setButton would then silently do nothing.
            dialog.show()
            
            // A module that is listed but not yet in the package only needs time to appear, so the
            // flow waits for it instead of offering an install.
            if (preAction == InstallDiagnostics.ModuleStatus.LISTED_BUT_NOT_IN_PACKAGE) {
                // Poll until the module reports ready.
                pollReady(0)
            } else {
                showInitialPrompt()
            }
        }

        /** True when the active network has internet capability; assumed true if the check fails. */
        private fun hasInternet(): Boolean =
            runCatching {
                // If connectivityManager is null, caps is null and the result is false without an
                // exception, so the true default does not apply to that case.
                val activeNetwork = connectivityManager?.activeNetwork
                val caps = connectivityManager?.getNetworkCapabilities(activeNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }.getOrDefault(true)

        /**
         * Statuses 1 and 2 are the only ones that the no-internet override and the network replay
         * act on.
         */
        private fun isInProgress(state: SplitInstallSessionState): Boolean =
            state.status() == 1 || state.status() == 2

        /**
         * Statuses 5, 6 and 7 count as ended sessions here, so fetchInstalledVersions never adopts
         * them.
         */
        private fun isFailedState(state: SplitInstallSessionState): Boolean =
            state.status() == 5 || state.status() == 6 || state.status() == 7

        private fun handleState(state: SplitInstallSessionState) {
            if (finished) return
            // Drops updates for sessions that do not involve this module, and once targetVersion
            // is known, updates from any other session.
            if ("buildtools" !in state.moduleNames()) return
            if (targetVersion != 0 && state.sessionId() != targetVersion) return
            pendingInfo = state
            // While a session is waiting or downloading without internet, the offline message
            // replaces the normal one; when the network returns, the callback replays the stored
            // state and the progress text comes back.
            if (isInProgress(state) && !hasInternet()) {
                showStatus(activity.getString(ResourceIds.resIdNoInternet), null)
                return
            }
            when (state.status()) {
                1 -> showStatus(activity.getString(ResourceIds.resIdChecking), null)
                2 -> {
                    // A total of zero or less means the size is not known yet, so the bar stays
                    // indeterminate rather than showing a percentage of nothing.
                    if (state.totalBytesToDownload() <= 0L) {
                        showStatus(activity.getString(ResourceIds.resIdChecking), null)
                    } else {
                        val downloaded = state.bytesDownloaded()
                        val total = state.totalBytesToDownload()
                        showStatus(
                            activity.getString(
                                ResourceIds.resIdDownloadProgress,
                                InstallDiagnostics.formatBytes(downloaded),
                                InstallDiagnostics.formatBytes(total),
                            ),
                            InstallDiagnostics.progressPercent(downloaded, total),
                        )
                    }
                }
                3, 4 -> showStatus(activity.getString(ResourceIds.resIdInstalling), null)
                // The session reports the install as done, but verifyAndRoute still checks that
                // the module actually loads before calling onReady.
                5 -> verifyAndRoute()
                6 -> showErrorCode(state.errorCode())
                7 ->
                    showDialogMessage(
                        activity.getString(ResourceIds.resIdCancelled),
                        true,
                    )
                8 -> {
                    showStatus(activity.getString(ResourceIds.resIdConfirm), null)
                    // Asks Play to show its confirmation screen with request code 7311; if that
                    // cannot be launched, the state's error code is shown instead.
                    runCatching { updateManager.startConfirmationDialogForResult(state, activity, 7311) }.onFailure {
                        showErrorCode(state.errorCode())
                    }
                }
            }
        }

        private fun showInitialPrompt() {
            // Install starts a session and Cancel ends the flow; the progress bar is hidden until
            // a status arrives.
            messageView.text = activity.getString(ResourceIds.resIdPercentMessage, 79)
            progressBar.visibility = View.GONE

            setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.resIdInstall) { recheckAction() }
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.resIdCancel) { cancelAction() }
        }

        /**
         * A null percent makes the bar indeterminate. The Install button is hidden so that a
         * second install cannot start mid-session, and the negative button cancels the tracked
         * session.
         */
        private fun showStatus(text: String, percent: Int?) {
            messageView.text = text
            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = percent == null
            if (percent != null) progressBar.progress = percent

            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.resIdCancel) { closeAction() }
        }

        private fun showErrorCode(code: Int) {
            val cached = ModuleChecker.getInstallerName(activity)
            // The installer name is fetched first because it both feeds the classification and
            // fills the not-from-Play message; when it is null, the unknown-installer string is
            // used in its place.
            when (InstallDiagnostics.classifyError(code, cached)) {
                InstallDiagnostics.ErrorKind.NETWORK ->
                    showDialogMessage(activity.getString(ResourceIds.resIdNetworkError), true)
                InstallDiagnostics.ErrorKind.STORAGE ->
                    showDialogMessage(activity.getString(ResourceIds.resIdStorageError, 79), true)
                InstallDiagnostics.ErrorKind.PLAY_UNAVAILABLE ->
                    showDialogMessage(activity.getString(ResourceIds.resIdPlayUnavailable), true)
                InstallDiagnostics.ErrorKind.NOT_FROM_PLAY ->
                    showDialogMessage(
                        activity.getString(ResourceIds.resIdNotFromPlay, cached ?: activity.getString(ResourceIds.resIdUnknownInstaller)),
                        false,
                        true,
                    )
                InstallDiagnostics.ErrorKind.BUSY ->
                    showDialogMessage(
                        activity.getString(ResourceIds.resIdBusy),
                        true,
                    )
                InstallDiagnostics.ErrorKind.CANCELLED ->
                    showDialogMessage(activity.getString(ResourceIds.resIdCancelled), true)
                InstallDiagnostics.ErrorKind.OTHER ->
                    showDialogMessage(activity.getString(ResourceIds.resIdOtherError, code), true)
            }
        }

        /**
         * The play option takes precedence over retry. Retry restores the normal title before
         * starting a new install, and Close always ends the flow through cancelInstall.
         */
        private fun showDialogMessage(text: String, retry: Boolean, play: Boolean = false) {
            dialog.setTitle(ResourceIds.resIdErrorTitle)
            messageView.text = text
            progressBar.visibility = View.GONE
            if (play) {
                setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.resIdOpenPlay) {
                    openPlayStore()
                }
            } else if (retry) {
                setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.resIdRetry) {
                    dialog.setTitle(ResourceIds.resIdTitle)
                    startInstall()
                }
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
            }
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.visibility = View.GONE
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.resIdClose) { dismissAction() }
        }

        private fun setButton(which: Int, resId: Int, action: () -> Unit) {
            // Returns silently when the dialog has not created this button yet.
            val button = dialog.getButton(which) ?: return
            button.visibility = View.VISIBLE
            button.setText(resId)
            button.setOnClickListener { action() }
        }

        /**
         * Reached only when polling gives up. Any failure in describeInstall yields an empty
         * string, so only the base text is shown; otherwise the details follow after a blank line.
         */
        private fun showNotFromPlayError() {
            val installer = ModuleChecker.getInstallerName(activity)
            val refetchMsg = runCatching { ModuleChecker.describeInstall(activity) }.getOrDefault("")
            val base = when (InstallDiagnostics.classifyInstall(installer)) {
                InstallDiagnostics.InstallProblem.NOT_FROM_PLAY ->
                    activity.getString(ResourceIds.resIdNotFromPlay, installer ?: activity.getString(ResourceIds.resIdUnknownInstaller))
                InstallDiagnostics.InstallProblem.DAMAGED_INSTALL ->
                    activity.getString(ResourceIds.resIdDamagedInstall)
            }
            showDialogMessage(if (refetchMsg.isEmpty()) base else "$base\n\n$refetchMsg", false, true)
        }

        private fun openPlayStore() {
            val pkg = activity.packageName
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$pkg"),
            )
            // Tries the Play app's market link first and falls back to the web page; if both
            // launches fail, nothing is shown.
            runCatching { activity.startActivity(intent) }.onFailure {
                runCatching {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$pkg"),
                        ),
                    )
                }
            }
        }

        private fun recheckOnUi() {
            // Network callbacks do not arrive on the main thread, so the replay is posted there
            // before it touches views. Only in-progress states are replayed, so a final state
            // never reruns verifyAndRoute or an error dialog.
            activity.runOnUiThread {
                val l = pendingInfo
                if (l != null && !finished && isInProgress(l)) {
                    handleState(l)
                }
            }
        }

        private fun startInstall() {
            showStatus(activity.getString(ResourceIds.resIdChecking), null)
            // With the id reset, updates from the new session are accepted before the task reports
            // its id.
            targetVersion = 0
            // Unregistering first keeps a retry from attaching the same listener twice.
            runCatching { updateManager.unregisterListener(installListener) }
            updateManager.registerListener(installListener)
            registerNetwork()
            val request = SplitInstallRequest.newBuilder().addModule("buildtools").build()
            val task = updateManager.startInstall(request)
            task.addOnSuccessListener {
                // The dialog was already closed, so the late session is cancelled and not adopted.
                if (finished) {
                    // A session id of 0 has nothing to cancel.
                    if (it != 0) runCatching { updateManager.cancelInstall(it) }
                    return@addOnSuccessListener
                }
                targetVersion = it
                // A zero session id means there is nothing to download.
                if (it == 0) verifyAndRoute()
            }
                .addOnFailureListener { handleError(it) }
        }

        private fun cancelInstall() {
            // A session is cancelled only if its id is known. finished is set before dismiss so
            // that updates arriving during teardown are ignored; the dismiss listener then
            // unregisters both callbacks.
            if (targetVersion != 0) runCatching { updateManager.cancelInstall(targetVersion) }
            finished = true
            dialog.dismiss()
            onCancel()
        }

        private fun registerNetwork() {
            if (!callbackRegistered) {
                val manager = connectivityManager ?: return
                // Records registration only when the call succeeded, so a failed attempt is
                // retried on the next startInstall and is never unregistered.
                callbackRegistered =
                    runCatching { manager.registerDefaultNetworkCallback(networkCallback) }.isSuccess
            }
        }

        private fun unregisterNetwork() {
            if (callbackRegistered) {
                runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
            }
            callbackRegistered = false
        }

        // ── Button actions ──────────────────────────────────────────────

        private fun recheckAction() {
            startInstall()
        }

        /**
         * The Cancel button, Close during progress and Close after an error all end the flow the
         * same way, by cancelling any tracked session and calling onCancel.
         */
        private fun cancelAction() {
            cancelInstall()
        }

        private fun closeAction() {
            cancelInstall()
        }

        private fun dismissAction() {
            cancelInstall()
        }

        /**
         * Re-checks readiness every 500 ms until the module is ready or the attempt limit is
         * reached, then shows the not-from-Play error.
         */
        private fun pollReady(attempt: Int) {
            // Stops when the flow has ended or the activity is going away. Starting from 0,
            // attempts 0 to 5 each wait 500 ms (about 3 s in total) before attempt 6 shows the
            // error; verifyAndRoute starts at 1, which leaves five waits.
            if (finished || activity.isFinishing || activity.isDestroyed) return
            if (ModuleChecker.checkStatus(activity) == InstallDiagnostics.ModuleStatus.READY) {
                finished = true
                dialog.dismiss()
                onReady()
                return
            }
            if (attempt < 6) {
                showStatus(activity.getString(ResourceIds.resIdInstalling), null)
                // postDelayed on the view runs the retry on the main thread through the view's
                // handler.
                messageView.postDelayed({ retryCheck(attempt) }, 500)
            } else {
                showNotFromPlayError()
            }
        }

        private fun retryCheck(attempt: Int) {
            pollReady(attempt + 1)
        }

        private fun verifyAndRoute() {
            // Makes the newly installed split's code and resources reachable from the app context
            // and this activity before the status check; failures are ignored and the check below
            // decides.
            runCatching { SplitCompat.install(activity.applicationContext) }
            runCatching { SplitCompat.installActivity(activity) }

            when (ModuleChecker.checkStatus(activity)) {
                InstallDiagnostics.ModuleStatus.READY -> {
                    finished = true
                    dialog.dismiss()
                    onReady()
                }
                InstallDiagnostics.ModuleStatus.LISTED_BUT_NOT_IN_PACKAGE,
                InstallDiagnostics.ModuleStatus.NOT_INSTALLED -> pollReady(1)
            }
        }

        private fun handleError(error: Exception) {
            // An exception that is not a SplitInstallException becomes Int.MIN_VALUE, which
            // showErrorCode then classifies like any other code.
            val code = (error as? SplitInstallException)?.errorCode ?: Int.MIN_VALUE
            // For these two codes, look for an existing session before reporting the error.
            if (code == -8 || code == -1) {
                fetchInstalledVersions(code)
            } else {
                showErrorCode(code)
            }
        }

        private fun fetchInstalledVersions(originalCode: Int) {
            updateManager
                .getSessionStates()
                .addOnSuccessListener { versions ->
                    val active = versions.firstOrNull { "buildtools" in it.moduleNames() && !isFailedState(it) }
                    if (active != null) {
                        targetVersion = active.sessionId()
                        handleState(active)
                    } else {
                        showErrorCode(originalCode)
                    }
                }
                .addOnFailureListener { showErrorCode(originalCode) }
        }
    }
}
