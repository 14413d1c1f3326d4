package com.dorletec.generator.cloud

import android.content.Context
import app.core.ApiException2
import app.core.CloudGate
import com.dorletec.generator.cloud.CloudRules.Location
import com.dorletec.generator.data.AppProjectIndex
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

/**
 * Cloud save/sync plumbing around the pure [CloudRules] decisions.
 */
object CloudSync {

    sealed class SaveResult {
        object Saved : SaveResult()      // uploaded and finalized
        object Skipped : SaveResult()    // no record, phone-only app, or Cloud turned off
        object Deferred : SaveResult()   // nothing uploaded: phone copy already removed, or unchanged
        class Offline(val error: ApiException2) : SaveResult()  // network or transient failure
        class Failed(val error: ApiException2) : SaveResult()   // terminal — surface, keep local copy
    }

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
        val ref = AppProjectIndex.RecordRef.parse(localId) ?: return SaveResult.Skipped
        val state = CloudProjects.getState(context, localId)
        if (state.location == Location.PHONE) return SaveResult.Skipped
        // Cloud is turned off on this device.
        if (!CloudGate.isCloudEnabled(context)) return SaveResult.Skipped

        // An app may only be saved under the account that owns it.
        val needsSignIn = CloudRules.saveBlockedReason(state.owner, acct?.userId)
        if (needsSignIn != null) {
            // Any reason other than "other_account" gets the generic sign-in message.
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
        // Throws if acct is null. This relies on saveBlockedReason refusing a null userId above.
        val account = acct!!

        // Checked after the ownership check, so a wrong or missing account still fails rather than
        // deferring.
        if (state.phoneCopyRemoved) return SaveResult.Deferred

        val pack = CloudProjectImporter.buildPack(context, ref) ?: run {
            val err = ApiException2(404, "no_project", "This app is no longer on this phone.")
            reportError(context, localId, err)
            return SaveResult.Failed(err)
        }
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
            // Both conditions must hold to skip the upload: a project with no cloudId is uploaded
            // even when its files match lastSaved.
            if (!CloudRules.needsUpload(state.location, signatures, state.lastSaved) &&
                state.cloudId != null
            ) {
                // Nothing to upload: try evicting the phone copy instead.
                evictLocalCopy(context, localId, pack)
                return SaveResult.Deferred
            }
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
            val init = api.prepareApp(account.token, state.resolveCloudLocalId(), body, state.getApiBasePath())
            // Entries without a sha256 are dropped, and an absent list means nothing is uploaded.
            val missing = init.getAsJsonArray("missing")?.mapNotNull { it.asJsonObject.get("sha256")?.asString } ?: emptyList()
            val byPath = pack.sources.associateBy { it.path }
            // Upload only the files the server reports as missing, keyed by their hash.
            for ((sha, path) in CloudRules.uploadsFor(missing, signatures)) {
                // Throws if a path from uploadsFor is not among pack.sources.
                val source = byPath.getValue(path)
                api.uploadBlob(account.token, sha, signatures.getValue(path).size, state.getApiBasePath()) {
                    source.openStream(context)
                }
            }
            // Send the manifest this save builds on.
            val baseSha = state.baseSha
            // The body is sent again to finalize, so baseSha reaches only the finalize request,
            // never initSave.
            if (baseSha != null) body.addProperty("baseSha", baseSha)
            val finalize = api.commitApp(account.token, state.resolveCloudLocalId(), body, state.getApiBasePath())
            val app = finalize.getAsJsonObject("app")
            val newCloudId = app?.get("id")?.asString
            val newManifestSha = app?.get("manifestSha")?.takeIf { it.isJsonPrimitive }?.asString
            CloudProjects.updateState(context, localId) {
                // cloudId and manifestSha keep their previous values when the response omits them,
                // and the saving account becomes the owner.
                it.copy(owner = account.userId, cloudId = newCloudId ?: it.cloudId,
                    lastSavedAt = System.currentTimeMillis(),
                    lastSaved = signatures, lastError = null, lastErrorCode = null,
                    freeSlotHolder = null, baseSha = newManifestSha ?: it.baseSha,
                    conflictSha = null)
            }
            // Runs after updateState because evictLocalCopy re-reads state and compares against
            // lastSaved and cloudId; before it, the comparison would use the previous save.
            evictLocalCopy(context, localId, pack)
            SaveResult.Saved
        } catch (e: ApiException2) {
            // Auth expiry is handled before the offline check, so it applies to offline errors
            // too.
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
        val state = CloudProjects.getState(context, localId)
        // A no-op unless the app is CLOUD_ONLY and its phone copy is still present, so repeated
        // calls remove the copy at most once.
        if (state.location != Location.CLOUD_ONLY || state.phoneCopyRemoved) return
        val ref = AppProjectIndex.RecordRef.parse(localId) ?: return
        // Signatures are recomputed rather than reused, so files changed since the save block
        // eviction.
        val current = CloudProjectImporter.computeSignatures(context, pack)
        if (!CloudRules.cloudCopyMatches(current, state.lastSaved, state.cloudId)) return
        CloudProjectImporter.deleteLocalFiles(context, ref, false)
        CloudProjects.updateState(context, localId) {
            it.copy(phoneCopyRemoved = true)
        }
    }

    /** Cancel any pending save worker for [localId]. */
    fun cancelSync(context: Context, localId: String) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName(localId))
    }

    /**
     * Whether a cloud save for [localId] is still queued, running or blocked.
     * Any failure to query the work reads as no pending save.
     */
    fun hasPendingSync(context: Context, localId: String): Boolean =
        try {
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosForUniqueWork(workName(localId)).get()
                .any {
                    it.state == WorkInfo.State.ENQUEUED ||
                        it.state == WorkInfo.State.RUNNING ||
                        it.state == WorkInfo.State.BLOCKED
                }
        } catch (e: Exception) {
            // Any exception, including interruption while waiting, reads as no pending save.
            false
        }

    /** Queue a worker upload for [localId] that runs on a connected network. */
    fun enqueueSync(context: Context, localId: String) {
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
        // The name comes from workName, so each localId has its own queue of saves.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(workName(localId), ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Observe cloud-save worker activity and invoke [onFinished] each time work
     * that was unfinished at the previous emission has finished or dropped away.
     */
    fun observeSyncFinished(context: Context, owner: LifecycleOwner, onFinished: () -> Unit) {
        // This set is carried across emissions. The first emission never calls onFinished because
        // there is nothing to compare against.
        var previous = emptySet<UUID>()
        WorkManager.getInstance(context.applicationContext)
            .getWorkInfosByTagLiveData("cloud_save")
            .observe(owner) { infos ->
                val active = infos
                    .filter { !it.state.isFinished }
                    .map { it.id }
                    .toSet()
                // For example, previous {A, B} and active {B} fires onFinished, while previous {B}
                // and active {B, C} does not.
                val drained = previous.any { it !in active }
                previous = active
                if (drained) onFinished()
            }
    }

    /** Records [err] and any slot holder named in its body on the project's state. */
    fun reportError(context: Context, localId: String, err: ApiException2) {
        // The holder replaces the stored one only when the error body names it.
        val holder = err.body?.getAsJsonObject("app")?.get("name")?.asString
        CloudProjects.updateState(context, localId) {
            it.copy(lastError = err.message, lastErrorCode = err.code,
                freeSlotHolder = holder ?: it.freeSlotHolder)
        }
    }
}
