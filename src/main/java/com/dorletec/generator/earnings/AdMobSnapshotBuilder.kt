/*
 * Folds AdMob report rows into one snapshot. build walks the date-by-app rows once, filling a
 * per-app accumulator and an account-wide map of earnings by day. It then turns those into sorted
 * app totals, a zero-filled trend ending at today, and per-app series aligned to that trend.
 * Account totals are summed from the app totals, and the ad unit, format and country lists each go
 * through buildRows on their own.
 */
package com.dorletec.generator.earnings

import java.time.LocalDate

/**
 * Aggregates AdMob report rows into an [AdMobSnapshot]: per-app totals for
 * [today], the day before and the month to date, dimension breakdowns and a
 * daily trend.
 */
object AdMobSnapshotBuilder {

    /** Display name and package name of an app, keyed by app id. */
    data class AppInfo(val name: String, val packageName: String?)

    /** Default number of days in the daily trend chart. */
    const val CHART_DAYS = 14

    /** Earliest date needed to cover both the trend chart and the month to date. */
    fun windowStart(today: LocalDate, chartDays: Int = CHART_DAYS): LocalDate {
        // With chartDays 14 and today on the 20th, the chart starts on the 7th, after the 1st, so
        // the month start is returned; on the 5th the chart start falls in the previous month and
        // is returned instead.
        val chart = today.minusDays((chartDays - 1).toLong())
        val monthStart = today.withDayOfMonth(1)
        return if (chart.isBefore(monthStart)) chart else monthStart
    }

    /**
     * Running totals for one app; days holds earnings per date for that app's trend series.
     */
    private class Acc {
        var today = AdMetrics()
        var yesterday = AdMetrics()
        var month = AdMetrics()
        var label: String = ""
        val days = HashMap<LocalDate, Long>()
    }

    private fun buildRows(
        appInfo: Map<String, AppInfo>,
        rows: List<AdMobReportParser.Row>,
        dimension: String,
    ): List<BreakdownRow> {
        // key = dimension value; label from the dimension row; app from the APP dim
        val map = LinkedHashMap<String, Triple<String, String?, AdMetrics>>()
        for (row in rows) {
            // Rows lacking the requested dimension are skipped; the pair is the dimension value,
            // then its display label.
            val (key, label) = row.dims[dimension] ?: continue
            val appDim = row.dims["APP"]
            val appFromReport = appDim?.second
            // a non-blank name from the app metadata wins over the report's app label
            val appName = appDim?.let { appInfo[it.first]?.name?.takeIf { n -> n.isNotBlank() } }
                ?: appFromReport
            // Rows with the same key are merged: metrics add up, the label comes from the latest
            // row, and an earlier app name is kept when the current row yields none.
            val existing = map[key]
            map[key] = Triple(
                label,
                appName ?: existing?.second,
                (existing?.third ?: AdMetrics()) + row.metrics,
            )
        }
        // A blank label falls back to the key; rows come out highest earnings first.
        return map.map { (k, v) -> BreakdownRow(k, v.first.ifBlank { k }, v.second, v.third) }
            .sortedByDescending { it.metrics.earningsMicros }
    }

    fun build(
        publisherId: String,
        currency: String,
        timeZone: String,
        today: LocalDate,
        generatedAt: Long,
        dateByApp: List<AdMobReportParser.Row>,
        adUnit: List<AdMobReportParser.Row>,
        format: List<AdMobReportParser.Row>,
        country: List<AdMobReportParser.Row>,
        appInfo: Map<String, AppInfo>,
        chartDays: Int = CHART_DAYS,
    ): AdMobSnapshot {
        val yesterday = today.minusDays(1)
        val monthStart = today.withDayOfMonth(1)

        val accs = LinkedHashMap<String, Acc>()
        val daily = HashMap<LocalDate, Long>()
        for (row in dateByApp) {
            val date = AdMobReportParser.date(row) ?: continue
            // Rows without an APP dimension are pooled under an empty app id.
            val (appId, reportedName) = row.dims["APP"] ?: ("" to "")
            val acc = accs.getOrPut(appId) { Acc() }
            // The first non-empty reported name sticks; an empty one is replaced by a later row's
            // name.
            if (acc.label.isEmpty()) acc.label = reportedName
            if (date == today) acc.today = acc.today + row.metrics
            if (date == yesterday) acc.yesterday = acc.yesterday + row.metrics
            // The month covers the 1st through today inclusive, so later-dated rows are left out
            // here but still counted in daily and days.
            if (!date.isBefore(monthStart) && !date.isAfter(today)) {
                acc.month = acc.month + row.metrics
            }
            daily[date] = (daily[date] ?: 0L) + row.metrics.earningsMicros
            acc.days[date] = (acc.days[date] ?: 0L) + row.metrics.earningsMicros
        }

        // The name is the non-blank metadata name, else the reported label, else the app id; apps
        // are ordered by month earnings, with ties broken by today's earnings.
        val apps = accs.map { (appId, a) ->
            AppEarnings(
                appId = appId,
                name = appInfo[appId]?.name?.takeIf { it.isNotBlank() } ?: a.label.ifBlank { appId },
                packageName = appInfo[appId]?.packageName,
                today = a.today,
                yesterday = a.yesterday,
                month = a.month,
            )
        }.sortedWith(compareByDescending<AppEarnings> { it.month.earningsMicros }.thenByDescending { it.today.earningsMicros })

        // Gives chartDays points, oldest first, ending at today, with 0 for days that have no
        // rows; a chartDays of 0 or less gives an empty list.
        val trend = (chartDays - 1 downTo 0).map {
            val d = today.minusDays(it.toLong())
            DayPoint(d, daily[d] ?: 0L)
        }

        // Together the app entries hold every dated row, so these sums cover the whole account.
        val account = apps.fold(AdMetrics()) { acc, a -> acc + a.today }
        val accountYesterday = apps.fold(AdMetrics()) { acc, a -> acc + a.yesterday }
        val accountMonth = apps.fold(AdMetrics()) { acc, a -> acc + a.month }

        val byAdUnit = buildRows(appInfo, adUnit, "AD_UNIT")
        val byFormat = buildRows(appInfo, format, "FORMAT")
        val byCountry = buildRows(appInfo, country, "COUNTRY")

        // Each app's series is index-aligned with trend and is 0 on days where that app had no
        // rows.
        val trendByApp = accs.mapValues { (_, a) -> trend.map { a.days[it.date] ?: 0L } }

        return AdMobSnapshot(
            publisherId = publisherId,
            currency = currency,
            timeZone = timeZone,
            reportDate = today,
            fetchedAtMillis = generatedAt,
            today = account,
            yesterday = accountYesterday,
            month = accountMonth,
            apps = apps,
            adUnits = byAdUnit,
            formats = byFormat,
            countries = byCountry,
            daily = trend,
            appDaily = trendByApp,
        )
    }
}
