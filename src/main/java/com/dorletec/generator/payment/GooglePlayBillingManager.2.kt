/*
 * Wraps the Google Play Billing client for one Activity. It connects on construction, sells plans
 * through the Play purchase sheet, and rebuilds locally stored entitlement flags from what Play
 * reports as owned. A purchase starts in startPayment, which saves a pending order in Firestore.
 * launchPurchaseFlow then either grants an already-owned Pro product at once, or queries product
 * details and opens the sheet. Play's answer arrives in onPurchasesUpdated, which grants flags
 * through handlePurchase and updates the order status. Each successful connection and each
 * refreshPurchases call also runs an ownership sync that acknowledges owned purchases and rewrites
 * the flags through syncLocalAccessFlags. The order id, plan type and callback are shared mutable
 * fields, so only the most recently started purchase is tracked.
 */
package com.dorletec.generator.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.core.CreditsClient
import app.core.DebugLogger
import app.core.DeviceIdentity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dorletec.generator.data.FirestoreManager
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.OrderData
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the client's purchase listener, so Play's purchase results reach
 * onPurchasesUpdated and are read against whatever order context the last startPayment left in the
 * fields below.
 */
class GooglePlayBillingManager(
    private val activity: Activity,
    private val firestoreManager: FirestoreManager
) : PurchasesUpdatedListener {

    /**
     * Assigned once in init, before startConnection uses it.
     */
    private val billingClient: BillingClient
    private val localStorageManager = LocalStorageManager(activity)

    /**
     * Null until startPayment runs, so every ?. call on it below does nothing when a result
     * arrives with no payment started.
     */
    private var paymentCallback: PaymentCallback? = null
    /**
     * Blank until startPayment runs. handlePurchase reports success only when it is non-blank, and
     * the already-owned paths substitute RESTORED for a blank value.
     */
    private var currentOrderId: String = ""
    private var currentCredits: Int = 0
    /**
     * Read only by the ITEM_ALREADY_OWNED branch, which grants flags from this plan rather than
     * from Play's purchase list.
     */
    private var currentPlanType: String = ""
    private var isSubscription: Boolean = false
    /**
     * True only after a successful setup and false after a disconnect. startPayment and
     * queryProductDetails check it before calling the client.
     */
    var isReady = false
        private set

    init {
        // Pending purchases are enabled for one-time products, so handlePurchase can receive
        // purchases in the PENDING state and has to handle them.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        // Connecting at construction means an ownership sync runs as soon as setup succeeds, with
        // no call from outside needed.
        startConnection()
    }

    private fun startConnection() {
        // Both callbacks arrive asynchronously, after startConnection has already returned.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isReady = true
                    // Query ownership once connected to rebuild the local grants.
                    DebugLogger.d("GooglePlayBilling", "billing connected — running ownership sync")
                    queryAndHandlePendingPurchases()
                } else {
                    // A failed setup leaves isReady unchanged and schedules no retry here.
                    // startPayment and refreshPurchases reconnect when they need to.
                    DebugLogger.e(
                        "GooglePlayBilling",
                        "billing setup FAILED: code=${billingResult.responseCode} '${billingResult.debugMessage}' — no ownership sync, flags unchanged"
                    )
                }
            }
            override fun onBillingServiceDisconnected() {
                // Only the flag is cleared. Reconnection happens lazily in startPayment or
                // refreshPurchases.
                isReady = false
            }
        })
    }

    /**
     * Save a pending order for [planType], then launch the Google Play purchase sheet.
     */
    fun startPayment(
        planType: String,
        amount: Double,
        credits: Int,
        callback: PaymentCallback
    ) {
        // The purchase context is kept in fields because the result comes back later through
        // onPurchasesUpdated, which has no other link to this call. A second call overwrites the
        // first one's context.
        this.paymentCallback = callback
        this.currentCredits = credits
        this.currentPlanType = planType
        // ORD_ plus the first 8 characters of a random UUID, uppercased, for example ORD_3F2A9C1B.
        // Those characters are always hex digits, since the UUID's first hyphen comes after them.
        this.currentOrderId = "ORD_${UUID.randomUUID().toString().take(8).uppercase()}"
        // Whether the plan is a subscription is decided by membership in SUBSCRIPTION_PLANS.
        this.isSubscription = planType in SUBSCRIPTION_PLANS

        // The device id is stored on the order so the Firestore record can be tied to this
        // installation.
        val deviceId = DeviceIdentity.getOrCreateDeviceId(activity)
        val order = OrderData(
            orderId = currentOrderId,
            transactionId = "",
            deviceId = deviceId,
            planType = planType,
            amount = amount,
            creditsAdded = credits,
            paymentStatus = "pending"
        )
        // The order is written off the main thread before the purchase sheet opens, so a pending
        // record exists before any Play result can update its status.
        CoroutineScope(Dispatchers.IO).launch {
            firestoreManager.saveOrder(order)
            // Hop to Main: launchPurchaseFlow() launches the billing flow on the activity.
            withContext(Dispatchers.Main) {
                // When connected, the sheet launches at once. Otherwise the code reconnects and
                // waits a fixed 1500 ms for setup before checking a single time.
                if (isReady) {
                    launchPurchaseFlow(planType)
                } else {
                    startConnection()
                    // There is one delayed check and no retry. If setup takes longer than 1500 ms
                    // the payment is reported as failed, even when the connection succeeds later.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isReady) {
                            launchPurchaseFlow(planType)
                        } else {
                            // Uses the callback passed to this call rather than the field, though
                            // at this point both hold the same object unless startPayment was
                            // called again.
                            callback.onPaymentFailure(
                                currentOrderId,
                                "Google Play Billing not available. Please try again."
                            )
                        }
                    }, 1500)
                }
            }
        }
    }

    private fun launchPurchaseFlow(planType: String) {
        // A plan with no entry in PLAN_TO_PRODUCT_ID fails the payment before any call to Play.
        val productId = PLAN_TO_PRODUCT_ID[planType] ?: run {
            paymentCallback?.onPaymentFailure(currentOrderId, "Invalid plan type")
            return
        }

        // The same subscription check as in startPayment picks which product type to query and
        // sell.
        val productType = if (planType in SUBSCRIPTION_PLANS)
            BillingClient.ProductType.SUBS
        else
            BillingClient.ProductType.INAPP

        // For one-time Pro plans, check if product is already owned before querying product details.
        if (productId in PRO_PRODUCT_IDS) {
            // Owned one-time purchases are queried first, so a user who already owns a Pro product
            // gets access back without being charged a second time.
            val ownedParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            billingClient.queryPurchasesAsync(ownedParams) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Counts only purchases in the PURCHASED state that include at least one Pro
                    // product id. Pending ones do not count.
                    val ownsPro = purchases.any { purchase ->
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            purchase.products.any { it in PRO_PRODUCT_IDS }
                    }
                    if (ownsPro) {
                        // Already owned — acknowledge any unacknowledged purchases, then grant access
                        purchases.filter { purchase ->
                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                !purchase.isAcknowledged &&
                                purchase.products.any { it in PRO_PRODUCT_IDS }
                        }.forEach { acknowledgePurchase(it) }
                        // Flags are set straight away. The acknowledgements started just above
                        // finish asynchronously and do not hold up the grant.
                        localStorageManager.setPremiumAccess(true)
                        localStorageManager.setProPlanAccess(true)
                        // Reported as success with 1 as the credits argument. The transaction id
                        // falls back to ALREADY_OWNED when no premium order id is stored.
                        paymentCallback?.onPaymentSuccess(
                            currentOrderId.ifBlank { "RESTORED" },
                            localStorageManager.getPremiumOrderId() ?: "ALREADY_OWNED",
                            1
                        )
                        return@queryPurchasesAsync
                    }
                }
                // Reached when the ownership query fails or no Pro product is owned, so a failed
                // query still lets the purchase go ahead.
                queryProductAndLaunch(productId, productType)
            }
        } else {
            queryProductAndLaunch(productId, productType)
        }
    }

    private fun queryAndHandlePendingPurchases() {
        // Ownership sync = source of truth for RESTORING entitlements (see syncLocalAccessFlags).
        // Idempotent: re-queries all owned inapp and subscription purchases and re-derives the
        // local flags from scratch.
        val inAppParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // The subscription query is started inside this INAPP callback, so both results are in
        // hand together before any flag is rewritten.
        billingClient.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
            val inAppQueryOk = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            val buyerTokensForMaxGrant = mutableSetOf<String>()
            // Collects the products of every PURCHASED purchase from both queries. Pending
            // purchases are left out, so the sync turns their flags off.
            val ownedProductIds = mutableSetOf<String>()
            val summariesInApp = purchases.map { p ->
                "${p.products} state=${p.purchaseState} ack=${p.isAcknowledged} order=${p.orderId}"
            }
            DebugLogger.d(
                "GooglePlayBilling",
                "ownership sync INAPP: code=${billingResult.responseCode} '${billingResult.debugMessage}' purchases=$summariesInApp"
            )
            // When the INAPP query fails its purchase list is ignored, and the check at the end
            // then skips the flag rewrite.
            if (inAppQueryOk) {
            purchases.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    buyerTokensForMaxGrant += purchase.purchaseToken
                    ownedProductIds += purchase.products
                    // The sync also acknowledges, which covers purchases whose acknowledgement
                    // failed or never ran in handlePurchase.
                    if (!purchase.isAcknowledged) acknowledgePurchase(purchase)
                    // Only Pro, unlimited APK or special plan purchases made before the ads
                    // cutover carry the legacy ad-free grant.
                    if (purchase.products.any { it in PRO_PRODUCT_IDS || it == "unlimited_apk" || it == "specialplan" }) {
                        // purchaseTime is in epoch milliseconds and is compared with a fixed
                        // cutover constant. Only purchases before it get the legacy grant. This
                        // method only grants it, syncLocalAccessFlags does not touch it, and the
                        // grant is made even when the subscription query later fails.
                        if (purchase.purchaseTime < 1785888000000L) {
                            localStorageManager.grantAdMobLegacyAccess(
                                "Play restore: ${purchase.products} purchased before ads cutover"
                            )
                        }
                    }
                }
            }
            }
            // Subscriptions are read too; the local flags are synced only when both queries succeed.
            val subsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            // Runs whether or not the INAPP query succeeded, so both outcomes are logged.
            billingClient.queryPurchasesAsync(subsParams) { subsResult, subsPurchases ->
                val subsQueryOk = subsResult.responseCode == BillingClient.BillingResponseCode.OK
                val subsSummaries = subsPurchases.map { p ->
                    "${p.products} state=${p.purchaseState} ack=${p.isAcknowledged} order=${p.orderId}"
                }
                DebugLogger.d(
                    "GooglePlayBilling",
                    "ownership sync SUBS: code=${subsResult.responseCode} '${subsResult.debugMessage}' purchases=$subsSummaries"
                )
                if (subsQueryOk) {
                subsPurchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Subscriptions add only to the owned set. They get no legacy grant.
                        ownedProductIds += purchase.products
                        if (!purchase.isAcknowledged) acknowledgePurchase(purchase)
                    }
                }
                }
                // Rewriting from partial data would switch off flags for products the failed query
                // would have returned, so a failure on either side leaves every flag as it was.
                if (inAppQueryOk && subsQueryOk) {
                    syncLocalAccessFlags(ownedProductIds)
                    // Set only after a complete sync, so hasSyncedOnce stays false after any
                    // number of failed syncs.
                    initialSyncDone = true
                } else {
                    DebugLogger.w(
                        "GooglePlayBilling",
                        "ownership sync SKIPPED (inAppOk=$inAppQueryOk subsOk=$subsQueryOk) — local flags left unchanged"
                    )
                }
            }
        }
    }

    /**
     * Rebuild the local premium flags for the CURRENT buyer-owned set. If the same account still owns
     * a grant-bearing product, re-grant it, otherwise clear the grant (refunded/revoked token).
     */
    private fun syncLocalAccessFlags(
        ownedProductIds: Set<String>
    ) {
        // Every flag is written on each sync, true or false, so a product that is no longer owned
        // (refunded or revoked) loses its flag here. For example, the owned set {"3",
        // "unlimited_apk"} gives unlimited true and trial false, and premium stays false unless
        // Dodo Pro is stored.
        val ownsUnlimited = "unlimited_apk" in ownedProductIds
        val ownsTrial = "3" in ownedProductIds
        val ownsSpecialPlan = "specialplan" in ownedProductIds
        // Ownership of the Pro-Max line item is read directly from the owned set.
        val ownsInAppSelling = "promax_yearly" in ownedProductIds
        // Pro comes from a Pro product or Pro-Max; Dodo Pro sits on the same flag.
        val ownsPro = ownedProductIds.any { it in PRO_PRODUCT_IDS } || ownsInAppSelling || localStorageManager.hasDodoPro()
        // Premium = Pro or the special plan.
        val ownsPremium = ownsPro || ownsSpecialPlan
        // The trial flag stays only while no premium or unlimited product is owned.
        localStorageManager.setUnlimitedApkAccess(ownsUnlimited)
        // For example, owning only "3" gives trial true. Owning "3" together with "specialplan"
        // gives trial false, because the special plan makes ownsPremium true.
        localStorageManager.setFreeTrialAccess(ownsTrial && !ownsPremium && !ownsUnlimited)
        localStorageManager.setSpecialPlanAccess(ownsSpecialPlan)
        localStorageManager.setInAppSellingAccess(ownsInAppSelling)
        localStorageManager.setProPlanAccess(ownsPro)
        // The stored premium order id is read back and passed with the new value.
        localStorageManager.setPremiumAccess(ownsPremium, orderId = localStorageManager.getPremiumOrderId())
        // Read again only for the log line below.
        val ownsDodoPro = localStorageManager.hasDodoPro()
        DebugLogger.d(
            "GooglePlayBilling",
            "syncLocalAccessFlags: activeProducts=$ownedProductIds -> premium=$ownsPremium pro=$ownsPro " +
                "unlimited=$ownsUnlimited special=$ownsSpecialPlan trial=${ownsTrial && !ownsPremium && !ownsUnlimited} inAppSelling=$ownsInAppSelling (dodo=$ownsDodoPro)"
        )
    }

    /** True once a full ownership sync has completed. */
    @Volatile
    private var initialSyncDone = false

    /** Re-runs the ownership sync, or reconnects first when the client is disconnected. */
    fun refreshPurchases() {
        // Logs both the readiness flag and the client's own connection state, because they can
        // differ while a connection is still being set up.
        DebugLogger.d(
            "GooglePlayBilling",
            "refreshPurchases: isReady=$isReady connectionState=${billingClient.connectionState}"
        )
        // When the client is not ready but is still connecting, nothing happens here. If that
        // setup succeeds, onBillingSetupFinished runs the sync.
        if (isReady) {
            queryAndHandlePendingPurchases()
        } else if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            // The sync then runs from the setup callback once the new connection succeeds, not
            // during this call.
            startConnection()
        }
    }

    /** Whether the billing client has completed at least one ownership sync. */
    fun hasSyncedOnce(): Boolean = initialSyncDone

    /**
     * The result is only logged and a failure is not retried here. The next ownership sync
     * acknowledges any purchase that is still unacknowledged.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                DebugLogger.d("GooglePlayBilling", "acknowledge OK for ${purchase.products}")
            } else {
                DebugLogger.e(
                    "GooglePlayBilling",
                    "acknowledge FAILED for ${purchase.products}: code=${result.responseCode} '${result.debugMessage}'"
                )
            }
        }
    }

    /**
     * Returns details keyed by plan type rather than product id, found by looking the product id
     * back up in PLAN_TO_PRODUCT_ID.
     */
    fun queryProductDetails(planTypes: List<String>, callback: (Map<String, com.android.billingclient.api.ProductDetails>) -> Unit) {
        // Returns an empty map at once instead of waiting for a connection or starting one.
        if (!isReady) {
            callback(emptyMap())
            return
        }
        // Plans with no product id are dropped without notice, so the result can have fewer
        // entries than planTypes.
        val products = planTypes.mapNotNull { planType ->
            val productId = PLAN_TO_PRODUCT_ID[planType] ?: return@mapNotNull null
            val productType = if (planType in SUBSCRIPTION_PLANS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        // The callback runs once per call, with either the mapped details or an empty map.
        billingClient.queryProductDetailsAsync(params) { result, detailsResult ->
            val detailsList = detailsResult.productDetailsList
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val map = mutableMapOf<String, com.android.billingclient.api.ProductDetails>()
                detailsList.forEach { details ->
                    val planType = PLAN_TO_PRODUCT_ID.entries.firstOrNull { it.value == details.productId }?.key
                    if (planType != null) {
                        map[planType] = details
                    }
                }
                callback(map)
            } else {
                // Any error code gives the same empty map as being disconnected, so callers cannot
                // tell the two apart.
                callback(emptyMap())
            }
        }
    }

    private fun queryProductAndLaunch(productId: String, productType: String) {
        val productParams = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        )
        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productParams)
            .build()

        billingClient.queryProductDetailsAsync(queryParams) { result, detailsResult ->
            val productDetailsList = detailsResult.productDetailsList
            // An OK response with an empty list is treated the same as a failed query: the product
            // is reported as not configured.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                // Only one product was requested, so the first entry is the one to sell.
                val productDetails = productDetailsList.first()

                val productDetailsName = productDetails.name
                val productDetailsDesc = productDetails.description

                // Build launch params
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)

                // For subscriptions, must set offer token
                if (productType == BillingClient.ProductType.SUBS) {
                    // Takes the first offer Play returns, and its token decides which subscription
                    // offer the sheet shows.
                    val offerToken = productDetails.subscriptionOfferDetails
                        ?.firstOrNull()?.offerToken
                    // Without an offer token a subscription cannot be launched, so the payment
                    // fails here.
                    if (offerToken == null) {
                        paymentCallback?.onPaymentFailure(
                            currentOrderId, "Subscription not properly configured"
                        )
                        return@queryProductDetailsAsync
                    }
                    productParams.setOfferToken(offerToken)
                }

                val productDetailsParamsList = listOf(productParams.build())
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                // This result only says whether the sheet opened. The outcome of the purchase
                // arrives later in onPurchasesUpdated.
                val launchResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    paymentCallback?.onPaymentFailure(
                        currentOrderId,
                        "Failed to launch purchase flow"
                    )
                }
            } else {
                // Query failed or the product is not configured in Play Console
                val playResultMsg = result.debugMessage
                // The user-facing message names the product id but does not include Play's debug
                // message.
                paymentCallback?.onPaymentFailure(
                    currentOrderId,
                    "Product not configured in Play Store. Please ensure '$productId' is set up in Google Play Console."
                )
            }
        }
    }

    // --- PurchasesUpdatedListener ---
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMsg = billingResult.debugMessage
        val purchaseSummary = purchases?.map { p ->
            "${p.products} state=${p.purchaseState} ack=${p.isAcknowledged} order=${p.orderId}"
        } ?: "<null>"
        DebugLogger.d(
            "GooglePlayBilling",
            "onPurchasesUpdated: code=$responseCode '$debugMsg' purchases=$purchaseSummary currentPlanType='$currentPlanType' currentOrderId='$currentOrderId'"
        )
        // Play calls this for purchases made through this client. Each branch reports back through
        // the shared callback using currentOrderId.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase in the list is handled on its own, all against the same
                // currentOrderId.
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // The status update runs in the background, and the cancel callback fires without
                // waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    firestoreManager.updateOrderStatus(currentOrderId, "cancelled")
                }
                paymentCallback?.onPaymentCancelled(currentOrderId)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Already owned — trust the plan the user just attempted to buy (currentPlanType)
                // rather than the previous plan's flags, so re-buying/restoring unlimited_apk or a
                // Pro plan actually re-grants access. syncLocalAccessFlags on the next ownership
                // sync will reconcile the rest.
                DebugLogger.d("GooglePlayBilling", "ITEM_ALREADY_OWNED — restoring entitlement for plan '$currentPlanType'")
                // Flags come from the plan last started, not from Play's purchase list. For
                // example, when currentPlanType is "specialplan", only the special plan and
                // premium flags are set.
                when (currentPlanType) {
                    "unlimited_apk" -> localStorageManager.setUnlimitedApkAccess(true)
                    "3" -> localStorageManager.setFreeTrialAccess(true)
                    "specialplan" -> {
                        localStorageManager.setSpecialPlanAccess(true)
                        localStorageManager.setPremiumAccess(true)
                    }
                    "promax_yearly" -> {
                        localStorageManager.setInAppSellingAccess(true)
                        localStorageManager.setPremiumAccess(true)
                        localStorageManager.setProPlanAccess(true)
                    }
                    else -> {
                        // Every plan not named above, including subscriptions and Pro plans, gets
                        // both the premium and Pro flags.
                        localStorageManager.setPremiumAccess(true)
                        localStorageManager.setProPlanAccess(true)
                    }
                }
                // Re-run the ownership sync so the local flags are reconciled.
                queryAndHandlePendingPurchases()
                // Reported as success with credit count 1, the same as the already-owned path in
                // launchPurchaseFlow.
                paymentCallback?.onPaymentSuccess(
                    currentOrderId.ifBlank { "RESTORED" },
                    localStorageManager.getPremiumOrderId() ?: "ALREADY_OWNED",
                    1
                )
            }
            else -> {
                // Any other response code marks the order failed, and Play's debug message is
                // passed on as the error text.
                CoroutineScope(Dispatchers.IO).launch {
                    firestoreManager.updateOrderStatus(currentOrderId, "failed")
                }
                paymentCallback?.onPaymentFailure(currentOrderId, debugMsg)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Never grant an entitlement on a PENDING purchase; the grant only follows once
        // Play reports the purchase PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            DebugLogger.d(
                "GooglePlayBilling",
                "handlePurchase PENDING: products=${purchase.products} order=${purchase.orderId} — no entitlement until Play reports PURCHASED"
            )
            // Record the pending state on the order; this is not the success path.
            if (currentOrderId.isNotBlank()) {
                // Records the pending state only when a payment was started in this session, since
                // a blank order id has no record to update.
                CoroutineScope(Dispatchers.IO).launch {
                    firestoreManager.updateOrderStatus(currentOrderId, "pending_payment")
                }
            }
            // onPaymentPending has an empty default body, so a caller that does not override it
            // gets no signal for pending purchases.
            paymentCallback?.onPaymentPending(currentOrderId)
            return
        }
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Uses Play's order id when there is one. Otherwise it builds TXN_ plus the first 12
            // UUID characters, which include the first hyphen, for example TXN_3F2A9C1B-7D4.
            val transactionId = purchase.orderId ?: "TXN_${UUID.randomUUID().toString().take(12).uppercase()}"
            CoroutineScope(Dispatchers.IO).launch {
                // The order is marked successful first. Flags, the callback and the
                // acknowledgement follow in order inside this same coroutine.
                firestoreManager.updateOrderStatus(currentOrderId, "success", transactionId)

                // Plan-specific access, derived from the purchased products.
                // syncLocalAccessFlags (on next ownership sync) will confirm these via productId regardless.
                val products = purchase.products
                val isPromax = "promax_yearly" in products
                val isPro = products.any { it in PRO_PRODUCT_IDS }
                val isSpecialPlan = "specialplan" in products

                DebugLogger.d(
                    "GooglePlayBilling",
                    "handlePurchase GRANT: products=$products order=$transactionId -> pro=$isPro proMax=$isPromax special=$isSpecialPlan unlimited=${"unlimited_apk" in products} trial=${"3" in products} ack=${purchase.isAcknowledged}"
                )

                // Each flag stores the purchase token along with it. Unlimited and "3" do not
                // grant premium.
                if ("unlimited_apk" in products) localStorageManager.setUnlimitedApkAccess(true, purchase.purchaseToken)
                if ("3" in products) localStorageManager.setFreeTrialAccess(true, purchase.purchaseToken)
                if (isSpecialPlan) localStorageManager.setSpecialPlanAccess(true, purchase.purchaseToken)
                if (isPromax) localStorageManager.setInAppSellingAccess(true, purchase.purchaseToken)
                // Premium follows from Pro, Pro-Max or the special plan, matching how
                // syncLocalAccessFlags derives ownsPremium, apart from Dodo Pro.
                if (isPro || isPromax || isSpecialPlan) {
                    localStorageManager.setPremiumAccess(true, purchase.purchaseToken, transactionId)
                }
                // Pro and Pro-Max both set the Pro plan flag.
                if (isPro || isPromax) localStorageManager.setProPlanAccess(true)

                // Report success on the main thread.
                withContext(Dispatchers.Main) {
                    // When no payment was started, the flags above are still granted but no
                    // success is reported.
                    if (currentOrderId.isNotBlank()) {
                        paymentCallback?.onPaymentSuccess(currentOrderId, transactionId, 1)
                    }
                }

                // Acknowledgement runs last, after the grant and the success callback.
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase)
                }
            }
        }
    }

    /**
     * Verify the Pro-Max purchase with the credits server and cache the returned credit balance.
     *
     * Skips immediately when already redeemed for this exact token, and is guarded
     * (compareAndSet null→token) so only one verification per token runs at a time.
     */
    private fun redeemProMaxCreditsBonus(purchase: Purchase) {
        // A stored redeemed token equal to this purchase's token means the bonus was already
        // credited, so nothing is sent.
        if (localStorageManager.getProMaxBonusRedeemedToken() == purchase.purchaseToken) return
        // compareAndSet fails while another token's verification is running, so that purchase is
        // skipped rather than queued.
        if (!bonusRedemptionInFlight.compareAndSet(null, purchase.purchaseToken)) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Sends the stored user id, the Pro-Max product id and the purchase token to the
                // credits server.
                val server = CreditsClient.verifyPurchase(
                    localStorageManager.getAppMintUserId(),
                    "promax_yearly",
                    purchase.purchaseToken
                )
                // Only a non-null server result stores the credit balance and marks the token
                // redeemed. A null result or an exception leaves the token eligible for a later
                // try.
                if (server != null) {
                    localStorageManager.setCachedAiCredits(server)
                    localStorageManager.setProMaxBonusRedeemedToken(purchase.purchaseToken)
                } else {
                    val lastError = CreditsClient.lastError
                }
            } catch (e: Exception) {
                // Left unredeemed; the in-flight marker is cleared below.
            } finally {
                // Clears the marker only if it still holds this token.
                bonusRedemptionInFlight.compareAndSet(purchase.purchaseToken, null)
            }
        }
    }

    /**
     * Ends the connection only when the client itself reports ready. The isReady field is left as
     * it is.
     */
    fun destroy() {
        if (billingClient.isReady) billingClient.endConnection()
    }

    /**
     * Results for the purchase most recently started with startPayment.
     */
    interface PaymentCallback {
        /**
         * Every call site in this class passes 1 as credits, not the credit count given to
         * startPayment.
         */
        fun onPaymentSuccess(orderId: String, transactionId: String, credits: Int)
        /**
         * Called for unmapped plans, launch or connection failures, missing offers and any
         * unhandled Play response code.
         */
        fun onPaymentFailure(orderId: String, errorMessage: String)
        /**
         * Fired only for a USER_CANCELED response, after the order status update has been started.
         */
        fun onPaymentCancelled(orderId: String)
        /**
         * A purchase came back PENDING (deferred payment). NOT a success:
         * no entitlement is granted until Play later reports the same purchase PURCHASED, at which
         * point the normal [onPaymentSuccess] path fires. This only lets the UI stop claiming success.
         */
        fun onPaymentPending(orderId: String) {}
    }
}
