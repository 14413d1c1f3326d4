/*
 * Writes a one-shot diagnostic snapshot of Play Billing to the log. It first logs the device and
 * install environment and the locally cached entitlement flags, then opens a BillingClient and
 * chains the queries through continuation lambdas: billing config, then INAPP purchases, SUBS
 * purchases, the INAPP catalog and the SUBS catalog. Every exit path runs through one local finish
 * function, guarded by an AtomicBoolean, which ends the connection and posts the optional
 * callback. A delayed main-thread timeout also calls finish, so whichever comes first closes the
 * snapshot and the later call does nothing.
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dorletec.generator.data.LocalStorageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Diagnostic-only Play Billing snapshot.
 *
 * Logs the device's Google Play state, the app's billing entitlements as seen
 * by Google Play, and a few local cached entitlement flags, so that purchase
 * or restore failures can be reproduced from logcat output alone.
 *
 * This class never mutates any plan/entitlement state — queries and logging
 * only.
 */
object BillingDiagnostics {

    /**
     * Shared tag for every line this object logs, so a single logcat filter captures the whole
     * snapshot.
     */
    private const val TAG = "BillingDiag"

    /** How long we wait for all async Play Billing callbacks before forcing the snapshot to close. */
    private const val DEFAULT_TIMEOUT_MS = 8000L

    /**
     * One formatter is shared by every timestamp in the snapshot. Install times, device time and
     * purchase times therefore all print in the same fixed format.
     */
    private val timestampFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply {
            // Pinned to UTC so that times from devices in different zones compare directly; the
            // device's own zone is logged separately in logEnvironment.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Opens a [BillingClient], logs environment details, and queries:
     * - `getBillingConfigAsync` (Play's view of this device's billing country)
     * - `queryPurchasesAsync` INAPP (one-time purchases owned by the active Play account)
     * - `queryPurchasesAsync` SUBS (subscriptions owned by the active Play account)
     * - `queryProductDetailsAsync` INAPP for the one-time SKUs
     * - `queryProductDetailsAsync` SUBS for the two subscription SKUs
     *
     * The BillingClient is always ended when the final callback fires or when
     * the fallback timeout expires, so this does not leak connections.
     *
     * [onDone] (optional) fires after the snapshot ends. It is always invoked
     * on the main thread, whether Play answered normally or the timeout fired.
     */
    fun dumpBillingSnapshot(
        context: Context,
        reason: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        onDone: (() -> Unit)? = null
    ) {
        // Only the application context is kept, because the BillingClient and the async callbacks
        // may outlive the caller's context.
        val appContext = context.applicationContext

        // Marker line pairing with the END line written by finish, so each snapshot can be cut out
        // of a busy log.
        DebugLogger.debugForced(TAG, "===== BILLING SNAPSHOT ($reason) =====")
        logEnvironment(appContext)

        // Set by the first finish call; it makes finish idempotent across the success, failure,
        // disconnect and timeout paths.
        val done = AtomicBoolean(false)
        // Used both to schedule the timeout and to deliver onDone on the main thread, whatever
        // thread the Play callbacks arrive on.
        val mainHandler = Handler(Looper.getMainLooper())
        // Assigned only after the client is built, so a finish that ran before that point would
        // have no connection to end.
        var clientRef: BillingClient? = null

        // Takes the label describing why the snapshot ended. Only the first caller logs the END
        // line, ends the connection and posts onDone; every later caller returns at once.
        fun finish(label: String) {
            if (!done.compareAndSet(false, true)) return
            DebugLogger.debugForced(TAG, "===== BILLING SNAPSHOT END ($label) =====")
            try {
                // endConnection can still run while a query is outstanding, for example when the
                // timeout wins. Any exception it throws is swallowed so that onDone is still
                // posted.
                clientRef?.endConnection()
            } catch (e: Exception) {
                // Ignore — completing the diagnostic is best-effort.
            }
            // Posted rather than called directly, so onDone runs on the main looper even when
            // finish is reached from a billing callback thread.
            onDone?.let { mainHandler.post(it) }
        }

        // Fallback: if Play never answers one of the callbacks, never hang forever.
        val timeoutRunnable = Runnable {
            // If the whole chain completed earlier, done is already true and this call is a no-op.
            finish("TIMEOUT after ${timeoutMs}ms — Play did not answer in time")
        }
        // The runnable is never removed. On a normal finish it still fires after timeoutMs and is
        // absorbed by the done guard.
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        // The purchase listener is required by the builder but has nothing to do here. Pending
        // one-time purchases are enabled so that the client can be built.
        val client = BillingClient.newBuilder(appContext)
            .setListener { _, _ ->
                // A snapshot never initiates a purchase, so purchase updates
                // arriving here are ignored.
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        clientRef = client

        // The connection callbacks drive everything else: the queries start only from
        // onBillingSetupFinished.
        client.startConnection(object : BillingClientStateListener {
            // A disconnect at any point ends the snapshot; no reconnect is attempted, and queries
            // already in flight are abandoned.
            override fun onBillingServiceDisconnected() {
                DebugLogger.debugForced(TAG, "connect: SERVICE_DISCONNECTED before queries completed")
                finish("disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                DebugLogger.debugForced(
                    TAG,
                    "connect: ${describeResponseCode(billingResult.responseCode)} " +
                        "'${billingResult.debugMessage}'"
                )
                // Any non-OK setup code skips every query and ends the snapshot immediately.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    finish("connection failed — billing unavailable on this device/account")
                    return
                }
                // Nesting fixes the order: config, then INAPP and SUBS purchases, then the INAPP
                // and SUBS catalogs. Only after the last callback does finish("complete") run.
                queryBillingConfig(client) {
                    queryPurchases(client) {
                        queryInAppProducts(client) {
                            finish("complete")
                        }
                    }
                }
            }
        })
    }

    // --- Query steps (each calls its continuation once its Play callbacks return) ----------

    private fun queryBillingConfig(client: BillingClient, then: () -> Unit) {
        // Guarded so an unexpected throw never blocks the chain.
        try {
            // Default params; the callback reports the country Play associates with the active
            // account, or <unknown> when config is null.
            val params = GetBillingConfigParams.newBuilder().build()
            client.getBillingConfigAsync(params) { billingResult, config ->
                DebugLogger.debugForced(
                    TAG,
                    "billing config: ${describeResponseCode(billingResult.responseCode)} " +
                        "'${billingResult.debugMessage}' playAccountCountry=${config?.countryCode ?: "<unknown>"}"
                )
                // The chain continues even on a non-OK result, so a failed config query still lets
                // the purchase and catalog queries run.
                then()
            }
        } catch (e: Exception) {
            DebugLogger.debugForced(TAG, "billing config query failed: ${e.message}")
            // A synchronous throw from building or starting the query still advances the chain, so
            // later steps are not blocked.
            then()
        }
    }

    /**
     * Logs which of the listed one-time product IDs Play returns, each with its formatted price.
     * It then hands off to the SUBS catalog query, passing the caller's continuation along.
     */
    private fun queryInAppProducts(client: BillingClient, then: () -> Unit) {
        // The product IDs are fixed here, so a new one-time product appears in the snapshot only
        // after it is added to this list.
        val inAppProducts = listOf(
            "pro_plan",
            "newpro",
            "unlimited_apk",
            "specialplan"
        ).map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(inAppProducts)
            .build()
        client.queryProductDetailsAsync(params) { billingResult, result ->
            val visible = result.productDetailsList.map { details ->
                "${details.productId}=${details.oneTimePurchaseOfferDetails?.formattedPrice ?: "<no offer>"}"
            }
            logCatalog("INAPP", billingResult, visible)
            // The catalog steps chain internally, so the continuation runs only after both the
            // INAPP and SUBS catalog callbacks.
            queryProductDetailsSubs(client, then)
        }
    }

    /**
     * Same as the INAPP catalog query, but for subscriptions; each entry records the number of
     * offers instead of a price, with 0 when the offer list is null.
     */
    private fun queryProductDetailsSubs(client: BillingClient, done: () -> Unit) {
        val subProducts = listOf(
            "promax_yearly",
            "3"
        ).map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(subProducts)
            .build()
        // A product with two base offers logs as id(2 offer(s)).
        client.queryProductDetailsAsync(params) { billingResult, result ->
            val visible = result.productDetailsList.map { details ->
                "${details.productId}(${details.subscriptionOfferDetails?.size ?: 0} offer(s))"
            }
            logCatalog("SUBS", billingResult, visible)
            // Last step of the chain when called from queryInAppProducts; this continuation leads
            // to finish.
            done()
        }
    }

    /**
     * Runs the INAPP purchase query and then the SUBS purchase query, calling then only after both
     * callbacks have returned.
     */
    private fun queryPurchases(client: BillingClient, then: () -> Unit) {
        queryInAppPurchases(client) {
            queryActivePurchases(client, then)
        }
    }

    /**
     * Lists the one-time purchases that Play reports for the active account, then continues
     * regardless of the response code.
     */
    private fun queryInAppPurchases(client: BillingClient, done: () -> Unit) {
        val inAppParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        client.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
            logPurchases("INAPP", billingResult, purchases)
            done()
        }
    }

    /**
     * Same as the INAPP purchase query, but for the SUBS product type.
     */
    private fun queryActivePurchases(client: BillingClient, done: () -> Unit) {
        val subsParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryPurchasesAsync(subsParams) { billingResult, purchases ->
            logPurchases("SUBS", billingResult, purchases)
            done()
        }
    }

    // --- Logging helpers -----------------------------------------------------------------

    private fun logEnvironment(app: Context) {
        // Any exception ends the environment dump with a single failure line. The billing queries
        // still run afterwards, because dumpBillingSnapshot does not depend on this step.
        try {
            val pm = app.packageManager

            // API 30+ uses getInstallSourceInfo; older versions use the deprecated call. A null
            // name or a thrown exception both log as <unknown>.
            val installerPackage = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(app.packageName).installingPackageName ?: "<unknown>"
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(app.packageName) ?: "<unknown>"
                }
            }.getOrDefault("<unknown>")

            DebugLogger.debugForced(TAG, "Play Store app   : ${describePackage(pm, "com.android.vending")}")
            DebugLogger.debugForced(TAG, "Play Services    : ${describePackage(pm, "com.google.android.gms")}")
            DebugLogger.debugForced(TAG, "Installed via    : $installerPackage")

            // Failures here are silently dropped by runCatching, so the install-time line may be
            // missing while the later lines still print.
            runCatching {
                val info = pm.getPackageInfo(app.packageName, 0)
                DebugLogger.debugForced(
                    TAG,
                    "Install times    : firstInstall=${timestampFormat.format(Date(info.firstInstallTime))} " +
                        "lastUpdate=${timestampFormat.format(Date(info.lastUpdateTime))}"
                )
            }

            // The hashCode of the process's UserHandle is logged as the user id.
            val userId = android.os.Process.myUserHandle().hashCode()
            DebugLogger.debugForced(TAG, "Android user id  : $userId")

            val nowMillis = System.currentTimeMillis()
            DebugLogger.debugForced(
                TAG,
                "Device time      : ${timestampFormat.format(Date(nowMillis))} (tz ${TimeZone.getDefault().id})"
            )

            // Cached entitlement flags from local storage — NOT proof of an active Play Billing subscription.
            val storage = LocalStorageManager(app)
            // These values come from LocalStorageManager, so a mismatch with the purchase lines
            // below shows drift between the local cache and Play.
            DebugLogger.debugForced(
                TAG,
                "Local flags      : premium=${storage.hasPremiumAccess()} " +
                    "pro=${storage.hasProPlanAccess()} " +
                    "unlimited=${storage.hasUnlimitedApkAccess()} " +
                    "special=${storage.hasSpecialPlanAccess()} " +
                    "trial=${storage.hasFreeTrialAccess()} " +
                    "inAppSelling=${storage.hasInAppSellingAccess()} " +
                    "dodo=${storage.hasDodoPro()}"
            )
        } catch (e: Exception) {
            DebugLogger.debugForced(TAG, "environment dump failed: ${e.message}")
        }
    }

    /**
     * Returns versionName (versionCode) for an installed package. Any exception, including a
     * missing package, becomes <not installed>.
     */
    private fun describePackage(pm: PackageManager, packageName: String): String {
        return try {
            val info = pm.getPackageInfo(packageName, 0)
            // API 28+ reads the long version code; older releases fall back to the deprecated int
            // field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toString()
            }
            "${info.versionName} ($versionCode)"
        } catch (e: Exception) {
            "<not installed>"
        }
    }

    private fun logCatalog(type: String, billingResult: BillingResult, visible: List<String>) {
        DebugLogger.debugForced(
            TAG,
            "$type catalog: ${describeResponseCode(billingResult.responseCode)} " +
                "'${billingResult.debugMessage}' visible=${if (visible.isEmpty()) "<none>" else visible.toString()}"
        )
    }

    /**
     * Writes a summary line, an explicit line for an empty OK result, then one detail line per
     * purchase.
     */
    private fun logPurchases(type: String, billingResult: BillingResult, purchases: List<Purchase>) {
        DebugLogger.debugForced(
            TAG,
            "$type query: ${describeResponseCode(billingResult.responseCode)} " +
                "'${billingResult.debugMessage}' — ${purchases.size} purchase(s)"
        )

        // Only logged when the query succeeded; a failed query with an empty list does not claim
        // that nothing is owned.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases.isEmpty()) {
            DebugLogger.debugForced(
                TAG,
                "$type: Play reports NO owned purchases for the Play account active on this device"
            )
        }

        // The index in the tag lets a warning line below be matched to its detail line.
        purchases.forEachIndexed { index, purchase ->
            DebugLogger.debugForced(
                TAG,
                "$type[$index] products=${purchase.products} " +
                    "state=${describePurchaseState(purchase.purchaseState)} " +
                    "acknowledged=${purchase.isAcknowledged} " +
                    "orderId=${purchase.orderId ?: "<none>"} " +
                    "purchaseTime=${timestampFormat.format(Date(purchase.purchaseTime))} " +
                    "quantity=${purchase.quantity} " +
                    "autoRenewing=${purchase.isAutoRenewing} " +
                    "token=${maskToken(purchase.purchaseToken)}"
            )

            // Google auto-refunds unacknowledged purchases ~3 days after purchase time.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged
            ) {
                // Applies only to the PURCHASED state, so PENDING purchases that are not
                // acknowledged raise no warning.
                DebugLogger.debugForced(
                    TAG,
                    "$type[$index] WARNING: PURCHASED but NOT ACKNOWLEDGED — Google auto-refunds " +
                        "unacknowledged purchases ~3 days after purchase time"
                )
            }
        }
    }

    /**
     * Null or empty tokens log as <null>. Tokens of 10 characters or fewer are fully hidden.
     * Longer tokens keep the first 6 and the last 4 characters: a 20-character token
     * abcdefghijklmnopqrst logs as abcdef***qrst.
     */
    private fun maskToken(token: String?): String {
        if (token.isNullOrEmpty()) return "<null>"
        return if (token.length <= 10) {
            "***"
        } else {
            "${token.substring(0, 6)}***${token.takeLast(4)}"
        }
    }

    /**
     * Maps the purchase state to a name; a value outside the three known states is shown raw, for
     * example UNKNOWN(7).
     */
    private fun describePurchaseState(state: Int): String = when (state) {
        Purchase.PurchaseState.PURCHASED -> "PURCHASED"
        Purchase.PurchaseState.PENDING -> "PENDING"
        Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED"
        else -> "UNKNOWN($state)"
    }

    /**
     * Maps a raw [BillingResponseCode] to a human-readable name so logs of
     * restore/purchase failures are immediately diagnosable.
     */
    private fun describeResponseCode(code: Int): String = when (code) {
        // An unlisted code is shown raw, for example CODE_12, rather than being dropped.
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
        else -> "CODE_$code"
    }
}
