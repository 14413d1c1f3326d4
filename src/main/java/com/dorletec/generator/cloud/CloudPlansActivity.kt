/*
 * Shows the cloud plans, each with its Play purchase buttons, and starts purchases from them.
 * onCreate builds a toolbar above a scrolling column and creates the BillingManager, whose
 * purchase results reach handleResult on the main thread. load fetches server config and account
 * info on the IO dispatcher, waits for billing, fills productDetails and purchases, and passes
 * everything to renderPlans. renderPlans clears the column and rebuilds it each time, so load can
 * be called again after a successful purchase to refresh the badge and buttons.
 */
package com.dorletec.generator.cloud

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.core.AccountInfo
import app.core.CloudConfig
import app.core.CloudGate
import app.core.ColorRes
import app.core.ResourceIds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.dorletec.generator.ui.PushWizardUi
import com.dorletec.generator.ui.hasLiveWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 클라우드 요금제 화면. 제품 비교표는 별도 화면([CloudCompareActivity])으로 연다.
 */
class CloudPlansActivity : AppCompatActivity() {

    /**
     * Created first in onCreate, because the toolbar, the padding and every card below are built
     * through it.
     */
    private lateinit var wizardUi: PushWizardUi
    /**
     * The one column that load and renderPlans clear and refill; it sits inside the ScrollView.
     */
    private lateinit var contentLayout: LinearLayout

    // Play 결제.
    private var billingClient: BillingManager? = null
    /**
     * Keyed by product id, as renderPlans looks it up with offer.productId; it is only replaced
     * when billing reports ready, so a reload without billing keeps the previous values.
     */
    private var productDetails: Map<String, ProductDetails> = emptyMap()
    /**
     * Owned purchases, read only to find the active subscription token passed along when the plan
     * changes.
     */
    private var purchases: List<Purchase> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wizardUi = PushWizardUi(this)
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(ContextCompat.getColor(this@CloudPlansActivity, ColorRes.surface))
                // The toolbar's back action just finishes this screen.
                addView(CloudActivity.ViewFactory.buildToolbar(this@CloudPlansActivity, wizardUi, getString(ResourceIds.resourceIdPlansTitle)) { finish() })
                contentLayout = LinearLayout(this@CloudPlansActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(wizardUi.dp(16), wizardUi.dp(4), wizardUi.dp(16), wizardUi.dp(28))
                }
                // The zero height with weight 1 makes the scroll view take all the space left
                // under the toolbar.
                addView(
                    ScrollView(this@CloudPlansActivity).apply {
                        // Lets the content stretch to the viewport height even when it is shorter
                        // than the screen.
                        isFillViewport = true
                        addView(contentLayout)
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
                )
                textDirection = View.TEXT_DIRECTION_LOCALE
            },
        )
        // Results are posted through runOnUiThread so handleResult can touch views and show
        // dialogs on the main thread.
        billingClient = BillingManager(this) { result ->
            runOnUiThread { handleResult(result) }
        }
        // Must run after billingClient is assigned, because load dereferences it with !!.
        load()
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is torn down.
        billingClient?.disconnect()
        super.onDestroy()
    }

    /** 화면을 다시 불러온다 — 설정·계정·결제 상태를 모아 요금제를 그린다. */
    fun load() {
        // Clears the old plan cards so the spinner appears alone while data loads.
        contentLayout.removeAllViews()
        // With no saved account, the code calls CloudDialogs.openCloudActivity, finishes this
        // screen and returns before any spinner or network work.
        val session = CloudSession.loadAccount(this)
            ?: run {
                // 계정이 없으면 화면을 닫는다.
                CloudDialogs.openCloudActivity(this)
                finish()
                return
            }
        // The spinner stays until renderPlans clears the column.
        val spinner = ProgressBar(this).apply { isIndeterminate = true }
        contentLayout.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        lifecycleScope.launch {
            // 서버 설정·계정 정보와 Play 결제 상태(상품 정보·보유 구독)를 모두 모은 뒤 그린다.
            val config = withContext(Dispatchers.IO) { runCatching { CloudApi(this@CloudPlansActivity).getConfig() }.getOrNull() }
            // If the network call fails, CloudProjects.getMeJson is used as the fallback; me can
            // still end up null.
            val me = withContext(Dispatchers.IO) { runCatching { CloudApi(this@CloudPlansActivity).getMe(session.token) }.getOrNull() }
                ?: CloudProjects.getMeJson(this@CloudPlansActivity)
            // Suspends until billing reports whether it is ready; product and purchase queries
            // only run when it is.
            val billingReady = billingClient!!.awaitReady()
            if (billingReady) {
                productDetails = billingClient!!.queryProductDetails()
                purchases = billingClient!!.queryOwnedPurchases()
            }
            // The activity may have been closed while the coroutine waited, so rendering stops
            // when no live window remains.
            if (!hasLiveWindow(this@CloudPlansActivity)) return@launch
            renderPlans(session, config, me, billingReady)
        }
    }

    /**
     * Builds the fixed notice cards first, then one card per known plan, and finally the
     * subscription management link.
     */
    private fun renderPlans(session: CloudSession.Account, config: CloudConfig?, me: AccountInfo?, billingReady: Boolean) {
        contentLayout.removeAllViews()
        contentLayout.addView(wizardUi.note(getString(ResourceIds.resourceIdPlansIntro)).apply { setPadding(wizardUi.dp(4), 0, 0, wizardUi.dp(12)) })
        // 플랜에 관계없이 보이는 공통 안내.
        contentLayout.addView(
            wizardUi.card().apply {
                addView(wizardUi.sectionHeader(getString(ResourceIds.resourceIdIncludedHeader)))
                listOf(ResourceIds.resourceIdIncluded1, ResourceIds.resourceIdIncluded2, ResourceIds.resourceIdIncluded3, ResourceIds.resourceIdIncluded4, ResourceIds.resourceIdIncluded5, ResourceIds.resourceIdIncluded6).forEach {
                    addView(wizardUi.note("•  " + getString(it)))
                }
            },
        )
        // 구독 공통 안내.
        contentLayout.addView(
            wizardUi.card().apply {
                addView(wizardUi.sectionHeader(getString(ResourceIds.resourceIdBillingHeader)))
                addView(wizardUi.note(getString(ResourceIds.resourceIdBillingNote)))
            },
        )
        // 플랜별 기능 비교표는 별도 화면으로 연다.
        contentLayout.addView(
            wizardUi.card().apply {
                addView(
                    CloudDialogs.createOptionRow(
                        this@CloudPlansActivity,
                        wizardUi,
                        getString(ResourceIds.resourceIdCompareTitle),
                        getString(ResourceIds.resourceIdCompareSubtitle),
                    ) { startActivity(Intent(this@CloudPlansActivity, CloudCompareActivity::class.java)) },
                )
            },
        )
        contentLayout.addView(wizardUi.note(getString(ResourceIds.resourceIdCompareNote)).apply { setTextColor(wizardUi.cInk); textSize = 16f; setPadding(wizardUi.dp(4), wizardUi.dp(12), 0, wizardUi.dp(4)) })
        // 쉬는 중 안내가 있으면 카드로 보인다.
        CloudGate.loadRestingMessage(this)?.let { message ->
            contentLayout.addView(wizardUi.card().apply { addView(wizardUi.note(message)) })
        }
        // Without billing, this warning stands in for every plan's offer note and buttons, which
        // are skipped below.
        if (!billingReady) {
            contentLayout.addView(
                wizardUi.card().apply {
                    addView(wizardUi.note(getString(ResourceIds.resourceIdBillingUnavailable)).apply { setTextColor(wizardUi.cWarning) })
                },
            )
        }
        // Plans come from the server config first, then from the account info, else an empty map;
        // with an empty map only the pack card is drawn.
        val plans = config?.plans ?: me?.plans ?: emptyMap()
        val offers = billingClient!!.buildOffers(productDetails)
        // associateBy keeps the last offer when two share a planKey.
        val offersByKey = offers.associateBy { it.planKey }
        // Defaults to "free" when account info or its plan is missing, so the free card gets the
        // current badge.
        val currentPlanId = me?.plan ?: "free"
        // This token is passed to every purchase launched from this render, including the pack.
        val changeFrom = billingClient!!.findActiveToken(purchases, session.userId)
        // Fixed display order; ids absent from plans are skipped, except "pack", which is always
        // drawn.
        listOf("free", "starter", "pro", "studio", "pack").forEach { planId ->
            val plan = plans[planId]
            if (planId != "pack" && plan == null) return@forEach
            val card = wizardUi.card()
            // plan!! holds because only "pack" passes the check above with a null plan; the pack
            // size shows as 0 bytes when config is null.
            val title = if (planId == "pack") getString(ResourceIds.resourceIdPackTitle, CloudRules.formatBytes(config?.packBytes ?: 0L)) else plan!!.label
            val badge = if (planId == currentPlanId) TextView(this).apply { text = getString(ResourceIds.resourceIdCurrentBadge); textSize = 12f; setTextColor(wizardUi.cOnContainer); typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) } else null
            card.addView(wizardUi.sectionHeader(title, badge))
            // The pack card uses two fixed line keys; other plans get their lines from
            // CloudRules.linesFor.
            val lines = if (planId == "pack") listOf(CloudRules.PlanLine("cloud_pl_pack_l1"), CloudRules.PlanLine("cloud_pl_pack_l2")) else CloudRules.linesFor(plan!!)
            lines.forEach { card.addView(wizardUi.note("•  " + planLineText(it))) }
            // The free plan gets no price note and no buttons.
            if (planId != "free") {
                val offer = offersByKey[planId]
                val priceDetails = offer?.let { productDetails[it.productId] }
                if (billingReady) {
                    // The note appears when there is no offer or product details, when neither
                    // offer is set, or when the server marks the plan false; a missing
                    // availability entry counts as available.
                    when {
                        // Play 에 오퍼가 없거나 서버가 끈 플랜이면 안내만 보인다.
                        offer == null || priceDetails == null || (offer.primaryOffer == null && offer.secondaryOffer == null) || config?.availability?.get(planId) == false -> {
                            card.addView(wizardUi.note(getString(ResourceIds.resourceIdOfferUnavailable)).apply { setTextColor(wizardUi.cMuted) })
                        }
                        else -> {
                            // 이미 쓰는 플랜(팩 제외)이거나 쉬는 중이면 버튼을 잠근다.
                            // 구독 변경에는 현재 구독 토큰을 함께 넘긴다.
                            val resting = CloudGate.loadRestingMessage(this) != null
                            // Example: with current plan "pro", the pro buttons are locked while
                            // starter and studio stay active; pack buttons stay active unless a
                            // resting message exists.
                            val subscribable = !resting && (planId == "pack" || planId != currentPlanId)
                            // 오퍼마다 버튼을 따로 둔다.
                            offer.primaryOffer?.let { primary ->
                                card.addView(
                                    createOfferButton(getString(ResourceIds.resourceIdPrimaryOffer, primary.price), subscribable) {
                                        // Each offer button launches the same product details with
                                        // its own offer link.
                                        launchPurchase(session, priceDetails, primary, changeFrom)
                                    },
                                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = wizardUi.dp(12) },
                                )
                            }
                            offer.secondaryOffer?.let { secondary ->
                                card.addView(
                                    createOfferButton(getString(ResourceIds.resourceIdSecondaryOffer, secondary.price), subscribable) {
                                        launchPurchase(session, priceDetails, secondary, changeFrom)
                                    },
                                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = wizardUi.dp(8) },
                                )
                            }
                        }
                    }
                }
            }
            // The card is added even when it holds only the title and lines.
            contentLayout.addView(card)
        }
        // The Play subscriptions link is shown only when billing is ready; runCatching ignores the
        // failure when the view intent cannot be started.
        if (billingReady) {
            contentLayout.addView(
                wizardUi.textAction(getString(ResourceIds.resourceIdManageSubscriptions)) {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName"))) }
                }.apply { gravity = Gravity.CENTER },
            )
        }
    }

    /**
     * Shows a dialog for each purchase outcome except Cancelled.
     */
    private fun handleResult(result: BillingManager.PurchaseResult) {
        // Results that arrive after the window is gone are dropped.
        if (!hasLiveWindow(this)) return
        when (result) {
            is BillingManager.PurchaseResult.Success -> {
                // The label is looked up from getMeJson's plans and falls back to the raw plan id
                // when it is not found.
                val planLabel = CloudProjects.getMeJson(this)?.plans?.get(result.plan)?.label ?: result.plan
                val name = if (result.plan == "pack") getString(ResourceIds.resourceIdPackName) else planLabel
                CloudDialogs.showMessage(this@CloudPlansActivity, null, getString(ResourceIds.resourceIdPurchaseDone, name))
                // Reloads so the current badge and locked buttons reflect the new plan.
                load()
            }
            is BillingManager.PurchaseResult.Pending -> CloudDialogs.showMessage(this@CloudPlansActivity, null, getString(ResourceIds.resourceIdPurchasePending))
            // Cancelled 는 조용히 둔다.
            is BillingManager.PurchaseResult.Cancelled -> Unit
            is BillingManager.PurchaseResult.Failure -> {
                CloudDialogs.showMessage(this@CloudPlansActivity, null, getString(ResourceIds.resourceIdPurchaseFailed, result.message))
            }
        }
    }

    private fun launchPurchase(session: CloudSession.Account, details: com.android.billingclient.api.ProductDetails, offer: CloudRules.OfferLink, changeFromToken: String?) {
        // Returns without doing anything when CloudDialogs.hasConnectionError is true.
        if (CloudDialogs.hasConnectionError(this)) return
        val launch = billingClient!!.launchPurchaseFlow(this@CloudPlansActivity, details, offer, session.userId, changeFromToken)
        // Only a non-OK launch response is reported here; the purchase outcome itself comes later
        // through handleResult.
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            // When debugMessage is blank, the numeric response code is shown in its place.
            val message = launch.debugMessage.ifBlank { launch.responseCode.toString() }
            CloudDialogs.showMessage(this@CloudPlansActivity, null, getString(ResourceIds.resourceIdPurchaseFailed, message))
        }
    }

    /**
     * A locked button is drawn at half opacity; it still has the listener, but a disabled view
     * does not deliver clicks.
     */
    private fun createOfferButton(label: String, enabled: Boolean, onClick: () -> Unit): TextView {
        return wizardUi.outlineButton(label).apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.5f
            setOnClickListener { onClick() }
        }
    }

    /** 요금제 줄 키를 문구로 푼다. */
    private fun planLineText(line: CloudRules.PlanLine): String {
        // A key with no mapping throws an IllegalStateException, which would fail the whole
        // render.
        val res = when (line.key) {
            "cloud_plan_space" -> ResourceIds.resourceIdPlanSpace
            "cloud_pl_keep_all" -> ResourceIds.resourceIdKeepAll
            "cloud_pl_keep_one" -> ResourceIds.resourceIdKeepOne
            "cloud_pl_back_days" -> ResourceIds.resourceIdBackDays
            "cloud_pl_back_year" -> ResourceIds.resourceIdBackYear
            "cloud_pl_keep_n" -> ResourceIds.resourceIdKeepN
            "cloud_pl_remove" -> ResourceIds.resourceIdRemove
            "cloud_pl_domain_one" -> ResourceIds.resourceIdDomainOne
            "cloud_pl_stay" -> ResourceIds.resourceIdStay
            "cloud_pl_domain_n" -> ResourceIds.resourceIdDomainN
            "cloud_pl_pack_l1" -> ResourceIds.resourceIdPackLine1
            "cloud_pl_pack_l2" -> ResourceIds.resourceIdPackLine2
            "cloud_pl_noads" -> ResourceIds.resourceIdNoAds
            "cloud_pl_teams" -> ResourceIds.resourceIdTeams
            else -> error("no string for plan line ${line.key}")
        }
        // Picks the getString overload by how many arguments are set; arg2 is ignored when arg1 is
        // null.
        return if (line.arg1 == null) {
            getString(res)
        } else if (line.arg2 == null) {
            getString(res, line.arg1)
        } else {
            getString(res, line.arg1, line.arg2)
        }
    }
}
