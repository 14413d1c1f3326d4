package com.dorletec.generator.cloud

import android.content.Context
import android.content.SharedPreferences
import app.core.CloudApiException
import app.core.WalletSwitch
import com.dorletec.generator.data.LocalStorageManager

// Keeps the cloud wallet id this device uses, falling back to the device's own
// user id when no valid wallet is stored or the wallet switch is off.
internal object CloudWallet {

    // Application context kept so tokenFor can load the signed-in account.
    @Volatile private var appContext: Context? = null

    // Last (wallet id, account token) pair answered by tokenFor.
    @Volatile private var cachedToken: Pair<String, String>? = null

    /**
     * The letter w followed by 32 lowercase hex digits; any other string is never treated as a
     * wallet id.
     */
    private val WALLET_ID = Regex("^w[0-9a-f]{32}$")

    fun isUsingWallet(ctx: Context): Boolean {
        // True when effectiveUserId resolved to the stored wallet instead of the device's own id.
        return effectiveUserId(ctx) != LocalStorageManager(ctx).appMintUserId
    }

    @Throws(CloudApiException::class)
    fun bindWallet(ctx: Context, token: String, owner: String): String {
        val walletId = CloudApi(ctx).getWalletId(token)
        storeWallet(ctx, owner, walletId)
        return walletId
    }

    fun clearWallet(ctx: Context) {
        cachedToken = null
        val hadWallet = storedWalletId(ctx) != null
        // hadWallet is read before clear(), so credits reset to -1 only when a wallet was actually
        // removed.
        prefs(ctx).edit().clear().commit()
        if (hadWallet) {
            LocalStorageManager(ctx).setCachedAiCredits(-1)
        }
    }

    fun forgetCachedToken() {
        cachedToken = null
    }

    fun effectiveUserId(ctx: Context): String {
        // Recorded so that tokenFor, which takes no context, can load the account later.
        appContext = ctx.applicationContext
        return pickUserId(WalletSwitch.isOn(ctx), storedWalletId(ctx), LocalStorageManager(ctx).appMintUserId)
    }

    // Applies the server's answer for this account and returns its "moved"
    // count, or 0 when the answer has none.
    fun syncWallet(ctx: Context, acct: CloudSession.Account): Int {
        val json = CloudApi(ctx).moveWallet(acct.token, LocalStorageManager(ctx).appMintUserId)
        json.get("walletId")?.takeIf { it.isJsonPrimitive }?.asString?.let { storeWallet(ctx, acct.userId, it) }
        json.get("balance")?.takeIf { it.isJsonPrimitive }?.let {
            LocalStorageManager(ctx).setCachedAiCredits(it.asInt)
        }
        return json.get("moved")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    }

    fun deviceId(ctx: Context): String {
        return LocalStorageManager(ctx).appMintUserId
    }

    fun pickUserId(switchOn: Boolean, walletId: String?, deviceId: String): String {
        if (switchOn && walletId != null && WALLET_ID.matches(walletId)) {
            return walletId
        }
        return deviceId
    }

    private fun prefs(ctx: Context): SharedPreferences {
        return ctx.applicationContext.getSharedPreferences("appmint_cloud_wallet", 0)
    }

    fun storeWallet(ctx: Context, owner: String, walletId: String) {
        // A malformed id throws IllegalArgumentException before anything is written or the cached
        // token is dropped.
        require(WALLET_ID.matches(walletId)) { "not a wallet id" }
        cachedToken = null
        appContext = ctx.applicationContext
        // Compared before the write; cached credits reset to -1 only on a change, so rebinding the
        // same id keeps them.
        val sameWallet = storedWalletId(ctx) == walletId
        prefs(ctx).edit().putString("wallet_id", walletId).putString("owner", owner).commit()
        if (!sameWallet) {
            LocalStorageManager(ctx).setCachedAiCredits(-1)
        }
    }

    fun tokenFor(userId: String): String? {
        // Returns null for non-wallet ids, before appContext has been set by effectiveUserId or
        // storeWallet, or when no account loads.
        if (!WALLET_ID.matches(userId)) return null
        cachedToken?.let { (id, token) ->
            if (id == userId) return token
        }
        val context = appContext ?: return null
        // A failing account load answers null instead of throwing.
        val token = runCatching { CloudSession.loadAccount(context)?.token }.getOrNull() ?: return null
        cachedToken = userId to token
        return token
    }

    /** The app still spends from the device's own id, not the signed-in account's wallet. */
    fun isWalletMismatch(ctx: Context): Boolean = !isUsingWallet(ctx)

    fun hasWallet(ctx: Context): Boolean {
        return storedWalletId(ctx) != null
    }

    fun storedWalletId(ctx: Context): String? {
        val stored = prefs(ctx).getString("wallet_id", null)
        if (stored != null && WALLET_ID.matches(stored)) {
            return stored
        }
        return null
    }
}
