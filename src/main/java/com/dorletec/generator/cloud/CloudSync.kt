package com.dorletec.generator.cloud

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.CloudApiException
import app.core.CloudApp
import app.core.CloudGate
import app.core.ResourceIds
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.ui.hasLiveWindow
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.core.a04
import app.core.lx1

object CloudSync {

    // Projects whose conflict prompt was already shown while this process runs.
    private val askedThisRun: MutableSet<String> = Collections.synchronizedSet(HashSet())

    class SyncDecision(val action: CloudRules.SyncAction, val app: CloudApp?)

    fun resolveSyncDecision(ctx: Context, localId: String): SyncDecision =
        decideSync(ctx, localId, CloudSession.Account.loadAccount(ctx))

    /**
     * Any of these conditions ends the check before any network call. It applies to signed-out
     * users, cloud turned off, phone-only or never-uploaded projects, projects owned by another
     * account, and projects whose phone copy was removed.
     */
    fun decideSync(ctx: Context, localId: String, acct: CloudSession.Account?): SyncDecision {
        val st = CloudProjects.getState(ctx, localId)
        if (
            acct == null || !CloudGate.isCloudEnabled(ctx) ||
            st.location == CloudRules.Location.PHONE ||
            st.cloudId == null ||
            st.owner != acct.userId ||
            st.isPhoneCopyRemoved
        ) {
            return SyncDecision(CloudRules.SyncAction.SAME, null)
        }
        val cloudApps = try {
            CloudApi(ctx).listApps(acct.token)
        } catch (_: CloudApiException) {
            // A failed listing counts as SAME, so opening a project never waits on or fails
            // because of the network.
            return SyncDecision(CloudRules.SyncAction.SAME, null)
        }
        val app = cloudApps.apps.firstOrNull { it.id == st.cloudId }
        // The cloud copy is missing. It counts as REMOVED only if this phone had recorded a cloud
        // copy; otherwise nothing is reported.
        if (app == null) {
            return SyncDecision(
                if (CloudRules.hadCloudCopy(st.baseSha, false)) CloudRules.SyncAction.REMOVED else CloudRules.SyncAction.SAME,
                null,
            )
        }
        val ref = AppProjectIndex.RecordRef.parse(localId)
            ?: return SyncDecision(CloudRules.SyncAction.SAME, null)
        // This stays false when no pack can be built. In that case the phone copy is treated as
        // edited.
        var phoneUnchanged = false
        val pack = CloudProjectPacker.buildPack(ctx, ref)
        if (pack != null) {
            val sig = CloudProjectPacker.computeSignatures(ctx, pack)
            phoneUnchanged = sig == st.lastSaved
        }
        val action = CloudRules.decideAction(
            st.baseSha, app.manifestSha, st.lastSavedAt, app.updatedAt, phoneUnchanged,
        )
        // ADOPT only records the cloud manifest hash as the new base. Nothing is downloaded.
        if (action == CloudRules.SyncAction.ADOPT) CloudProjects.updateState(ctx, localId) { adoptCloudSha(app, it) }
        return SyncDecision(action, app)
    }

    private fun adoptCloudSha(app: CloudApp, st: CloudProjects.State) = st.copy(baseSha = app.manifestSha)

    fun syncAndReplace(
        activity: AppCompatActivity,
        localId: String,
        appName: String,
        onReplaced: (() -> Unit)? = null,
        then: () -> Unit,
    ) {
        a04.a(activity).launch {
            val d = withContext(lx1.b()) {
                try {
                    resolveSyncDecision(activity, localId)
                } catch (_: Throwable) {
                    SyncDecision(CloudRules.SyncAction.SAME, null)
                }
            }
            // The activity may have closed during the background check. In that case neither a
            // dialog nor then() runs.
            if (!hasLiveWindow(activity)) return@launch
            when (d.action) {
                CloudRules.SyncAction.SAME, CloudRules.SyncAction.ADOPT -> then()
                // BRING and ASK come only from the final return of decideSync, where app is set.
                CloudRules.SyncAction.BRING -> downloadAndReplace(activity, localId, appName, d.app!!, true) {
                    (onReplaced ?: then)()
                }
                CloudRules.SyncAction.ASK -> askReplaceOrKeep(activity, localId, appName, d.app!!, onReplaced ?: then, then)
                CloudRules.SyncAction.REMOVED -> askRemovedElsewhere(activity, localId, appName) { then() }
            }
        }
    }

    fun linkCloudSha(ctx: Context, localId: String, cloudSha: String?, save: Boolean = true) {
        CloudProjects.updateState(ctx, localId) { it.withCloudSha(cloudSha) }
        // save=false only updates the stored state and queues no upload.
        if (save) CloudSyncQueue.enqueueSync(ctx, localId)
    }

    /**
     * The base hash is the given hash, else the stored conflict hash, else the current base. The
     * error and pending conflict are always cleared.
     */
    private fun CloudProjects.State.withCloudSha(cloudSha: String?) =
        copy(baseSha = cloudSha ?: conflictSha ?: baseSha, lastError = null, lastErrorCode = null, conflictSha = null)

    /**
     * Setting PHONE makes decideSync return SAME from now on. Unlike detachCloud, no sync is
     * queued.
     */
    fun moveToPhone(ctx: Context, localId: String) {
        CloudProjects.updateState(ctx, localId) {
            it.copy(
                location = CloudRules.Location.PHONE,
                apiBasePath = null,
                lastSavedAt = 0L,
                lastSaved = null,
                lastError = null,
                lastErrorCode = null,
                baseSha = null,
                conflictSha = null,
            )
        }
    }

    /**
     * Location and cloudId are kept. Only the sync baseline is cleared, so the next queued sync
     * starts without a base hash.
     */
    fun detachCloud(ctx: Context, localId: String, save: Boolean = true) {
        CloudProjects.updateState(ctx, localId) {
            it.copy(
                apiBasePath = null,
                lastSavedAt = 0L,
                lastSaved = null,
                lastError = null,
                lastErrorCode = null,
                baseSha = null,
                conflictSha = null,
            )
        }
        if (save) CloudSyncQueue.enqueueSync(ctx, localId)
    }

    /**
     * This runs without UI. Conflicts and remote removals are stored as lastErrorCode so that
     * promptNextConflict can ask about them later. A project whose check throws is skipped.
     */
    fun reconcileAll(ctx: Context) {
        for (st in CloudProjects.getStates(ctx).values) {
            if (st.location == CloudRules.Location.PHONE || st.cloudId == null) continue
            val decision = try {
                resolveSyncDecision(ctx, st.localId)
            } catch (_: Throwable) {
                continue
            }
            when (decision.action) {
                CloudRules.SyncAction.BRING -> {
                    val acct = CloudSession.Account.loadAccount(ctx) ?: continue
                    try {
                        CloudProjectImporter.importApp(ctx, acct, decision.app!!)
                    } catch (_: Throwable) {
                    }
                }
                CloudRules.SyncAction.ASK -> CloudProjects.updateState(ctx, st.localId) {
                    // The cloud hash is kept so that withCloudSha can fall back to it if a later
                    // link passes a null hash.
                    it.copy(
                        lastError = "“${decision.app?.name}” was changed on another device since it was opened here.",
                        lastErrorCode = "changed_elsewhere",
                        conflictSha = decision.app?.manifestSha,
                    )
                }
                CloudRules.SyncAction.REMOVED -> CloudProjects.updateState(ctx, st.localId) {
                    it.copy(
                        lastError = "It was removed from your cloud on another device.",
                        lastErrorCode = "removed_elsewhere",
                    )
                }
                else -> Unit
            }
        }
    }

    private fun downloadAndReplace(
        activity: AppCompatActivity,
        localId: String,
        appName: String,
        app: CloudApp,
        quiet: Boolean,
        done: () -> Unit,
    ) {
        // Without a saved account, done is never called.
        val acct = CloudSession.Account.loadAccount(activity) ?: return
        val title = activity.getString(ResourceIds.cloud_downloading, appName)
        CloudDialogs.runWithProgress(
            activity,
            title,
            { CloudProjectImporter.importApp(activity, acct, app) },
        ) { result ->
            if (result.isSuccess) {
                CloudProjects.updateState(activity, localId) { st ->
                    st.copy(lastError = null, lastErrorCode = null, conflictSha = null)
                }
                // The toast is shown only for automatic replacement. A replacement the user chose
                // in the dialog shows none.
                if (quiet) {
                    Toast.makeText(
                        activity,
                        activity.getString(ResourceIds.app_updated_from_cloud, appName),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // done runs only after a successful import. A failure shows a message instead.
                done()
            }
            result.exceptionOrNull()?.let {
                CloudDialogs.showMessage(
                    activity,
                    null,
                    activity.getString(ResourceIds.cloud_download_failed, appName, CloudDialogs.describeError(activity, it)),
                )
            }
        }
    }

    fun checkAndAskReplace(
        activity: AppCompatActivity,
        localId: String,
        onReplaced: () -> Unit,
        onKept: () -> Unit,
    ) {
        val acct = CloudSession.Account.loadAccount(activity) ?: return
        val cloudId = CloudProjects.getState(activity, localId).cloudId ?: return
        a04.a(activity).launch {
            val app = withContext(lx1.b()) {
                try {
                    CloudApi(activity).listApps(acct.token).apps.firstOrNull { it.id == cloudId }
                } catch (_: Throwable) {
                    null
                }
            }
            if (app == null) return@launch
            askReplaceOrKeep(activity, localId, app.name, app, onReplaced, onKept)
        }
    }

    fun promptNextConflict(activity: AppCompatActivity) {
        // Only one conflict is prompted per call.
        val st = CloudProjects.getStates(activity).values.firstOrNull {
            (it.lastErrorCode == "changed_elsewhere" || it.lastErrorCode == "removed_elsewhere") &&
                it.localId !in askedThisRun
        } ?: return
        // The project is marked before any dialog appears. A dismissed, failed or skipped prompt
        // is not repeated until the process restarts.
        askedThisRun.add(st.localId)
        if (st.lastErrorCode == "removed_elsewhere") {
            val ref = AppProjectIndex.RecordRef.parse(st.localId)
            // The name is empty when the id does not parse or no ready entry matches.
            val name = ref?.let { r ->
                CloudDialogs.collectReadyEntries(activity)
                    .firstOrNull { it.recordRef?.key == r.key }?.name.orEmpty()
            }.orEmpty()
            askRemovedElsewhere(activity, st.localId, name) {}
        } else {
            // The cloud list is fetched again here. If the app is gone or the request fails, no
            // dialog is shown.
            checkAndAskReplace(activity, st.localId, {}, {})
        }
    }

    fun askReplaceOrKeep(
        activity: AppCompatActivity,
        localId: String,
        appName: String,
        app: CloudApp,
        onReplaced: () -> Unit,
        onKept: () -> Unit,
    ) {
        // With no live window, neither callback runs.
        if (!hasLiveWindow(activity)) return
        CloudDialogs.newDialogBuilder(activity)
            .w(activity.getString(ResourceIds.changed_elsewhere_title, appName))
            .i(activity.getString(ResourceIds.changed_elsewhere_message))
            .d(false)
            .s(activity.getString(ResourceIds.use_cloud_version)) { _, _ ->
                downloadAndReplace(activity, localId, appName, app, false, onReplaced)
            }
            .l(activity.getString(ResourceIds.keep_phone_version)) { _, _ ->
                linkCloudSha(activity, localId, app.manifestSha)
                onKept()
            }
            .y()
    }

    fun askRemovedElsewhere(activity: AppCompatActivity, localId: String, appName: String, done: () -> Unit) {
        if (!hasLiveWindow(activity)) return
        CloudDialogs.newDialogBuilder(activity)
            .w(activity.getString(ResourceIds.removed_elsewhere_title, appName))
            .i(activity.getString(ResourceIds.removed_elsewhere_message))
            .d(false)
            .s(activity.getString(ResourceIds.unlink_from_cloud)) { _, _ ->
                detachCloud(activity, localId)
                done()
            }
            .l(activity.getString(ResourceIds.keep_on_phone)) { _, _ ->
                moveToPhone(activity, localId)
                done()
            }
            .y()
    }
}
