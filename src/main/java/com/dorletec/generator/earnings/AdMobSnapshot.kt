package com.dorletec.generator.earnings

import java.time.LocalDate

/** One AdMob account snapshot. */
data class AdMobSnapshot(
    val publisherId: String,
    val currency: String,
    val timeZone: String,
    val reportDate: LocalDate,
    val fetchedAtMillis: Long,
    val today: AdMetrics,
    val yesterday: AdMetrics,
    val month: AdMetrics,
    val apps: List<AppEarnings>,
    val adUnits: List<BreakdownRow>,
    val formats: List<BreakdownRow>,
    val countries: List<BreakdownRow>,
    val daily: List<DayPoint>,
    val appDaily: Map<String, List<Long>> = emptyMap(),
)
