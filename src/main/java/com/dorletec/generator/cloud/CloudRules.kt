package com.dorletec.generator.cloud

import kotlin.comparisons.compareValues

object CloudRules {
    /** Orders items by where their kind stands in [kindOrder]. */
    val byKindOrder = Comparator<Item> { first, second ->
        compareValues(kindOrder().indexOf(first.kind), kindOrder().indexOf(second.kind))
    }

    /** Where an app is kept. */
    enum class Location { PHONE, PHONE_AND_CLOUD, CLOUD_ONLY }

    /** The cloud mark of a listed app: kept in the cloud, a save still queued, or its last save failed. */
    enum class CloudBadge { IN_CLOUD, PENDING, ERROR }

    /** Where a newly made app goes: ask each time, phone only, or phone and cloud. */
    enum class NewAppPolicy { ASK, PHONE, CLOUD }

    /** A listed thing of some project kind ("web", "zip", "html", "media"). */
    data class Item(val kind: String)

    /** The order kinds are listed in. */
    fun kindOrder(): List<String> = listOf("web", "zip", "html", "media")

    /**
     * Why an app whose cloud copy belongs to [owner] can't be saved by [userId]: "signed_out" with
     * no account, "other_account" when another account owns it; null when the save may go ahead.
     */
    fun saveBlockedReason(owner: String?, userId: String?): String? = when {
        userId.isNullOrBlank() -> "signed_out"
        owner != null && owner != userId -> "other_account"
        else -> null
    }

    /** A kept-in-cloud app needs an upload when its files differ from the last saved ones. */
    fun needsUpload(location: Location, current: Map<String, FileSig>, lastSaved: Map<String, FileSig>?): Boolean =
        location != Location.PHONE && current != lastSaved

    /** For each hash the cloud reports missing, the first path holding it: (sha256, path). */
    fun uploadsFor(missing: List<String>, signatures: Map<String, FileSig>): List<Pair<String, String>> {
        val pathBySha = LinkedHashMap<String, String>()
        for ((path, sig) in signatures) pathBySha.putIfAbsent(sig.sha256, path)
        return missing.distinct().mapNotNull { sha -> pathBySha[sha]?.let { sha to it } }
    }

    /** The phone copy matches the last saved cloud copy (and that copy exists). */
    fun cloudCopyMatches(current: Map<String, FileSig>, lastSaved: Map<String, FileSig>?, cloudId: String?): Boolean =
        cloudId != null && lastSaved != null && current == lastSaved

    /**
     * On a save conflict the cloud names the manifest it now holds; that hash (kept as the state's
     * conflictSha, the base a later resolution builds on), or null for any other error.
     */
    fun conflictHint(e: app.core.ApiException2): String? =
        if (e.code == "conflict") e.body?.get("manifestSha")?.takeIf { it.isJsonPrimitive }?.asString else null

    /** What opening a kept-in-cloud app does about its cloud copy. */
    enum class SyncAction { SAME, ADOPT, BRING, ASK, REMOVED }

    /**
     * The phone had a cloud copy to compare with: a base manifest hash was recorded, or the caller
     * knows of one ([knownCopy]).
     */
    fun hadCloudCopy(baseSha: String?, knownCopy: Boolean): Boolean = baseSha != null || knownCopy

    /**
     * Compares the phone's base with the cloud copy: unchanged cloud → SAME; no base yet and the
     * phone's save is not older than the cloud's → ADOPT (record the cloud hash); cloud changed and
     * the phone untouched since its last save → BRING (download); both changed → ASK.
     */
    fun decideAction(baseSha: String?, cloudSha: String?, lastSavedAt: Long, cloudUpdatedAt: Long, phoneUnchanged: Boolean): SyncAction = when {
        cloudSha == null || baseSha == cloudSha -> SyncAction.SAME
        baseSha == null && lastSavedAt >= cloudUpdatedAt -> SyncAction.ADOPT
        phoneUnchanged -> SyncAction.BRING
        else -> SyncAction.ASK
    }
}
