package com.dorletec.generator.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.dorletec.generator.cloud.CloudWallet
import com.dorletec.generator.data.LocalStorageManager
import app.core.CreditsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Google Play Billing for **consumable AI-build credit packs**.
 *
 * Flow per [purchase]:
 *  1. connect to Play (lazily, reused across calls)
 *  2. verify and consume any ORPHAN purchase first (previously paid but its
 *     grant never applied)
 *  3. launch the Play purchase sheet for the one-time product
 *  4. on each purchase handled: send the token to the server to be verified
 *     + credited, **only consume the purchase if the server confirms**, then
 *     report the new AI balance to the caller.
 *
 * Consuming only after the server confirms keeps a paid-but-not-credited
 * purchase recoverable: an unconsumed purchase stays in Play and is retried
 * by step 2 on the next attempt.
 */
class AiCreditsBilling(private val activity: Activity) : PurchasesUpdatedListener {

    /**
     * The ai_credits_* IDs are not in ALL_PRODUCTS, so orphan recovery never picks up unconsumed
     * purchases of them.
     */
    companion object {
        private const val TAG = "AiCreditsBilling"

        // Play Console product IDs — consumable managed products.
        const val PRODUCT_STARTER = "ai_credits_starter"
        const val PRODUCT_POPULAR = "ai_credits_popular"
        const val PRODUCT_PRO     = "ai_credits_pro"
        const val PRODUCT_LIGHT   = "ai_credits_light"

        // Dedicated single-purpose credit packs — consumable inapp products.
        const val PRODUCT_AI_MINI    = "appmint_ai_mini"
        const val PRODUCT_AI_STARTER = "appmint_ai_starter"
        const val PRODUCT_AI_MAKER   = "appmint_ai_maker"

        /** Packs checked for orphaned (paid but not yet consumed) purchases. */
        val ALL_PRODUCTS = listOf(PRODUCT_AI_MINI, PRODUCT_AI_STARTER, PRODUCT_AI_MAKER)
    }

    /**
     * A failure with a null error means the user cancelled and nothing should be shown.
     */
    interface ResultCallback {
        /** [newBalance] is the verified credit balance on success, null on failure. */
        fun onResult(success: Boolean, newBalance: Int?, error: String?)
    }

    private val storage = LocalStorageManager(activity)
    private var callback: ResultCallback? = null
    private var ready = false

    private val client: BillingClient =
        BillingClient.newBuilder(activity)
            .setListener(this)
            // Consumable credit packs: opt in to pending purchases so deferred
            // payments are handled (they arrive as PENDING and complete later).
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

    private fun errMsg(prefix: String, result: BillingResult): String {
        val code = result.responseCode
        // A null or blank debug message becomes "no detail", so the text never ends in an empty
        // colon.
        val detail = result.debugMessage?.takeIf { it.isNotBlank() } ?: "no detail"
        return "$prefix (code $code: $detail)"
    }

    private fun finish(success: Boolean, newBalance: Int?, error: String?) {
        // The callback is captured now, so a later purchase() that replaces it cannot redirect
        // this result.
        val cb = callback
        activity.runOnUiThread { cb?.onResult(success, newBalance, error) }
    }

    /** Open the Play purchase sheet for [productId] (an inapp/consumable pack). */
    private fun launchFlow(productId: String) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(params) { result: BillingResult,
                                                   queryResult: QueryProductDetailsResult ->
            val details = queryResult.productDetailsList
            // An OK response with an empty details list also counts as unavailable.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                finish(false, null, "Pack not available (${result.debugMessage})")
                return@queryProductDetailsAsync
            }
            // Exactly one product was queried, so the first entry is that pack.
            val pd = details.first()
            val flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd)
                            .build()
                    )
                )
                .build()
            // The query callback may arrive off the main thread, and launching the sheet needs the
            // activity's UI thread.
            activity.runOnUiThread { client.launchBillingFlow(activity, flow) }
        }
    }

    /**
     * Find purchases Play has that are PURCHASED but not yet consumed (an
     * earlier launch bought them but the grant never applied, so Play still
     * holds them) and finish them — verify + credit via the server for each,
     * consume, then [next]. Called before any new purchase flow launches.
     */
    private fun recoverOrphans(next: () -> Unit) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // Only PURCHASED packs listed in ALL_PRODUCTS count as orphans. PENDING ones are left for
        // onPurchasesUpdated.
        client.queryPurchasesAsync(params) { _: BillingResult, purchases: MutableList<Purchase> ->
            val orphans = purchases.filter { p ->
                p.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    p.products.any { it in ALL_PRODUCTS }
            }
            if (orphans.isEmpty()) {
                next()
                return@queryPurchasesAsync
            }
            // Countdown shared by all orphans. onDone runs on both the success and the failure
            // path, so next() runs exactly once, after the last orphan finishes.
            var remaining = orphans.size
            orphans.forEach { orphan ->
                // Verify + consume each orphan; continue once all are handled.
                verifyThenConsume(orphan, true) {
                    remaining -= 1
                    if (remaining == 0) next()
                }
            }
        }
    }

    /**
     * Ask the server to verify [purchase] and add the credits, then consume
     * it. ONLY consume after the server confirms — if verification fails the
     * purchase stays unconsumed in Play, so the next [recoverOrphans] pass
     * retries the credit. During recovery ([isRecovery]) failures are not
     * reported. [onDone], when supplied, is invoked once this purchase has
     * been handled.
     */
    private fun verifyThenConsume(
        purchase: Purchase,
        isRecovery: Boolean = false,
        onDone: (() -> Unit)? = null
    ) {
        // Only the first product ID is sent to the server.
        val productId = purchase.products.firstOrNull().orEmpty()
        // Each verification runs in its own coroutine, so the server call and storage write happen
        // off the caller's thread and several purchases can be in flight at once.
        CoroutineScope(Dispatchers.IO).launch {
            val walletId = CloudWallet.effectiveUserId(activity)
            val newBalance = CreditsClient.verifyPurchase(
                walletId, productId, purchase.purchaseToken
            )
            if (newBalance != null) {
                // Cached before consuming, so the confirmed balance is kept even if consumption
                // never calls back.
                storage.setCachedAiCredits(newBalance)
                // Consume so the same pack can be bought again. Only after the
                // credit was confirmed applied server-side.
                val consume = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The consume result is ignored. Success is reported because the server already
                // applied the credit.
                client.consumeAsync(consume) { _, _ ->
                    finish(true, newBalance, null)
                    onDone?.invoke()
                }
            } else {
                // Recovery pass: stay silent (don't pop an error mid-recovery);
                // the next manual attempt will retry via recoverOrphans.
                if (!isRecovery) {
                    val detail = CreditsClient.lastError
                    // A blank server error falls back to the generic retry message.
                    val message = if (detail != null && detail.isNotBlank()) {
                        "Could not verify purchase: $detail"
                    } else {
                        "Could not verify purchase. Please try again."
                    }
                    finish(false, null, message)
                }
                onDone?.invoke()
            }
        }
    }

    /** Google calls this for `launchBillingFlow` purchases (incl. pending
     *  ones that later complete) — orphans are handled by [recoverOrphans]. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first PURCHASED entry is handled. PENDING purchases are skipped here
                // and come back through this listener once they complete.
                val p = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                // This also fires when the batch holds only PENDING purchases.
                if (p != null) verifyThenConsume(p)
                else finish(false, null, "No purchase returned")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Consumable already "owned" — recover it from Play: verify+credit
                // + consume.
                recoverOrphans {}
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Silent — the user backed out of the sheet; not an error to surface.
                finish(false, null, null)
            }
            else -> finish(false, null, errMsg("Purchase failed", result))
        }
    }

    /**
     * Start the purchase flow for [productId] (a one-time pack). On any
     * entitlement it verifies with the server + consumes, then reports the
     * new balance via [cb].
     */
    fun purchase(productId: String, cb: ResultCallback) {
        callback = cb
        // A live connection is reused. Orphan recovery still runs before every launch.
        if (ready) {
            recoverOrphans { launchFlow(productId) }
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    ready = true
                    recoverOrphans { launchFlow(productId) }
                } else {
                    finish(false, null, errMsg("Billing unavailable", result))
                }
            }

            override fun onBillingServiceDisconnected() {
                // Clearing the flag makes the next purchase() call startConnection again.
                ready = false
                // Next purchase() call will reconnect.
            }
        })
    }

    /** Release the Play billing connection. */
    fun release() {
        // Exceptions from ending the connection are swallowed, so release() never throws.
        try { client.endConnection() } catch (_: Exception) {}
    }

}
