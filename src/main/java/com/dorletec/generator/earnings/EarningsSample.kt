package com.dorletec.generator.earnings

import android.content.Context
import app.core.ResourceIds
import java.time.LocalDate

/**
 * Fabricated example earnings data. Deterministic (no `Random`) so it renders
 * the same every time.
 */
object EarningsSample {

    /**
     * A 14-day series for one sample app plus matching totals. Figures are in
     * micros of USD, like real data.
     */
    fun adMob(context: Context): AdMobSnapshot {
        val today = LocalDate.now()
        val microUsd = 1_000_000L
        // Daily earnings in whole dollars.
        val dollars = listOf(18, 22, 19, 27, 31, 26, 34, 29, 38, 41, 36, 44, 47, 21)
        // Whole dollars become micros, so 18 becomes 18_000_000.
        val series = dollars.map { it * microUsd }

        // 21_400_000 micros is $21.40, close to the series' last point of 21 dollars.
        val day = AdMetrics(
            earnings = 21_400_000L,
            impressions = 9_800L,
            clicks = 112L,
            matchedRequests = 12_400L,
            shownRequests = 11_600L,
        )
        val week = AdMetrics(
            earnings = 47_100_000L,
            impressions = 21_300L,
            clicks = 240L,
            matchedRequests = 26_900L,
            shownRequests = 25_100L,
        )
        val total = AdMetrics(
            earnings = 312_800_000L,
            impressions = 141_000L,
            clicks = 1_610L,
            matchedRequests = 180_000L,
            shownRequests = 168_000L,
        )
        // The row carries no date of its own, while the snapshot carries today.
        val sampleApp = AppEarnings(
            entityId = SAMPLE_ID,
            entityName = context.getString(ResourceIds.earnings_sample_app_name),
            latestDate = null,
            today = day,
            last7 = week,
            total = total,
        )

        // This is keyed by SAMPLE_ID so the series lines up with the row's entityId.
        val byApp = mapOf(SAMPLE_ID to series)
        // The unnamed lists after named arguments must stay in their declared parameter positions.
        return AdMobSnapshot(
            publisherId = "pub-sample",
            currency = "USD",
            timezone = "UTC",
            latestDate = today,
            refreshedAt = System.currentTimeMillis(),
            today = day,
            last7 = week,
            total = total,
            apps = listOf(sampleApp),
            // No breakdown rows in the sample.
            emptyList(),
            emptyList(),
            emptyList(),
            sparklineAll = series.mapIndexed { i, v ->
                DayPoint(today.minusDays((series.size - 1 - i).toLong()), v)
            },
            sparklineByApp = byApp,
        )
    }

    /** Matches the sample app's representative id so series + row agree. */
    private const val SAMPLE_ID = "sample"
}
