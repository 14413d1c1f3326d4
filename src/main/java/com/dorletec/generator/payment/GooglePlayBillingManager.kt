/*
 * Holds shared billing constants: which Play product ids grant Pro, which product is bought for
 * each plan id, and which plans are subscriptions rather than one-time purchases. Several plan ids
 * map to the same Pro product.
 */
package com.dorletec.generator.payment

import java.util.concurrent.atomic.AtomicReference

// ─── Google Play Billing ──────────────────────────────────────────────────────

private const val TAG = "GooglePlayBilling"
private const val PREMIUM_PRODUCT_ID = "pro_plan"
private const val LEGACY_PREMIUM_PRODUCT_ID = "newpro"
// Play product ids that grant the Pro entitlement.
internal val PRO_PRODUCT_IDS = setOf(LEGACY_PREMIUM_PRODUCT_ID, PREMIUM_PRODUCT_ID)
/**
 * This id serves as both plan id and product id, and it is listed as a subscription.
 */
private const val PROMAX_PLAN = "promax_yearly"

// Maps a plan id to the Play product id that is purchased for it.
internal val PLAN_TO_PRODUCT_ID: Map<String, String> = mapOf(
    "pro_plan"      to PREMIUM_PRODUCT_ID,
    "starter"       to PREMIUM_PRODUCT_ID,
    "single"        to PREMIUM_PRODUCT_ID,
    "unlimited"     to PREMIUM_PRODUCT_ID,
    "unlimited_apk" to "unlimited_apk",
    "specialplan"   to "specialplan",
    "3"             to "3",
    PROMAX_PLAN     to PROMAX_PLAN
)

// Plan ids that are subscriptions rather than one-time products.
internal val SUBSCRIPTION_PLANS = setOf("3", PROMAX_PLAN)

// Bonus code whose redemption is currently running, or null.
internal val bonusRedemptionInFlight = AtomicReference<String?>(null)
