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

    /** A byte count for people: "0 B", "512 KB", "1.5 MB", "2 GB" (binary units, one decimal under 10). */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
        val text = if (value < 10) String.format(java.util.Locale.US, "%.1f", value).removeSuffix(".0") else value.toLong().toString()
        return "$text ${units[unit]}"
    }

    /** Whole days from [now] until [time] (negative once past; a missing time, 0, is far past). */
    fun daysUntil(time: Long, now: Long): Int =
        if (time <= 0L) -1 else Math.floorDiv(time - now, 86_400_000L).toInt()

    // ---- Cloud plans on Google Play ----

    /** Play subscription product id → cloud plan. */
    fun productPlans(): Map<String, String> = linkedMapOf(
        "appmint_cloud_starter" to "starter",
        "appmint_cloud_pro" to "pro",
        "appmint_cloud_studio" to "studio",
        "appmint_cloud_pack" to "pack",
    )

    fun isKnownProduct(productId: String): Boolean = productId in productPlans()

    /** The plan a product sells, or null for a product that is not a cloud plan. */
    fun planOf(productId: String): String? = productPlans()[productId]

    /** A subscription Play reports as owned. */
    data class OwnedPurchase(
        val products: List<String>,
        val purchaseToken: String,
        val purchased: Boolean,
        val accountId: String?,
        val acknowledged: Boolean,
    )

    /**
     * Owned cloud purchases this account still has to verify with the cloud: purchased, made for
     * this account (or for no account), and not verified before. (purchase token, product id).
     */
    fun pendingBindings(purchases: List<OwnedPurchase>, cloudUserId: String, verifiedTokens: Set<String>): List<Pair<String, String>> =
        purchases.filter { it.purchased && (it.accountId == null || it.accountId == cloudUserId) && it.purchaseToken !in verifiedTokens }
            .mapNotNull { p -> p.products.firstOrNull(::isKnownProduct)?.let { p.purchaseToken to it } }

    /** One offer of a plan's base plan on Play. */
    data class PlanOffer(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val price: String,
        val billingPeriod: String,
    )

    /** An offer a plan card shows as a button. */
    data class OfferLink(val offerToken: String, val price: String)

    /** A plan sold on Play: the base offer first, and a second (intro or other) offer if any. */
    data class PlanEntry(
        val planKey: String,
        val productId: String,
        val primaryOffer: OfferLink?,
        val secondaryOffer: OfferLink?,
    )

    /** Plan entries from each product's offers: the base plan's own offer is primary, the first special offer secondary. */
    fun toPlanEntries(products: List<Pair<String, List<PlanOffer>>>): List<PlanEntry> =
        products.mapNotNull { (productId, offers) ->
            val plan = planOf(productId) ?: return@mapNotNull null
            val base = offers.firstOrNull { it.offerId == null }
            val special = offers.firstOrNull { it.offerId != null }
            PlanEntry(plan, productId, (base ?: special)?.let { OfferLink(it.offerToken, it.price) },
                if (base != null) special?.let { OfferLink(it.offerToken, it.price) } else null)
        }

    /** What a purchase sends to Play: the offer, the cloud account, and the plan it replaces. */
    data class PurchaseParams(val productId: String, val offerToken: String, val obfuscatedAccountId: String, val oldPurchaseToken: String?)

    fun purchaseParams(productId: String, offerToken: String, cloudUserId: String, currentPlanToken: String?): PurchaseParams =
        PurchaseParams(productId, offerToken, cloudUserId, currentPlanToken?.takeIf { it.isNotBlank() })

    /** One line of a plan card: a string key and up to two format arguments. */
    data class PlanLine(val key: String, val arg1: String? = null, val arg2: String? = null)

    /** The lines a plan card lists: space, apps kept, history, removal, domains, ads, teams. */
    fun linesFor(plan: app.core.CloudPlanInfo): List<PlanLine> {
        val lines = mutableListOf(PlanLine("cloud_plan_space", formatBytes(plan.bytes)))
        lines += when (plan.apps) {
            null -> PlanLine("cloud_pl_keep_all")
            1 -> PlanLine("cloud_pl_keep_one")
            else -> PlanLine("cloud_pl_keep_n", plan.apps.toString())
        }
        lines += if (plan.historyDays >= 365) PlanLine("cloud_pl_back_year") else PlanLine("cloud_pl_back_days", plan.historyDays.toString())
        lines += plan.removeAfterDays?.let { PlanLine("cloud_pl_remove", it.toString()) } ?: PlanLine("cloud_pl_stay")
        when {
            plan.domains == 1 -> lines += PlanLine("cloud_pl_domain_one")
            plan.domains > 1 -> lines += PlanLine("cloud_pl_domain_n", plan.domains.toString())
        }
        if (plan.id != "free") lines += PlanLine("cloud_pl_noads")
        if (plan.teams > 0) lines += PlanLine("cloud_pl_teams", plan.teams.toString(), plan.teamMembers.toString())
        return lines
    }
}
