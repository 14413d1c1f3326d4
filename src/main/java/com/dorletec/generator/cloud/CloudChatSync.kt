package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.core.AiSessionStore
import app.core.ApiException
import app.core.CloudGate
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.dorletec.generator.ai.AiSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Keeps AI chats identical across the user's devices.
 *
 *  Each whole session is gzipped and uploaded as a blob keyed by its SHA-256
 *  (see {@link CloudApi}); only a small metadata record is committed to the
 *  per-user index.
 *
 *  Conflict rule: last-writer-wins on whole sessions by `updatedAt`, with a
 *  delete tombstone that never deletes a chat edited after the deletion. */
object CloudChatSync {

    private val gson = Gson()
    /**
     * The subclass keeps the generic map type at runtime so Gson can build `Synced` values.
     */
    private class StateTypeToken : TypeToken<Map<String, Synced>>()

    /** Per-session last-synced record, persisted locally. `owner` is the
     *  account that synced it. */
    data class Synced(val owner: String, val sha256: String, val updatedAt: Long)

    /** Outcome of one {@link #syncAccount} run. `error` is null on success. */
    data class Result(
        val uploaded: Int,
        val downloaded: Int,
        val deletedHere: Int,
        val deletedThere: Int,
        val error: ApiException? = null
    )

    fun scheduleSync(ctx: Context) = enqueueSync(ctx, 20)

    fun syncNow(ctx: Context) = enqueueSync(ctx, 0)

    /** Record locally-deleted chats as pending remote deletes, then sync
     *  promptly so the account converges. No-op for ids we never synced. */
    fun markPendingDelete(ctx: Context, ids: Collection<String>) {
        runCatching {
            val state = loadState(ctx)
            // Ids never synced have no server copy to delete and are dropped here.
            val toMark = ids.filter { state.containsKey(it) }
            if (toMark.isEmpty()) return
            val prefs = prefs(ctx)
            val pending = prefs.getStringSet("pending_delete", emptySet()).orEmpty().toMutableSet()
            pending.addAll(toMark)
            prefs.edit().putStringSet("pending_delete", pending).apply()
            enqueueSync(ctx, 0)
        }
    }

    private fun enqueueSync(ctx: Context, delaySec: Long) {
        runCatching {
            if (!CloudGate.isCloudEnabled(ctx) || !GrowthConfig.isEnabled(ctx)) return
            val req = OneTimeWorkRequest.Builder(CloudAiChatsWorker::class.java)
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // There is one unique work name with REPLACE, so a new request replaces any queued or
            // running sync. Repeated `scheduleSync` calls restart the 20-second wait.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniqueWork("cloud_ai_chats", ExistingWorkPolicy.REPLACE, req)
        }
    }

    /** Last sync error message. Cleared on a successful sync. */
    fun getLastError(ctx: Context): String? = prefs(ctx).getString("last_error", null)

    /** Reconcile local sessions with the server for {@code acct}. Safe to call
     *  when disabled or signed out (no-op) and on a background worker. */
    fun syncAccount(ctx: Context, acct: CloudSession.Account? = CloudSession.loadAccount(ctx)): Result {
        // A signed-out or disabled state returns zero counts with no error, and nothing is
        // recorded as the last error.
        if (acct == null || !CloudGate.isCloudEnabled(ctx)) return Result(0, 0, 0, 0)
        // Phone-only new apps: keep phone chats on the phone; do not read or
        // create cloud-app state in the cloud index.
        if (CloudProjects.getNewAppPolicy(ctx) == CloudRules.NewAppPolicy.PHONE) {
            return Result(0, 0, 0, 0)
        }
        val api = CloudApi(ctx)
        val store = AiSessionStore.forContext(ctx)
        val state = loadState(ctx).toMutableMap()
        var uploaded = 0; var downloaded = 0; var deletedHere = 0; var deletedThere = 0
        try {
            // 0) Apply deletions made locally so the account converges.
            //
            // Only a chat this account wrote, or one with no record, is
            // deleted from this account. A pending id recorded under a
            // different account is left alone.
            val pending = prefs(ctx).getStringSet("pending_delete", emptySet()).orEmpty().toMutableSet()
            val toDelete = pending.toList()
            for (id in toDelete) {
                val owner = state[id]?.owner
                // The id stays in `pending`, so a later run under its owning account can still
                // delete it.
                if (owner != null && owner != acct.userId) continue
                api.deleteAiChat(acct.token, id); state.remove(id); pending.remove(id); deletedThere++
            }
            // If a delete throws, this line is never reached and the stored pending set stays
            // whole, so those ids are tried again on the next run.
            prefs(ctx).edit().putStringSet("pending_delete", pending).apply()
            saveState(ctx, state)

            // 1) Fetch the full list (live + tombstones) in one call.
            val index = api.listAiChats(acct.token).associateBy { it.id }

            // 2) Apply remote tombstones to chats this account synced and
            //    has not edited since the deletion.
            for ((id, entry) in index) {
                val deletedAt = entry.deletedAt ?: continue
                val local = store.findSession(id)
                // A tombstone for a chat this device lacks only drops its record.
                if (local == null) { state.remove(id); continue }
                val rec = state[id]
                // Keep the chat if it is not this account's or was edited after the deletion.
                if (rec?.owner != acct.userId || local.updatedAt > deletedAt) continue
                store.removeLocal(id); state.remove(id); deletedHere++
            }
            saveState(ctx, state)

            // 3) Upload local sessions the server lacks or holds an older copy
            //    of. Only sessions this account wrote (`state`) or new ones.
            for (s in store.getSessions()) {
                if (state[s.id]?.owner?.let { it != acct.userId } == true) continue
                val remote = index[s.id]?.takeIf { it.deletedAt == null }
                // Skip if the server already has a newer copy.
                if (remote != null && remote.updatedAt > s.updatedAt) continue
                // Skips only when the chat is unchanged since its last sync and the server still
                // lists the hash we recorded. If the server entry is missing or tombstoned,
                // `remote` is null and the chat is uploaded again.
                if (state[s.id]?.let { it.updatedAt == s.updatedAt && remote?.sha256 == it.sha256 } == true) continue
                val gz = gzipSession(s)
                val sha = sha256Hex(gz)
                // Upload the blob and commit the index unless the server
                // already holds these bytes.
                if (remote?.sha256 != sha) {
                    api.uploadBlob(acct.token, sha, gz.size.toLong()) { ByteArrayInputStream(gz) }
                    try {
                        api.saveAiChat(acct.token, s.id, s.name, sha, gz.size.toLong(),
                            Instant.ofEpochMilli(s.updatedAt).toString())
                        uploaded++
                    } catch (e: ApiException) {
                        // The account deleted a chat we were about to push. The
                        // chat is gone account-wide, so drop our local copy too
                        // \u2014 otherwise we would re-upload it. Deletes win over edits.
                        if (e.code == "chat_deleted") {
                            store.removeLocal(s.id)
                            state.remove(s.id); deletedHere++
                            saveState(ctx, state)
                            continue
                        }
                        throw e
                    }
                }
                state[s.id] = Synced(acct.userId, sha, s.updatedAt)
                saveState(ctx, state)
            }

            // 4) Download remote sessions we lack or know to be older.
            for ((id, entry) in index) {
                if (entry.deletedAt != null) continue
                val sha = entry.sha256 ?: continue
                val local = store.findSession(id)
                val rec = state[id]
                // A local chat recorded under another account is left alone.
                if (local != null && rec != null && rec.owner != acct.userId) continue
                // Take it if we lack it, or the server is newer and its content
                // isn't the one we recorded.
                if (local != null && (entry.updatedAt <= local.updatedAt || rec?.sha256 == sha)) continue
                val gz = api.downloadAiChat(acct.token, id, sha)
                val remoteSession = readSession(gz)
                // A blob whose inner id disagrees with the index entry it came
                // from is not any chat this account owns \u2014 storing it under
                // that id would overwrite a DIFFERENT chat sharing the local
                // key. Ignore it; the next sync may see a coherent record.
                if (remoteSession.id != id) continue
                store.updateSession(remoteSession)
                // Record the index entry's hash so the next sync does not re-upload it.
                state[id] = Synced(acct.userId, sha, remoteSession.updatedAt)
                downloaded++
                saveState(ctx, state)
            }
            // Reached only after every step succeeds. Any ApiException leaves the previous message
            // in place.
            prefs(ctx).edit().remove("last_error").apply()
        } catch (e: ApiException) {
            // A revoked/expired session clears the account; other errors keep
            // it for a retry.
            if (e.isUnauthorized) CloudSession.signOutIfToken(ctx, acct.token)
            // Silent errors are not recorded as the last error.
            saveState(ctx, state)
            // A silent error still returns it in the Result, but it is not stored as the last
            // error.
            if (!e.isSilent) {
                prefs(ctx).edit().putString("last_error", e.message).apply()
            }
            return Result(uploaded, downloaded, deletedHere, deletedThere, e)
        }
        return Result(uploaded, downloaded, deletedHere, deletedThere)
    }

    // ---- session (de)serialization ----

    fun gzipSession(s: AiSession): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(gson.toJson(s).toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    @Throws(ApiException::class)
    fun readSession(gz: ByteArray): AiSession {
        val session = try {
            val json = GZIPInputStream(ByteArrayInputStream(gz)).use { it.readBytes().toString(Charsets.UTF_8) }
            gson.fromJson(json, AiSession::class.java)
        } catch (e: IOException) { null } catch (e: JsonParseException) { null }
        // Gson returns null for empty JSON; that and unreadable bytes are reported as a damaged file.
        return session
            ?: throw ApiException(0, "damaged", "A file arrived damaged. Please try again.")
    }

    /**
     * Two hex digits per byte give a 64-character lowercase string. `%02x` on a Byte prints its
     * unsigned value.
     */
    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ---- per-session sync state (whole-session LWW metadata) ----

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("appmint_cloud_ai_chats", Context.MODE_PRIVATE)

    /**
     * Unreadable or missing state gives an empty map. Every chat then counts as unsynced, and
     * pending deletes are no longer filtered by owner.
     */
    fun loadState(ctx: Context): Map<String, Synced> = try {
        val json = prefs(ctx).getString("state", null) ?: "{}"
        gson.fromJson<Map<String, Synced>>(json, StateTypeToken().type) ?: emptyMap()
    } catch (e: Exception) {
        emptyMap()
    }

    private fun saveState(ctx: Context, st: Map<String, Synced>) {
        // `commit()` writes synchronously. State is saved after each transfer, so a crash or kill
        // mid-loop does not repeat finished work.
        prefs(ctx).edit().putString("state", gson.toJson(st)).commit()
    }
}
