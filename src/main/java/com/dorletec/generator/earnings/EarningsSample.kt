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
            earningsMicros = 21_400_000L,
            impressions = 9_800L,
            clicks = 112L,
            requests = 12_400L,
            matchedRequests = 11_600L,
        )
        val week = AdMetrics(
            earningsMicros = 47_100_000L,
            impressions = 21_300L,
            clicks = 240L,
            requests = 26_900L,
            matchedRequests = 25_100L,
        )
        val total = AdMetrics(
            earningsMicros = 312_800_000L,
            impressions = 141_000L,
            clicks = 1_610L,
            requests = 180_000L,
            matchedRequests = 168_000L,
        )
        // The row carries no date of its own, while the snapshot carries today.
        val sampleApp = AppEarnings(
            appId = SAMPLE_ID,
            name = context.getString(ResourceIds.earnings_sample_app_name),
            packageName = null,
            today = day,
            yesterday = week,
            month = total,
        )

        // This is keyed by SAMPLE_ID so the series lines up with the row's entityId.
        val byApp = mapOf(SAMPLE_ID to series)
        // The unnamed lists after named arguments must stay in their declared parameter positions.
        return AdMobSnapshot(
            publisherId = "pub-sample",
            currency = "USD",
            timeZone = "UTC",
            reportDate = today,
            fetchedAtMillis = System.currentTimeMillis(),
            today = day,
            yesterday = week,
            month = total,
            apps = listOf(sampleApp),
            // No breakdown rows in the sample.
            emptyList(),
            emptyList(),
            emptyList(),
            daily = series.mapIndexed { i, v ->
                DayPoint(today.minusDays((series.size - 1 - i).toLong()), v)
            },
            appDaily = byApp,
        )
    }

    /** Matches the sample app's representative id so series + row agree. */
    private const val SAMPLE_ID = "sample"
}
