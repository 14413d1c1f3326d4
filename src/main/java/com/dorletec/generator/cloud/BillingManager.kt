/*
 * Wraps a Play Billing client for subscription products. Callers suspend on awaitReady, then query
 * product details or owned purchases, and launch a purchase flow from an Activity. Purchase
 * updates arrive on the listener. It reports pending, cancelled and failed outcomes directly, and
 * hands purchased items to a background thread that verifies each one with the cloud backend
 * before calling onPurchase. The companion verifies a single purchase, and its syncPurchases opens
 * its own short-lived client to verify owned subscriptions again, disconnecting afterwards.
 */
package com.dorletec.generator.cloud

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import app.core.ApiException2
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin wrapper around Google Play Billing for the cloud subscription plans:
 * connecting, querying product details, launching the purchase sheet, and
 * relaying purchase results back to the caller via the [onPurchase] callback
 * after verifying them with [CloudApi].
 */
class BillingManager(
    context: Context,
    private val onPurchase: (PurchaseResult) -> Unit = {}
) : PurchasesUpdatedListener {

    // The outcome passed to onPurchase. Success carries the plan name read from the backend
    // response, which is an empty string when the response has no plan field.
    sealed class PurchaseResult {
        class Success(val plan: String) : PurchaseResult()
        class Failure(val message: String) : PurchaseResult()
        object Pending : PurchaseResult()
        object Cancelled : PurchaseResult()
    }

    private val appContext = context.applicationContext
    // The manager registers itself as the purchase listener, so every flow launched through this
    // client ends in onPurchasesUpdated.
    private val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .build()

    // Resolves to true when the client is already connected or setup finishes with OK. Any other
    // setup code, a disconnect during setup, or an exception from startConnection resolves to
    // false.
    suspend fun awaitReady(): Boolean {
        if (billingClient.isReady) return true
        return suspendCancellableCoroutine { cont ->
            try {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(r: BillingResult) {
                        // The isActive checks let only the first callback resume the coroutine, so
                        // a disconnect arriving after a successful setup is ignored instead of
                        // resuming twice.
                        if (cont.isActive) cont.resume(r.responseCode == BillingResponseCode.OK)
                    }
                    override fun onBillingServiceDisconnected() {
                        if (cont.isActive) cont.resume(false)
                    }
                })
            } catch (_: Exception) {
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    /**
     * [ProductDetails] for the known cloud product ids, keyed by product id.
     * Empty if the query fails.
     */
    suspend fun queryProductDetails(): Map<String, ProductDetails> =
        suspendCancellableCoroutine { cont ->
            val products = CloudRules.productPlans().keys.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
            // Every id in CloudRules.productPlans is queried as a subscription product in a single
            // request.
            billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(r: BillingResult, q: QueryProductDetailsResult) {
                        val details = if (r.responseCode == BillingResponseCode.OK) {
                            q.productDetailsList.associateBy { it.productId }
                        } else {
                            emptyMap()
                        }
                        if (cont.isActive) cont.resume(details)
                    }
                }
            )
        }

    // Returns an empty list on any non-OK response, so callers cannot tell a failed query from an
    // account with no purchases.
    suspend fun queryOwnedPurchases(): List<Purchase> =
        suspendCancellableCoroutine { cont ->
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(r: BillingResult, list: MutableList<Purchase>) {
                        if (cont.isActive) {
                            cont.resume(if (r.responseCode == BillingResponseCode.OK) list else emptyList())
                        }
                    }
                }
            )
        }

    /**
     * The Play purchase token of the account's purchased cloud plan
     * subscription, if any.
     */
    fun findActiveToken(owned: List<Purchase>, cloudUserId: String): String? {
        return owned.firstOrNull {
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    it.accountIdentifiers?.obfuscatedAccountId == cloudUserId &&
                    it.products.any { id -> CloudRules.planOf(id) in setOf("starter", "pro", "studio") }
        }?.purchaseToken
    }

    fun disconnect() {
        // Exceptions from endConnection are swallowed, so disconnect can be called from finally
        // blocks without guarding.
        try { billingClient.endConnection() } catch (_: Exception) {}
    }

    fun launchPurchaseFlow(
        activity: Activity,
        pd: ProductDetails,
        offer: CloudRules.OfferLink,
        cloudUserId: String,
        currentPlanToken: String?
    ): BillingResult {
        // The returned BillingResult only says whether the sheet launched. The purchase outcome
        // arrives later in onPurchasesUpdated.
        val params = CloudRules.purchaseParams(
            pd.productId, offer.offerToken, cloudUserId, currentPlanToken
        )
        val pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
            .setOfferToken(params.offerToken)
            .build()
        val builder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(pdp))
            .setObfuscatedAccountId(params.obfuscatedAccountId)
        // An old purchase token turns the flow into a plan change with time proration against the
        // current subscription. Without one, it is a new subscription.
        params.oldPurchaseToken?.let {
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(it)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                    )
                    .build()
            )
        }
        return billingClient.launchBillingFlow(activity, builder.build())
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: MutableList<Purchase>?) {
        when (r.responseCode) {
            BillingResponseCode.OK -> {
                // Purchases with no product known to CloudRules are dropped, so they never trigger
                // callbacks.
                val knownPurchases = (purchases ?: emptyList()).filter { purchase ->
                    purchase.products.any(CloudRules::isKnownProduct)
                }
                // Pending is reported once per update, however many purchases are pending. It can
                // be followed by Success or Failure results for purchased items in the same batch.
                if (knownPurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }) {
                    onPurchase(PurchaseResult.Pending)
                }

                val purchased = knownPurchases.filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                // An OK update that holds only pending or unknown purchases produces no further
                // callback.
                if (purchased.isEmpty()) return

                // Verification makes a blocking backend call, so it runs on a daemon thread.
                // onPurchase is then invoked on that thread, once per purchased item, in list
                // order.
                Thread {
                    dispatchPurchases(purchased)
                }.apply { isDaemon = true }.start()
            }
            // Every other non-OK code becomes a Failure carrying Play's debug message.
            BillingResponseCode.USER_CANCELED -> onPurchase(PurchaseResult.Cancelled)
            else -> onPurchase(PurchaseResult.Failure(r.debugMessage))
        }
    }

    private fun dispatchPurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // The filtering in onPurchasesUpdated leaves at least one known product, and the first
            // known id is the one sent for verification.
            val productId = purchase.products.first(CloudRules::isKnownProduct)
            onPurchase(PurchaseRestorer.verifyPurchase(appContext, purchase.purchaseToken, productId))
        }
    }

    companion object PurchaseRestorer {
        /** Verifies a Play purchase with the cloud backend and records its token as verified. */
        fun verifyPurchase(ctx: Context, purchaseToken: String, productId: String): PurchaseResult {
            // Without a stored account, nothing is sent to the backend.
            val account = CloudSession.loadAccount(ctx)
                ?: return PurchaseResult.Failure("Please sign in to use AppMint Cloud.")
            return try {
                val response = CloudApi(ctx).verifyPurchase(account.token, purchaseToken, productId)
                // The token is recorded only after the backend call returns without ApiException2.
                // Recorded tokens are passed to pendingBindings as verifiedTokens during
                // syncPurchases.
                CloudProjects.addVerifiedPurchaseToken(ctx, purchaseToken)
                PurchaseResult.Success(response.get("plan")?.asString.orEmpty())
            } catch (e: ApiException2) {
                // Only ApiException2 becomes a Failure. Any other exception propagates to the
                // caller.
                PurchaseResult.Failure(e.message ?: e.fallbackMessage())
            }
        }

        /** Verifies the owned subscriptions that still need binding to the signed-in account. */
        suspend fun syncPurchases(ctx: Context) {
            val account = CloudSession.loadAccount(ctx) ?: return
            // This client uses the default no-op callback, so the results of these verifications
            // are not reported anywhere.
            val billing = BillingManager(ctx)
            try {
                if (!billing.awaitReady()) return

                // Each purchase is reduced to plain data for the binding decision: its products,
                // token, purchased flag, bound account id and acknowledgement flag.
                val owned = billing.queryOwnedPurchases().map { purchase ->
                    CloudRules.OwnedPurchase(
                        purchase.products,
                        purchase.purchaseToken,
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED,
                        purchase.accountIdentifiers?.obfuscatedAccountId,
                        purchase.isAcknowledged
                    )
                }
                CloudRules.pendingBindings(
                    purchases = owned,
                    cloudUserId = account.userId,
                    verifiedTokens = CloudProjects.getVerifiedPurchaseTokens(ctx)
                ).forEach { (purchaseToken, productId) ->
                    verifyPurchase(ctx, purchaseToken, productId)
                }
            } finally {
                // Disconnect runs on every path once the client exists, including the early return
                // when the connection fails.
                billing.disconnect()
            }
        }
    }

    /** Join the Play product-detail offers into selectable plan/tier options. */
    fun buildOffers(details: Map<String, ProductDetails>): List<CloudRules.PlanEntry> {
        // Each offer uses the price and period of its last pricing phase. For example, an offer
        // with a free-trial phase followed by a monthly phase shows the monthly price. A product
        // with no subscription offers contributes an empty offer list.
        return CloudRules.toPlanEntries(
            details.values.map { pd ->
                pd.productId to (pd.subscriptionOfferDetails ?: emptyList()).map { offer ->
                    CloudRules.PlanOffer(
                        basePlanId = offer.basePlanId,
                        offerId = offer.offerId,
                        offerToken = offer.offerToken,
                        price = offer.pricingPhases.pricingPhaseList.last().formattedPrice,
                        billingPeriod = offer.pricingPhases.pricingPhaseList.last().billingPeriod
                    )
                }
            }
        )
    }
}
