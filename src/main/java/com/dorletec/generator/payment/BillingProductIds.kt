package com.dorletec.generator.payment

/**
 * Google Play Billing product identifiers.
 */
object BillingProductIds {
    /** Pro Max product ID. */
    const val PROMAX_PLAN = "promax_yearly"
}
