package com.dorletec.generator.earnings

/** Additive metric bucket. Every base metric sums across rows/days; ratios are derived from the sums. */
data class AdMetrics(
    val earningsMicros: Long = 0L,
    val impressions: Long = 0L,
    val clicks: Long = 0L,
    val requests: Long = 0L,
    val matchedRequests: Long = 0L,
) {
    val ctr: Double get() = if (impressions > 0) clicks.toDouble() / impressions else 0.0
    /**
     * Earnings per thousand impressions, truncated by integer division: 5,000,000 micros over
     * 2,000 impressions gives 2,500,000.
     */
    val ecpmMicros: Long get() = if (impressions > 0) earningsMicros * 1000 / impressions else 0L
    /** Fill rate = matched requests ÷ requests. */
    val matchRate: Double get() = if (requests > 0) matchedRequests.toDouble() / requests else 0.0

    /**
     * Summing buckets keeps every ratio correct, since ratios are recomputed from the summed
     * counts.
     */
    operator fun plus(o: AdMetrics) = AdMetrics(
        earningsMicros + o.earningsMicros,
        impressions + o.impressions,
        clicks + o.clicks,
        requests + o.requests,
        matchedRequests + o.matchedRequests,
    )
}
