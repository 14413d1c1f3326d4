package com.dorletec.generator.ui

import android.content.Context
import app.core.AppControl
import app.core.CreditsClient
import app.core.DeviceIdentity
import app.core.DiamondCounter
import app.core.ResourceIds
import com.dorletec.generator.cloud.CloudDialogs
import com.dorletec.generator.cloud.CloudProjects
import com.dorletec.generator.cloud.CloudSession
import com.dorletec.generator.cloud.CloudWallet
import com.dorletec.generator.data.LocalStorageManager
import java.util.Locale

/**
 * Builds the texts shown for the user's account: the badge, the purchases,
 * cloud, mints and diamonds lines, and the full summary text.
 */
object MyAccount {

    /** Entitlements read from local storage. */
    data class Flags(
        val supporter: Boolean,
        val removeAds: Boolean,
        val unlimited: Boolean,
        val special: Boolean,
        val webPro: Boolean,
        val inApp: Boolean,
        val gift: Boolean,
    )

    /** A purchase that can be shown, with its badge, name and detail string resources. */
    enum class Buy(val badgeRes: Int, val nameRes: Int, val detailRes: Int) {
        SUPPORT(ResourceIds.badgeSupport, ResourceIds.buySupportName, ResourceIds.buySupportDetail),
        REMOVE_ADS(ResourceIds.badgeRemoveAds, ResourceIds.buyRemoveAdsName, ResourceIds.buyRemoveAdsDetail),
        UNLIMITED(ResourceIds.badgeUnlimited, ResourceIds.buyUnlimitedName, ResourceIds.buyPlanDetail),
        SPECIAL(ResourceIds.badgeSpecial, ResourceIds.buySpecialName, ResourceIds.buyPlanDetail),
        WEB_PRO(ResourceIds.badgeWebPro, ResourceIds.buyWebProName, ResourceIds.buyPlanDetail),
        IN_APP(ResourceIds.badgeRemoveAds, ResourceIds.buyInAppName, ResourceIds.buyPlanDetail),
        GIFT(ResourceIds.badgeGift, ResourceIds.buyGiftName, ResourceIds.buyGiftDetail),
    }

    /**
     * Badge text: the first local purchase's badge wins. Otherwise the cloud
     * plan is used, but only when the cached profile belongs to the signed-in
     * account and is linked; else the default badge.
     */
    fun badge(ctx: Context): String {
        purchases(flags(ctx))
            .takeIf { it.isNotEmpty() }
            ?.let { return ctx.getString(badgeRes(it)) }
        val account = CloudSession.loadAccount(ctx)
        // A missing session or a profile owned by another user leaves info null, which leads to
        // the default badge.
        val info = account?.let { acc ->
            CloudProjects.getMeJson(ctx)?.takeIf { it.user.id == acc.userId }
        }
        if (info != null && info.isLinked()) return CloudDialogs.describePlan(ctx, info).uppercase(Locale.getDefault())
        return ctx.getString(ResourceIds.defaultBadge)
    }

    /**
     * An empty list gives the default badge.
     */
    fun badgeRes(list: List<Buy>): Int = list.firstOrNull()?.badgeRes ?: ResourceIds.defaultBadge

    /** Reads every entitlement flag once. */
    fun flags(ctx: Context): Flags {
        val storage = LocalStorageManager(ctx)
        // A failure in the feature check counts as not unlocked, so one faulty source cannot break
        // the whole flag read.
        return Flags(
            supporter = storage.hasPremiumAccess(),
            removeAds = storage.hasProPlanAccess(),
            unlimited = storage.hasUnlimitedApkAccess(),
            special = storage.hasSpecialPlanAccess(),
            webPro = storage.hasDodoPro(),
            inApp = storage.hasInAppSellingAccess(),
            gift = runCatching { AppControl.isFeatureUnlocked(ctx, "adfree") }.getOrDefault(false),
        )
    }

    /**
     * The order of these checks sets badge priority, because the badge uses the first entry, so a
     * supporter purchase always wins.
     */
    fun purchases(f: Flags): List<Buy> = buildList {
        if (f.supporter) add(Buy.SUPPORT)
        if (f.removeAds) add(Buy.REMOVE_ADS)
        if (f.unlimited) add(Buy.UNLIMITED)
        if (f.special) add(Buy.SPECIAL)
        if (f.webPro) add(Buy.WEB_PRO)
        if (f.inApp) add(Buy.IN_APP)
        if (f.gift) add(Buy.GIFT)
    }

    fun purchasesLine(ctx: Context, list: List<Buy>): String =
        if (list.isEmpty()) ctx.getString(ResourceIds.purchasesNone)
        else list.joinToString(" · ") { ctx.getString(it.nameRes) }

    /** Full account text, one entry per line. */
    fun summary(ctx: Context, list: List<Buy>, mints: String): String = buildList<String> {
        add(ctx.getString(ResourceIds.summaryTitle))
        add(ctx.getString(ResourceIds.summaryDeviceId, DeviceIdentity.getOrCreateDeviceId(ctx)))
        // Any failure while reading the version name shows "?" instead of aborting the summary.
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Throwable) {
            null
        }
        add(ctx.getString(ResourceIds.summaryVersion, version ?: "?"))
        add(ctx.getString(ResourceIds.summaryPurchases, purchasesLine(ctx, list)))
        if (list.isNotEmpty()) {
            // Locale.ROOT keeps these enum names stable on every device; under a Turkish locale,
            // for example, lowercasing "I" gives a dotless "ı".
            add("(" + list.joinToString(", ") { it.name.lowercase(Locale.ROOT) } + ")")
        }
        add(cloudLine(ctx))
        add(mints)
        // When no balance is available, the diamonds line is left out rather than shown blank.
        diamondsLine(ctx)?.let { add(it) }
    }.joinToString("\n")

    /** Cloud line for the signed-in account; the plan is only taken from a
     *  cached profile that belongs to that account. */
    fun cloudLine(ctx: Context): String {
        val account = CloudSession.loadAccount(ctx) ?: return ctx.getString(ResourceIds.cloudSignedOut)
        // A cached profile from a different user is ignored, so the fallback plan text is shown
        // instead of another account's plan.
        val info = CloudProjects.getMeJson(ctx)?.takeIf { it.user.id == account.userId }
        val plan = info?.let { CloudDialogs.describePlan(ctx, it) } ?: ctx.getString(ResourceIds.cloudPlanFallback)
        return ctx.getString(ResourceIds.cloudLineFormat, plan, account.email)
    }

    /** Diamonds line, or null when no balance is available. */
    fun diamondsLine(ctx: Context): String? {
        val n = DiamondCounter.balance(ctx) ?: return null
        return ctx.getString(ResourceIds.diamondsLineFormat, n.toInt())
    }

    /** Fetches the wallet balance and, when the flag is set, the device's own balance. */
    suspend fun loadMints(ctx: Context): Triple<Int?, Int?, Boolean> {
        val mismatch = CloudWallet.isUsingWallet(ctx)
        val wallet = CloudWallet.effectiveUserId(ctx)
        val mine = CreditsClient.fetchBalance(wallet)
        // The device balance is fetched only on a wallet mismatch, so it stays null otherwise and
        // the mints line never shows a second figure.
        val device = if (mismatch) CreditsClient.fetchBalance(CloudWallet.deviceId(ctx)) else null
        return Triple(mine, device, mismatch)
    }

    /** Mints text, chosen by which balances are known. */
    fun mintsLine(ctx: Context, inUse: Int?, phoneOwn: Int?, account: Boolean): String = when {
        // An unknown wallet balance takes precedence over every other case.
        inUse == null -> ctx.getString(ResourceIds.mintsUnavailable)
        // The phone's own balance is shown only when it is positive; a null balance counts as zero
        // and falls through to the account-only text.
        account && (phoneOwn ?: 0) > 0 -> ctx.getString(ResourceIds.mintsAccountWithPhone, inUse, phoneOwn)
        account -> ctx.getString(ResourceIds.mintsAccount, inUse)
        else -> ctx.getString(ResourceIds.mintsDevice, inUse)
    }
}
