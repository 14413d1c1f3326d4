package com.dorletec.generator.earnings

/** A slice of the earnings by some dimension (ad unit, format, country) — with the
 *  parent app name so per-app distinct ids stay distinguishable. */
data class BreakdownRow(
    val key: String,
    val label: String,
    val appName: String?,
    val metrics: AdMetrics,
)
