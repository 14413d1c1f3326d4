package com.dorletec.generator.cloud

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.core.ApiConfig
import com.google.gson.JsonObject
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.dorletec.generator.data.LocalStorageManager
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume

/**
 * Registers the user's owned Google Play purchases with the Cloud `/diamonds/entitle` endpoint.
 *
 * Each purchase token is remembered locally once the entitle call succeeds, and re-runs skip tokens
 * already done, so nothing is sent when there is nothing new to upload.
 */
class AdFreeRegistrar {

    companion object {
        /**
         * The class holds no fields, and all state lives in SharedPreferences, so every instance
         * behaves the same.
         */
        val SHARED = AdFreeRegistrar()

        // Product ids that are sent to the entitle endpoint.
        private val ENTITLED = setOf("pro_plan", "newpro", "unlimited_apk", "specialplan", "promax_yearly")
        private const val PREFS = "appmint_cloud_adfree"
        private const val K_TOKENS = "registered_tokens_v2"
        private const val K_LAST_RUN = "last_run"
        private const val K_LAST_STATE = "adfree_state"
        private const val K_NEXT_RUN = "next_run"
        /**
         * DAY_MS is 86,400,000 ms. PENDING_RETRY_MS is 600,000 ms, which is 10 minutes.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val PENDING_RETRY_MS = 10 * 60 * 1000L

        private fun ignoreResult(@Suppress("UNUSED_PARAMETER") result: BillingResult,
                                 @Suppress("UNUSED_PARAMETER") list: List<Purchase>?) {
        }
    }

    /**
     * True when the local store reports the user as ad-free. Reads the store via a short-lived instance
     * and returns false rather than throwing if that store cannot be read.
     */
    fun isAdFree(ctx: Context): Boolean = try {
        // A missing or unreadable store counts as not ad-free.
        LocalStorageManager(ctx.applicationContext).isAdFree()
    } catch (_: Throwable) {
        false
    }

    /**
     * True when a registration sweep should run now. It runs at most once per [minGapMs], and after that
     * either when the ad-free state has changed since it was last recorded or when the scheduled next
     * run time has been reached.
     */
    fun isDue(ctx: Context, minGapMs: Long, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = getPrefs(ctx)
        val last = prefs.getLong(K_LAST_RUN, 0L)
        if (last <= 0L || now < last) return true // never ran, or the clock moved backwards -> don't stall
        // The minimum gap is checked first, so even a status flip waits out minGapMs.
        if (now - last < minGapMs) return false
        // Without the contains check, a missing state would read as false and force a run for
        // every ad-free user before any state was recorded.
        if (prefs.contains(K_LAST_STATE) &&
            prefs.getBoolean(K_LAST_STATE, false) != isAdFree(ctx)
        ) return true // status flipped since the last run
        // A missing next-run time reads as 0, so the sweep is due.
        return now >= prefs.getLong(K_NEXT_RUN, 0L)
    }

    /** Time of the next sweep: a day later when idle, otherwise a short retry delay. */
    internal fun nextRunTime(now: Long, idle: Boolean): Long =
        now + if (idle) DAY_MS else PENDING_RETRY_MS

    /**
     * This is recomputed on each access, so a changed baseUrl applies to the next post.
     */
    val entitleUrl: String get() = ApiConfig.getBaseUrl() + "/diamonds/entitle"

    /** Whether a billing-client setup [responseCode] means billing is unavailable, so nothing is owned. */
    internal fun isRetryable(responseCode: Int): Boolean =
        responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED

    /**
     * POST one entitlement (device id, product id and purchase [token]) to Cloud's /diamonds/entitle
     * route. Returns the HTTP status and response body; the caller decides what counts as success.
     * Throws on network/timeout errors.
     */
    fun postEntitlement(deviceId: String, productId: String, token: String): Pair<Int, String?> {
        val conn = (URL(entitleUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val payload = JsonObject().apply {
                addProperty("deviceId", deviceId)
                addProperty("productId", productId)
                addProperty("purchaseToken", token)
            }.toString()
            // The output stream is closed before responseCode is read, which completes the request
            // body.
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, in which case body is null and isEntitled only accepts a
            // 2xx status.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            return code to body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * True when the entitle call landed and the purchase should not be retried: a 2xx response, or a 409
     * whose body contains `token_used`. Anything else returns false and the caller schedules a retry.
     */
    internal fun isEntitled(status: Int, body: String?): Boolean =
        status in 200..299 || (status == 409 && body?.contains("token_used") == true)

    fun getPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getRegisteredTokens(ctx: Context): Set<String> =
        getPrefs(ctx).getStringSet(K_TOKENS, emptySet()) ?: emptySet()

    fun rememberToken(ctx: Context, token: String) {
        // A new token is appended last, so the cap of 50 drops older entries and never the token
        // just added. A token already stored leaves the size unchanged, so nothing is dropped. A
        // fresh set is written rather than changing the one read from prefs.
        val updated = (getRegisteredTokens(ctx) + token).toList().takeLast(50).toSet()
        getPrefs(ctx).edit().putStringSet(K_TOKENS, updated).apply()
    }

    /** One owned Play purchase: the product ids it contains, its token and whether it is purchased. */
    internal data class Owned(val productIds: List<String>, val token: String, val purchased: Boolean)

    /**
     * Query all owned Play purchases (in-app products and subscriptions). Returns an empty list when
     * billing is unavailable on the device, and null when billing setup or a purchase query fails.
     * Entitled product filtering is done by [pendingRegistrations].
     */
    private suspend fun queryOwnedPurchases(ctx: Context): List<Owned>? {
        /**
         * A new client is built for each query and always ended in the finally below, so no
         * connection outlives the call.
         */
        val client = BillingClient.newBuilder(ctx)
            .setListener { r, l -> ignoreResult(r, l) }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        return try {
            val setup = suspendCancellableCoroutine<Int> { cont ->
                try {
                    client.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(r: BillingResult) {
                            // The disconnect callback can fire after setup has already resumed
                            // this continuation. The isActive guards stop a second resume, which
                            // would throw.
                            if (cont.isActive) cont.resume(r.responseCode)
                        }
                        override fun onBillingServiceDisconnected() {
                            if (cont.isActive) cont.resume(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        }
                    })
                } catch (_: Exception) {
                    // startConnection may throw; treat it like a disconnect so the coroutine still resumes.
                    if (cont.isActive) cont.resume(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                }
            }
            if (isRetryable(setup)) return emptyList() // billing unavailable: nothing owned
            if (setup != BillingClient.BillingResponseCode.OK) return null // setup failed
            val out = ArrayList<Owned>()
            for (ptype in listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
                // In-app purchases are queried before subscriptions. A failure in either query
                // discards both results.
                val ok = suspendCancellableCoroutine<List<Purchase>?> { cont ->
                    client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(ptype).build(),
                        object : PurchasesResponseListener {
                            override fun onQueryPurchasesResponse(r: BillingResult, list: List<Purchase>) {
                                if (cont.isActive) cont.resume(
                                    if (r.responseCode == BillingClient.BillingResponseCode.OK) list else null)
                            }
                        })
                } ?: return null // query failed -> retry the whole round
                // Pending purchases are kept with purchased = false so that pendingRegistrations
                // can skip them.
                for (p in ok) out += Owned(p.products, p.purchaseToken, p.purchaseState == Purchase.PurchaseState.PURCHASED)
            }
            out
        } finally {
            // Close the BillingClient when done, whatever the outcome.
            try { client.endConnection() } catch (_: Exception) {}
        }
    }

    /**
     * The (purchaseToken, productId) pairs this sweep should send: purchased entries whose token is not
     * yet in [registered], paired with their first entitled product id, one pair per token.
     */
    internal fun pendingRegistrations(
        owned: List<Owned>,
        registered: Set<String>,
    ): List<Pair<String, String>> {
        val out = owned
            .filter { it.purchased && it.token !in registered }
            .mapNotNull { o -> o.productIds.firstOrNull { it in ENTITLED }?.let { o.token to it } }
        // When a token repeats, the first pair seen is kept.
        return out.distinctBy { it.first } // one purchase per token
    }

    /**
     * Sends every purchased, entitled Play purchase that is not yet registered to the entitle endpoint,
     * with the user's ID as the device id. A token is remembered only after a successful call, so a
     * failed call is retried on a later sweep.
     */
    suspend fun runRegistration(ctx: Context) {
        val appCtx = ctx.applicationContext
        val now = System.currentTimeMillis()
        // Record that we ran and the current ad-free status, so isDue re-runs when the status flips.
        getPrefs(appCtx).edit()
            .putLong(K_LAST_RUN, now)
            .putBoolean(K_LAST_STATE, isAdFree(appCtx))
            .putLong(K_NEXT_RUN, nextRunTime(now, idle = false))
            .apply()
        val owned = queryOwnedPurchases(appCtx)
            ?: return // billing failure -> retried at the short next-run time set above
        val pending = pendingRegistrations(owned, getRegisteredTokens(appCtx))
        // The user ID is sent as the device id of each entitlement.
        val bearer = LocalStorageManager(appCtx).appMintUserId
        // This stays false when pending is empty, which makes the next run idle for a day.
        var anyFailed = false
        for ((token, productId) in pending) {
            try {
                val (code, body) = postEntitlement(bearer, productId, token)
                // A 409 with token_used means the server already holds this purchase, so the token
                // is remembered and not retried.
                if (isEntitled(code, body)) rememberToken(appCtx, token)
                else { anyFailed = true; Log.w("AdFreeRegistrar", "entitle $productId: HTTP $code ${body?.take(160)}") }
            } catch (_: Exception) {
                // Network errors leave the token unremembered, and the short next-run time makes
                // the next sweep resend it.
                anyFailed = true
            }
        }
        // While any purchase could not be registered, retry soon; once everything is entitled, idle
        // until the next day.
        getPrefs(appCtx).edit()
            .putLong(K_NEXT_RUN, nextRunTime(now, idle = !anyFailed))
            .apply()
        // With nothing pending, anyFailed stays false, so the next run is already set a day out
        // and no account refresh happens.
        if (pending.isEmpty()) return
        // Purchases were sent: refresh the Cloud account if one is stored.
        com.dorletec.generator.cloud.CloudSession.loadAccount(appCtx)?.let { acc ->
            runCatching { com.dorletec.generator.cloud.CloudApi(appCtx).getMe(acc.token) }
        }
    }
}
