/*
 * Decides for each project whether the phone copy or the cloud copy of an app should win, and
 * uploads phone changes to the cloud. decideSync reads the stored CloudProjects state and fetches
 * the account's cloud app list, then reduces both to a SyncAction. syncAndReplace and reconcileAll
 * act on that action by downloading, prompting, or recording a lastErrorCode that
 * promptNextConflict later turns into a dialog. Saves run in saveProjectAs, usually through a
 * WorkManager job queued by enqueueSync. A save uploads only the blobs the server reports missing,
 * commits the manifest with its base sha, updates state and may then delete the phone copy.
 */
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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import app.core.ApiException2
import com.dorletec.generator.cloud.CloudRules.Location
import androidx.lifecycle.LifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.JsonObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

object CloudSync {

    // Projects whose conflict prompt was already shown while this process runs.
    private val askedThisRun: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * app is null for the early SAME exits and for REMOVED; the BRING and ASK paths dereference it
     * with !!, so it must be set whenever decideAction picks one of those actions.
     */
    class SyncDecision(val action: CloudRules.SyncAction, val app: CloudApp?)

    /**
     * This may make a network request through decideSync; syncAndReplace runs it on
     * Dispatchers.IO.
     */
    fun resolveSyncDecision(ctx: Context, localId: String): SyncDecision =
        decideSync(ctx, localId, CloudSession.loadAccount(ctx))

    fun decideSync(ctx: Context, localId: String, acct: CloudSession.Account?): SyncDecision {
        val st = CloudProjects.getState(ctx, localId)
        // Any of these means there is no linked cloud copy of this user's app with phone files to
        // compare: no account, Cloud off, phone-only, never uploaded, owned by another user, or
        // phone files already evicted.
        if (
            acct == null || !CloudGate.isCloudEnabled(ctx) ||
            st.location == CloudRules.Location.PHONE ||
            st.cloudId == null ||
            st.owner != acct.userId ||
            st.phoneCopyRemoved
        ) {
            return SyncDecision(CloudRules.SyncAction.SAME, null)
        }
        // A failed listing counts as no change rather than an error, so the caller carries on as
        // if in sync.
        val cloudApps = try {
            CloudApi(ctx).getMe(acct.token)
        } catch (_: CloudApiException) {
            return SyncDecision(CloudRules.SyncAction.SAME, null)
        }
        val app = cloudApps.apps.firstOrNull { it.id == st.cloudId }
        // The cloud no longer lists this id. Whether that reads as REMOVED or SAME is left to
        // CloudRules.hadCloudCopy, judged from baseSha.
        if (app == null) {
            return SyncDecision(
                if (CloudRules.hadCloudCopy(st.baseSha, false)) CloudRules.SyncAction.REMOVED else CloudRules.SyncAction.SAME,
                null,
            )
        }
        val ref = AppProjectIndex.RecordRef.parse(localId)
            ?: return SyncDecision(CloudRules.SyncAction.SAME, null)
        // If the pack cannot be built, phoneUnchanged stays false, so decideAction must treat the
        // phone as possibly edited.
        var phoneUnchanged = false
        val pack = CloudProjectImporter.buildPack(ctx, ref)
        if (pack != null) {
            val sig = CloudProjectImporter.computeSignatures(ctx, pack)
            // This compares the current file signatures with those recorded by the last successful
            // save.
            phoneUnchanged = sig == st.lastSaved
        }
        val action = CloudRules.decideAction(
            st.baseSha, app.manifestSha, st.lastSavedAt, app.updatedAt, phoneUnchanged,
        )
        // ADOPT stores the cloud manifest sha as the new base without downloading anything, so
        // later decisions compare against it.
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
        // Any exception while deciding falls back to SAME, so then() still runs and opening the
        // app is never blocked.
        activity.lifecycleScope.launch {
            val d = withContext(Dispatchers.IO) {
                try {
                    resolveSyncDecision(activity, localId)
                } catch (_: Throwable) {
                    SyncDecision(CloudRules.SyncAction.SAME, null)
                }
            }
            // The activity may have closed during the network call; returning here skips both
            // dialogs and callbacks.
            if (!hasLiveWindow(activity)) return@launch
            when (d.action) {
                CloudRules.SyncAction.SAME, CloudRules.SyncAction.ADOPT -> then()
                // BRING replaces without a prompt and afterwards calls onReplaced if given, else
                // then. If no account is stored, downloadAndReplace returns and neither callback
                // runs.
                CloudRules.SyncAction.BRING -> downloadAndReplace(activity, localId, appName, d.app!!, true) {
                    (onReplaced ?: then)()
                }
                CloudRules.SyncAction.ASK -> askReplaceOrKeep(activity, localId, appName, d.app!!, onReplaced ?: then, then)
                CloudRules.SyncAction.REMOVED -> askRemovedElsewhere(activity, localId, appName) { then() }
            }
        }
    }

    /**
     * Takes cloudSha as the new base and clears the error and conflict fields, then queues a save
     * unless save is false.
     */
    fun linkCloudSha(ctx: Context, localId: String, cloudSha: String?, save: Boolean = true) {
        CloudProjects.updateState(ctx, localId) { it.withCloudSha(cloudSha) }
        if (save) enqueueSync(ctx, localId)
    }

    /**
     * Example: with cloudSha null, conflictSha "c1" and baseSha "b0", the new base becomes "c1",
     * and conflictSha is cleared in the same copy.
     */
    private fun CloudProjects.State.withCloudSha(cloudSha: String?) =
        copy(baseSha = cloudSha ?: conflictSha ?: baseSha, lastError = null, lastErrorCode = null, conflictSha = null)

    /**
     * The project becomes phone-only: cloudId and owner stay, but the save history and shas are
     * cleared and no save is queued. decideSync and saveProjectAs skip it from then on.
     */
    fun moveToPhone(ctx: Context, localId: String) {
        CloudProjects.updateState(ctx, localId) {
            it.copy(
                location = CloudRules.Location.PHONE,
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
     * Like moveToPhone but keeps the location, so the queued save runs with no lastSaved and no
     * baseSha to build on.
     */
    fun detachCloud(ctx: Context, localId: String, save: Boolean = true) {
        CloudProjects.updateState(ctx, localId) {
            it.copy(
                lastSavedAt = 0L,
                lastSaved = null,
                lastError = null,
                lastErrorCode = null,
                baseSha = null,
                conflictSha = null,
            )
        }
        if (save) enqueueSync(ctx, localId)
    }

    /**
     * Background pass over every cloud-linked project. BRING downloads directly, while ASK and
     * REMOVED only record a message and code for promptNextConflict to act on. A project that
     * throws is skipped, so it cannot stop the rest.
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
                    // The account is loaded again here; if it is gone, this project is skipped.
                    val acct = CloudSession.loadAccount(ctx) ?: continue
                    try {
                        CloudProjectImporter.downloadApp(ctx, acct, decision.app!!)
                    } catch (_: Throwable) {
                    }
                }
                // conflictSha keeps the cloud manifest sha seen now. withCloudSha falls back to it
                // when later given a null sha.
                CloudRules.SyncAction.ASK -> CloudProjects.updateState(ctx, st.localId) {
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

    /**
     * Downloads app over the phone copy behind a progress dialog. On success it clears error and
     * conflict state, shows a toast only when quiet is true, and calls done; on failure it shows a
     * message and done is not called.
     */
    private fun downloadAndReplace(
        activity: AppCompatActivity,
        localId: String,
        appName: String,
        app: CloudApp,
        quiet: Boolean,
        done: () -> Unit,
    ) {
        // With no stored account, nothing is downloaded and no callback runs.
        val acct = CloudSession.loadAccount(activity) ?: return
        val title = activity.getString(ResourceIds.cloud_downloading, appName)
        CloudDialogs.runWithProgress(
            activity,
            title,
            { CloudProjectImporter.downloadApp(activity, acct, app) },
        ) { result ->
            if (result.isSuccess) {
                CloudProjects.updateState(activity, localId) { st ->
                    st.copy(lastError = null, lastErrorCode = null, conflictSha = null)
                }
                if (quiet) {
                    Toast.makeText(
                        activity,
                        activity.getString(ResourceIds.app_updated_from_cloud, appName),
                        Toast.LENGTH_LONG,
                    ).show()
                }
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

    /**
     * Fetches the cloud listing again, then prompts. It returns silently, with no callback, when
     * there is no account, no cloudId, a failed fetch, or the app is not listed.
     */
    fun checkAndAskReplace(
        activity: AppCompatActivity,
        localId: String,
        onReplaced: () -> Unit,
        onKept: () -> Unit,
    ) {
        val acct = CloudSession.loadAccount(activity) ?: return
        val cloudId = CloudProjects.getState(activity, localId).cloudId ?: return
        activity.lifecycleScope.launch {
            val app = withContext(Dispatchers.IO) {
                try {
                    CloudApi(activity).getMe(acct.token).apps.firstOrNull { it.id == cloudId }
                } catch (_: Throwable) {
                    null
                }
            }
            if (app == null) return@launch
            askReplaceOrKeep(activity, localId, app.name, app, onReplaced, onKept)
        }
    }

    /**
     * Shows at most one dialog per call, for the first project flagged by reconcileAll that has
     * not been asked this run. The project is marked before the dialog opens, so a later call
     * moves on to the next one.
     */
    fun promptNextConflict(activity: AppCompatActivity) {
        val st = CloudProjects.getStates(activity).values.firstOrNull {
            (it.lastErrorCode == "changed_elsewhere" || it.lastErrorCode == "removed_elsewhere") &&
                it.localId !in askedThisRun
        } ?: return
        askedThisRun.add(st.localId)
        if (st.lastErrorCode == "removed_elsewhere") {
            val ref = AppProjectIndex.RecordRef.parse(st.localId)
            // The name comes from the entries CloudDialogs lists as ready, matched by record key;
            // an unparsable id or no match gives an empty name.
            val name = ref?.let { r ->
                CloudDialogs.collectReadyEntries(activity)
                    .firstOrNull { it.recordRef?.key == r.key }?.name.orEmpty()
            }.orEmpty()
            askRemovedElsewhere(activity, st.localId, name) {}
        } else {
            // changed_elsewhere goes through checkAndAskReplace, which fetches the current cloud
            // app instead of using the stored conflictSha.
            checkAndAskReplace(activity, st.localId, {}, {})
        }
    }

    /**
     * A dialog that cannot be cancelled. Using the cloud version downloads without a toast and
     * calls onReplaced on success. Keeping the phone version takes the cloud sha as the base and
     * queues a save, then calls onKept.
     */
    fun askReplaceOrKeep(
        activity: AppCompatActivity,
        localId: String,
        appName: String,
        app: CloudApp,
        onReplaced: () -> Unit,
        onKept: () -> Unit,
    ) {
        if (!hasLiveWindow(activity)) return
        CloudDialogs.newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.changed_elsewhere_title, appName))
            .setMessage(activity.getString(ResourceIds.changed_elsewhere_message))
            .setCancelable(false)
            .setPositiveButton(activity.getString(ResourceIds.use_cloud_version)) { _, _ ->
                downloadAndReplace(activity, localId, appName, app, false, onReplaced)
            }
            .setNegativeButton(activity.getString(ResourceIds.keep_phone_version)) { _, _ ->
                linkCloudSha(activity, localId, app.manifestSha)
                onKept()
            }
            .show()
    }

    /**
     * Unlink clears the save history and queues a save; keep on phone makes the project phone-only
     * without saving. Both choices call done.
     */
    fun askRemovedElsewhere(activity: AppCompatActivity, localId: String, appName: String, done: () -> Unit) {
        if (!hasLiveWindow(activity)) return
        CloudDialogs.newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.removed_elsewhere_title, appName))
            .setMessage(activity.getString(ResourceIds.removed_elsewhere_message))
            .setCancelable(false)
            .setPositiveButton(activity.getString(ResourceIds.unlink_from_cloud)) { _, _ ->
                detachCloud(activity, localId)
                done()
            }
            .setNegativeButton(activity.getString(ResourceIds.keep_on_phone)) { _, _ ->
                moveToPhone(activity, localId)
                done()
            }
            .show()
    }

    // ---- save / upload (from CloudSync2.kt) -----------------------------

    sealed class SaveResult {
        object Saved : SaveResult()      // uploaded and finalized
        object Skipped : SaveResult()    // no record, phone-only app, or Cloud turned off
        object Deferred : SaveResult()   // nothing uploaded: phone copy already removed, or unchanged
        class Offline(val error: ApiException2) : SaveResult()  // network or transient failure
        class Failed(val error: ApiException2) : SaveResult()   // terminal — surface, keep local copy
    }

    /**
     * One unique name per project, shared by enqueueSync, cancelSync and hasPendingSync so all
     * three address the same chain.
     */
    fun workName(localId: String) = "cloud_save_$localId"

    /**
     * Saves [localId] under the currently stored account.
     */
    fun saveProject(context: Context, localId: String): SaveResult =
        saveProjectAs(context, localId, CloudSession.loadAccount(context))

    /**
     * Saves [localId] under [acct], then evicts the phone copy of a CLOUD_ONLY
     * app once the cloud copy matches it.
     */
    fun saveProjectAs(context: Context, localId: String, acct: CloudSession.Account?): SaveResult {
        // The checks that return Skipped never touch state. The sign-in, missing-project and
        // missing-files failures are recorded through reportError before any network call.
        val ref = AppProjectIndex.RecordRef.parse(localId) ?: return SaveResult.Skipped
        val state = CloudProjects.getState(context, localId)
        if (state.location == Location.PHONE) return SaveResult.Skipped
        // Cloud is turned off on this device.
        if (!CloudGate.isCloudEnabled(context)) return SaveResult.Skipped

        // An app may only be saved under the account that owns it.
        val needsSignIn = CloudRules.saveBlockedReason(state.owner, acct?.userId)
        // A null reason means acct may save. "other_account" gets its own message and any other
        // reason asks for sign-in; either way the reason becomes the error code under status 409.
        if (needsSignIn != null) {
            val msg = if (needsSignIn == "other_account") {
                "This app is kept in a different Skyline Vault account. " +
                    "Sign in to that account to save it."
            } else {
                "Please sign in to use Skyline Vault."
            }
            val err = ApiException2(409, needsSignIn, msg)
            reportError(context, localId, err)
            return SaveResult.Failed(err)
        }
        // The !! relies on saveBlockedReason returning a reason whenever acct is null.
        val account = acct!!

        // The phone files are already evicted, so there is nothing local to upload.
        if (state.phoneCopyRemoved) return SaveResult.Deferred

        val pack = CloudProjectImporter.buildPack(context, ref) ?: run {
            val err = ApiException2(404, "no_project", "This app is no longer on this phone.")
            reportError(context, localId, err)
            return SaveResult.Failed(err)
        }
        // Only the last path segment of each missing file is listed; for example,
        // "res/img/icon.png" shows as "icon.png".
        if (pack.missing.isNotEmpty()) {
            // Don't upload a partial app.
            val err = ApiException2(
                400, "files_missing",
                "Some of this app's files are no longer on this phone, so it cannot be saved: " +
                    pack.missing.joinToString(", ") { it.substringAfterLast('/') } +
                    ". Open it in Update the App to fix it first.",
            )
            reportError(context, localId, err)
            return SaveResult.Failed(err)
        }
        val signatures = CloudProjectImporter.computeSignatures(context, pack)
        val api = CloudApi(context)
        return try {
            // The upload is skipped only when needsUpload says so and a cloudId already exists; a
            // project never committed always goes through prepareApp.
            if (!CloudRules.needsUpload(state.location, signatures, state.lastSaved) &&
                state.cloudId != null
            ) {
                // Nothing to upload: try evicting the phone copy instead.
                evictLocalCopy(context, localId, pack)
                return SaveResult.Deferred
            }
            // The manifest maps each file path to its sha256 and size. The same body object goes
            // to prepareApp and, with baseSha added, to commitApp.
            val body = JsonObject().apply {
                addProperty("name", pack.name)
                addProperty("kind", pack.kind)
                add("manifest", JsonObject().apply {
                    add("files", JsonObject().apply {
                        for ((path, sig) in signatures) {
                            add(path, JsonObject().apply {
                                addProperty("sha256", sig.sha256); addProperty("size", sig.size)
                            })
                        }
                    })
                })
                add("settings", JsonObject().apply {
                    addProperty("type", pack.type); addProperty("packageName", pack.packageName); addProperty("appName", pack.name)
                })
                // Team owner, else the app's owner, else the signed-in account.
                addProperty("owner", state.teamOwner ?: state.owner ?: account.userId)
                addProperty("label", CloudSession.getDeviceName())
            }
            // prepareApp replies with the blobs it lacks under "missing". Entries without a sha256
            // are dropped, and a reply without the array means nothing is uploaded.
            val init = api.prepareApp(account.token, state.resolveCloudLocalId(), body, state.getApiBasePath())
            val missing = init.getAsJsonArray("missing")?.mapNotNull { it.asJsonObject.get("sha256")?.asString } ?: emptyList()
            val byPath = pack.sources.associateBy { it.path }
            // Upload only the files the server reports as missing, keyed by their hash.
            for ((sha, path) in CloudRules.uploadsFor(missing, signatures)) {
                // getValue requires every path that uploadsFor returns to be one of the pack's
                // sources. Each stream is opened only inside uploadBlob's lambda.
                val source = byPath.getValue(path)
                api.uploadBlob(account.token, sha, signatures.getValue(path).size, state.getApiBasePath()) {
                    source.openStream(context)
                }
            }
            // Send the manifest this save builds on.
            val baseSha = state.baseSha
            // baseSha is added after prepareApp, so only commitApp receives it.
            if (baseSha != null) body.addProperty("baseSha", baseSha)
            val finalize = api.commitApp(account.token, state.resolveCloudLocalId(), body, state.getApiBasePath())
            // If the reply lacks an id or a manifestSha, the previous cloudId and baseSha are
            // kept.
            val app = finalize.getAsJsonObject("app")
            val newCloudId = app?.get("id")?.asString
            val newManifestSha = app?.get("manifestSha")?.takeIf { it.isJsonPrimitive }?.asString
            // Storing signatures as lastSaved is what later lets decideSync and eviction see the
            // phone as unchanged. owner becomes the saving account and freeSlotHolder is cleared.
            CloudProjects.updateState(context, localId) {
                it.copy(owner = account.userId, cloudId = newCloudId ?: it.cloudId,
                    lastSavedAt = System.currentTimeMillis(),
                    lastSaved = signatures, lastError = null, lastErrorCode = null,
                    freeSlotHolder = null, baseSha = newManifestSha ?: it.baseSha,
                    conflictSha = null)
            }
            // Eviction runs after the state update, so it reads the lastSaved and cloudId just
            // stored.
            evictLocalCopy(context, localId, pack)
            SaveResult.Saved
        } catch (e: ApiException2) {
            // An expired token signs the user out only if it is still the stored token; the error
            // is then handled like any other.
            if (e.isAuthExpired) CloudSession.signOutIfToken(context, account.token)
            // An offline upload is not reported as an error.
            if (e.isOffline) return SaveResult.Offline(e)
            reportError(context, localId, e)
            // Record a non-blank conflict hint from the error.
            CloudRules.conflictHint(e)?.let { hint ->
                CloudProjects.updateState(context, localId) { it.copy(conflictSha = hint.ifBlank { null }) }
            }
            SaveResult.Failed(e)
        } catch (e: IOException) {
            // Network died mid-save → an offline deferral, not a failure.
            SaveResult.Offline(ApiException2(0, "offline", e.message ?: "offline"))
        }
    }

    /**
     * Removes the phone copy of a CLOUD_ONLY app once the last saved cloud copy
     * matches the phone's files.
     */
    fun evictLocalCopy(context: Context, localId: String, pack: CloudProjectImporter.Pack) {
        // Eviction needs a CLOUD_ONLY app not yet evicted, and signatures, recomputed here from
        // pack, that cloudCopyMatches accepts against lastSaved and cloudId.
        val state = CloudProjects.getState(context, localId)
        if (state.location != Location.CLOUD_ONLY || state.phoneCopyRemoved) return
        val ref = AppProjectIndex.RecordRef.parse(localId) ?: return
        val current = CloudProjectImporter.computeSignatures(context, pack)
        if (!CloudRules.cloudCopyMatches(current, state.lastSaved, state.cloudId)) return
        // The flag is set only after deleteLocalFiles returns. From then on decideSync returns
        // SAME and saves return Deferred.
        CloudProjectImporter.deleteLocalFiles(context, ref, false)
        CloudProjects.updateState(context, localId) {
            it.copy(phoneCopyRemoved = true)
        }
    }

    /** Cancel any pending save worker for [localId]. */
    fun cancelSync(context: Context, localId: String) {
        // Cancelling by unique name cancels the whole chain, including saves appended behind a
        // running one.
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName(localId))
    }

    /**
     * Whether a cloud save for [localId] is still queued, running or blocked.
     * Any failure to query the work reads as no pending save.
     */
    fun hasPendingSync(context: Context, localId: String): Boolean =
        try {
            // get() blocks until WorkManager answers. SUCCEEDED, FAILED and CANCELLED all count as
            // not pending.
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosForUniqueWork(workName(localId)).get()
                .any {
                    it.state == WorkInfo.State.ENQUEUED ||
                        it.state == WorkInfo.State.RUNNING ||
                        it.state == WorkInfo.State.BLOCKED
                }
        } catch (e: Exception) {
            false
        }

    /** Queue a worker upload for [localId] that runs on a connected network. */
    fun enqueueSync(context: Context, localId: String) {
        // The worker reads local_id from its input data and runs only on a connected network.
        // Retries back off exponentially starting from 30 seconds.
        val request = OneTimeWorkRequest.Builder(CloudSyncWorker::class.java)
            .setInputData(Data.Builder()
                .putString("local_id", localId)
                .build())
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("cloud_save")
            .build()
        // APPEND_OR_REPLACE queues this save behind any unfinished one for the same project, and
        // starts a new chain if the previous one failed or was cancelled.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(workName(localId), ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Observe cloud-save worker activity and invoke [onFinished] each time work
     * that was unfinished at the previous emission has finished or dropped away.
     */
    fun observeSyncFinished(context: Context, owner: LifecycleOwner, onFinished: () -> Unit) {
        // previous lives in this call's closure and starts empty, so the first emission never
        // fires. Example: previous {A,B} and active {B} means A drained, so onFinished runs once;
        // a later active {B,C} drains nothing.
        var previous = emptySet<UUID>()
        WorkManager.getInstance(context.applicationContext)
            .getWorkInfosByTagLiveData("cloud_save")
            .observe(owner) { infos ->
                val active = infos
                    .filter { !it.state.isFinished }
                    .map { it.id }
                    .toSet()
                val drained = previous.any { it !in active }
                previous = active
                if (drained) onFinished()
            }
    }

    /** Records [err] and any slot holder named in its body on the project's state. */
    fun reportError(context: Context, localId: String, err: ApiException2) {
        // holder is the name found in the error body's app object; if it is absent, the earlier
        // freeSlotHolder is kept. lastError and lastErrorCode take the message and code of err.
        val holder = err.body?.getAsJsonObject("app")?.get("name")?.asString
        CloudProjects.updateState(context, localId) {
            it.copy(lastError = err.message, lastErrorCode = err.code,
                freeSlotHolder = holder ?: it.freeSlotHolder)
        }
    }

    /** The phone copy changed outside a save (a restored version): forget the last saved files and queue a save. */
    fun markDirty(context: Context, localId: String) {
        // With lastSaved null, decideSync can no longer find the phone unchanged, and the queued
        // save has no recorded signatures to compare against.
        CloudProjects.updateState(context, localId) { it.copy(lastSaved = null) }
        enqueueSync(context, localId)
    }
}
