/*
 * Describes one plan: its price, the credits it grants and its listed features; isFree defaults to
 * false.
 */
package com.dorletec.generator.data

data class PricingPlan(
    val id: String,
    val name: String,
    val price: Double,
    val credits: Int,
    val features: List<String>,
    private val isPlayStoreReady: Boolean,
    val isFree: Boolean = false
)
