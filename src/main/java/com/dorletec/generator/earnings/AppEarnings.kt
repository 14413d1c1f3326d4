package com.dorletec.generator.earnings

/** Per-app earnings totals. */
data class AppEarnings(
    val appId: String,
    val name: String,
    val packageName: String?,
    /** The reference day. */
    val today: AdMetrics,
    /** The day before [today]. */
    val yesterday: AdMetrics,
    /** Current month to date. */
    val month: AdMetrics,
)
