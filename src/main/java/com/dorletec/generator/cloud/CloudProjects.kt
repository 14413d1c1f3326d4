/*
 * Keeps the phone's cloud bookkeeping in one private SharedPreferences file: a JSON map of
 * per-project states, a JSON map of apps kept in the cloud, the cached account JSON, the new-app
 * policy, and string sets of purchase tokens, welcomed users and warned keys. State and
 * kept-in-cloud changes read the whole stored value, change it and write it back while holding
 * lockObject. State writes use commit, so they are on disk before the method returns. The other
 * values are written with apply.
 */
package com.dorletec.generator.cloud

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.dorletec.generator.data.AppProjectIndex
import app.core.AccountInfo
import app.core.CloudJsonParser

object CloudProjects {
    private const val PREFS_NAME = "appmint_cloud_projects"
    private const val KEY_STATES = "states"
    private const val KEY_KEPT_IN_CLOUD = "kept_in_cloud"
    private const val KEY_ME_JSON = "me_json"
    private const val KEY_NEW_APP_POLICY = "new_app_policy"
    private const val KEY_TOKENS = "verified_purchase_tokens"
    private const val KEY_WELCOMED = "welcomed_users"
    private const val KEY_WARNED = "warned_keys"
    private val gson = Gson()
    /**
     * Guards the read-change-write steps on the states and kept-in-cloud values. Java monitors are
     * reentrant, so updateState can hold it and still call getStates, which takes it again.
     */
    private val lockObject = Any()

    data class State(
        val localId: String,
        val location: CloudRules.Location = CloudRules.Location.PHONE,
        val owner: String? = null,
        val cloudId: String? = null,
        val lastSavedAt: Long = 0L,
        val lastSaved: Map<String, FileSig>? = null,
        val lastError: String? = null,
        val lastErrorCode: String? = null,
        val freeSlotHolder: String? = null,
        val phoneCopyRemoved: Boolean = false,
        val asked: Boolean = false,
        val cloudLocalId: String? = null,
        val baseSha: String? = null,
        val conflictSha: String? = null,
        val teamId: String? = null,
        val teamOwner: String? = null,
        val teamName: String? = null
    ) {
        // With no cloudLocalId the phone's own id is used: State("a") gives "a".
        fun resolveCloudLocalId(): String {
            return this.cloudLocalId ?: this.localId
        }
        // A team state talks to that team's path: teamId "t1" gives "/v1/teams/t1", and no team
        // gives "/v1".
        fun getApiBasePath(): String {
            val tId = this.teamId
            return if (tId != null) "/v1/teams/$tId" else "/v1"
        }
    }

    fun setMeJson(ctx: Context, json: String) {
        prefs(ctx).edit().putString(KEY_ME_JSON, json).apply()
    }

    fun getMeJson(ctx: Context): AccountInfo? {
        // When nothing is stored, raw is null and is still passed to the parser.
        val raw = prefs(ctx).getString(KEY_ME_JSON, null)
        return CloudJsonParser.parseAccountState(raw)
    }

    fun clearMeJson(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ME_JSON).apply()
    }

    fun setNewAppPolicy(ctx: Context, policy: CloudRules.NewAppPolicy) {
        prefs(ctx).edit().putString(KEY_NEW_APP_POLICY, policy.name).apply()
    }

    fun getNewAppPolicy(ctx: Context): CloudRules.NewAppPolicy {
        return try {
            // A missing value means ASK. A stored name that no constant matches makes valueOf
            // throw, and the catch also returns ASK.
            val name = prefs(ctx).getString(KEY_NEW_APP_POLICY, null) ?: "ASK"
            CloudRules.NewAppPolicy.valueOf(name)
        } catch (e: Throwable) {
            CloudRules.NewAppPolicy.ASK
        }
    }

    fun getKeptInCloud(ctx: Context): Map<String, String> {
        return try {
            val raw = prefs(ctx).getString(KEY_KEPT_IN_CLOUD, null) ?: "{}"
            // Stored as a JSON object of package name to email. Malformed JSON, or a value that is
            // not a string, makes the whole read return an empty map.
            JsonParser.parseString(raw).asJsonObject.entrySet().associate { it.key to it.value.asString }
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun keepInCloud(ctx: Context, packageName: String, email: String) {
        synchronized(lockObject) {
            // An existing entry for the package is replaced, so each package keeps one email.
            val updated = getKeptInCloud(ctx).toMutableMap().apply { put(packageName, email) }
            prefs(ctx).edit().putString(KEY_KEPT_IN_CLOUD, Gson().toJson(updated)).apply()
        }
    }

    fun removeKeptInCloud(ctx: Context, packageName: String) {
        synchronized(lockObject) {
            val map = getKeptInCloud(ctx)
            // Nothing is written when the package was not in the map.
            if (packageName in map) {
                prefs(ctx).edit().putString(KEY_KEPT_IN_CLOUD, Gson().toJson(map - packageName)).apply()
            }
        }
    }

    fun getVerifiedPurchaseTokens(ctx: Context): Set<String> {
        return prefs(ctx).getStringSet(KEY_TOKENS, emptySet()) ?: emptySet()
    }

    fun addVerifiedPurchaseToken(ctx: Context, token: String) {
        val updated = getVerifiedPurchaseTokens(ctx) + token
        // Adding a token already present changes nothing. The stored set keeps at most the last 50
        // tokens in its iteration order.
        prefs(ctx).edit().putStringSet(KEY_TOKENS, updated.toList().takeLast(50).toSet()).apply()
    }

    fun isNotWelcomed(ctx: Context, userId: String): Boolean {
        val welcomed = prefs(ctx).getStringSet(KEY_WELCOMED, emptySet()) ?: emptySet()
        return userId !in welcomed
    }

    fun addWelcomedUser(ctx: Context, userId: String) {
        // Unlike the token and warned-key sets, this set has no size cap.
        val updated = (prefs(ctx).getStringSet(KEY_WELCOMED, emptySet()) ?: emptySet()) + userId
        prefs(ctx).edit().putStringSet(KEY_WELCOMED, updated).apply()
    }

    /** Returns true the first time a key is seen and remembers it. */
    fun markWarnedKey(ctx: Context, key: String): Boolean {
        val warned = prefs(ctx).getStringSet(KEY_WARNED, emptySet()) ?: emptySet()
        if (key in warned) return false
        // Capped at 200 keys. A key dropped by the cap counts as new the next time it is marked.
        prefs(ctx).edit().putStringSet(KEY_WARNED, (warned + key).toList().takeLast(200).toSet()).apply()
        return true
    }

    fun prefs(ctx: Context): SharedPreferences {
        // Every method in this object reads and writes this same file through the application
        // context.
        return ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getStates(ctx: Context): Map<String, State> {
        synchronized(lockObject) {
            // No stored states, a Gson null result, or a parse error each give an empty map.
            val raw = prefs(ctx).getString(KEY_STATES, null) ?: return emptyMap()
            return try {
                val type = (object : TypeToken<Map<String, State>>() {}).type
                gson.fromJson<Map<String, State>>(raw, type) ?: emptyMap()
            } catch (e: Exception) {
                emptyMap()
            }
        }
    }

    fun getState(ctx: Context, localId: String): State {
        // A missing id gets a fresh default State, which is not stored.
        return getStates(ctx)[localId] ?: State(localId = localId)
    }

    fun updateState(ctx: Context, localId: String, transform: (State) -> State): State {
        synchronized(lockObject) {
            val all = getStates(ctx).toMutableMap()
            // transform sees the stored state, or a default one for an unknown id. Its result is
            // returned even when it is dropped from the store.
            val next = transform(all[localId] ?: State(localId))
            // A state that holds nothing beyond the phone defaults is not stored.
            if (next.location == CloudRules.Location.PHONE && next.cloudId == null && next.owner == null &&
                !next.asked && next.cloudLocalId == null
            ) {
                all.remove(localId)
            } else {
                all[localId] = next
            }
            // The result of commit is not checked here.
            prefs(ctx).edit().putString(KEY_STATES, gson.toJson(all)).commit()
            return next
        }
    }

    fun removeState(ctx: Context, localId: String) {
        synchronized(lockObject) {
            val all = getStates(ctx).toMutableMap()
            // The states are rewritten only when an entry was actually removed.
            if (all.remove(localId) != null) {
                prefs(ctx).edit().putString(KEY_STATES, gson.toJson(all)).commit()
            }
        }
    }

    /**
     * Clears freeSlotHolder on every stored state and returns whether the write
     * succeeded.
     */
    fun clearFreeSlotHolders(ctx: Context): Boolean {
        synchronized(lockObject) {
            // The states are written back even when no holder was set. An empty store is written
            // as "{}".
            val cleared = getStates(ctx).mapValues { (_, state) ->
                state.copy(freeSlotHolder = null)
            }
            return prefs(ctx).edit().putString(KEY_STATES, gson.toJson(cleared)).commit()
        }
    }

    fun resolveProjectId(ctx: Context, serverLocalId: String): String? {
        // A server id maps to the project whose cloudLocalId equals it. Failing that, the id is
        // returned as is when AppProjectIndex.RecordRef.parse accepts it, and otherwise null.
        val byCloudId = getStates(ctx).values.find { it.cloudLocalId == serverLocalId }
        if (byCloudId != null) return byCloudId.localId
        if (AppProjectIndex.RecordRef.parse(serverLocalId) != null) return serverLocalId
        return null
    }
}
