/*
 * Builds the home-screen earnings widgets in three sizes from the cached AdMob model and each
 * widget's saved config, then pushes them to AppWidgetManager. updateAll walks every placed widget
 * id for each size. update loads that widget's config and cell size, and render draws the card
 * background, wires the tap intents, then fills in either a status message or the stats. The small
 * size stops after the hero amount, chart and yesterday line. The medium size adds the updated
 * time and three stats, and the large size also lists up to three rows. requestPin asks the
 * launcher to place a widget and opens the config activity once it is pinned.
 */
package com.dorletec.generator.earnings

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import com.dorletec.generator.R
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Home-screen earnings widgets in three sizes; the card art and colors are rasterized from the
 * chosen [WidgetTheme].
 */
object EarningsWidgets {

    /**
     * Action set on the broadcast fired by the refresh button, so a receiver can tell a refresh
     * tap apart from other updates.
     */
    const val ACTION_REFRESH = "com.dorletec.generator.earnings.REFRESH"

    /**
     * Each size ties a layout and its provider class to a fallback width and height in dp, which
     * sizeDp uses when the launcher reports no size.
     */
    enum class Size(val layout: Int, val provider: Class<out AppWidgetProvider>, val defaultW: Int, val defaultH: Int) {
        SMALL(R.layout.widget_earn_small, EarningsWidgetSmall::class.java, 160, 160),
        MEDIUM(R.layout.widget_earn_medium, EarningsWidgetMedium::class.java, 320, 160),
        LARGE(R.layout.widget_earn_large, EarningsWidgetLarge::class.java, 320, 300),
    }

    private fun openApp(context: Context, id: Int): PendingIntent {
        val intent = Intent(context, EarningsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The widget id is the request code, so each placed widget gets its own PendingIntent
        // rather than sharing one.
        return PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun refresh(context: Context, id: Int): PendingIntent {
        val intent = Intent(context, EarningsWidgetSmall::class.java).setAction(ACTION_REFRESH)
        // Offsetting by 10,000 keeps refresh request codes apart from the open-app codes, which
        // use the bare id; for example, widget 7 gets 7 for open and 10007 for refresh.
        return PendingIntent.getBroadcast(context, id + 10_000, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * When the snapshot has no per-app history, this falls back to an all-zero series as long as
     * the overall daily list, so the chart still spans the same days.
     */
    private fun dailyForApp(snap: AdMobSnapshot, app: AppEarnings): List<Long> =
        snap.appDaily[app.appId] ?: List(snap.daily.size) { 0L }

    private fun stat(rv: RemoteViews, k: String, label: String, value: String, t: WidgetTheme) {
        // Maps the slot key to the second, third or fourth stat cell; any key other than "a" or
        // "b" goes to the fourth.
        val (lbl, v) = when (k) {
            "a" -> Pair(R.id.wStat2Label, R.id.wStat2Val)
            "b" -> Pair(R.id.wStat3Label, R.id.wStat3Val)
            else -> Pair(R.id.wStat4Label, R.id.wStat4Val)
        }
        rv.setTextViewText(lbl, EarningsFormat.caps(label)); rv.setTextColor(lbl, t.inkSoft)
        rv.setTextViewText(v, value); rv.setTextColor(v, t.ink)
    }

    private fun sizeDp(options: Bundle?, size: Size): Pair<Int, Int> {
        // Width comes from the reported minimum and height from the reported maximum. A null
        // bundle or a non-positive value falls back to the size default; for example, a null
        // bundle for MEDIUM gives 320 x 160.
        val w = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)?.takeIf { it > 0 } ?: size.defaultW
        val h = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)?.takeIf { it > 0 } ?: size.defaultH
        return w to h
    }

    /**
     * Builds the full view tree for one widget. With preview set, it may use sample data and never
     * shows a status message.
     */
    fun render(
        context: Context,
        size: Size,
        cfg: EarningsStore.WidgetConfig,
        wDp: Int,
        hDp: Int,
        widgetId: Int,
        preview: Boolean = false,
    ): RemoteViews {
        val t = WidgetTheme.of(cfg.theme)
        val rv = RemoteViews(context.packageName, size.layout)

        // Rasterize the card art to the widget's pixel box, capping the longer side at 1100 px.
        val density = context.resources.displayMetrics.density
        // Scale is the screen density unless that would push the longer side past 1100 px. For
        // example, 320x300 dp at density 3 gives 960 px and keeps 3, while 400 dp wide at density
        // 3 drops the scale to 1100/400 = 2.75.
        val scale = min(density, 1100f / maxOf(wDp, hDp))
        val pxW = (wDp * scale).roundToInt()
        val pxH = (hDp * scale).roundToInt()
        // The 24 dp corner radius uses the same scale, so it matches the bitmap's pixel size.
        rv.setImageViewBitmap(R.id.widgetBg, EarningsArt.card(t, pxW, pxH, 24f * scale))

        rv.setOnClickPendingIntent(R.id.wCard, openApp(context, widgetId))
        rv.setOnClickPendingIntent(R.id.wRefresh, refresh(context, widgetId))
        rv.setInt(R.id.wRefresh, "setColorFilter", t.inkSoft)

        // Sample data is used only in preview, and only when no cached model exists.
        val model = EarningsStore.adMob(context) ?: if (preview) EarningsSample.adMob(context) else null
        // Checks run in priority order: not connected, consent needed, error with no cached data,
        // then still loading. A cached model with connection and consent shows stats even if an
        // error is recorded.
        val infoMessage = when {
            preview -> null
            !EarningsStore.adMobConnected(context) -> context.getString(R.string.earn_connect_prompt)
            EarningsStore.needsConsent(context, EarningsAuth.Grant.ADMOB) -> context.getString(R.string.widget_permission_required)
            model == null && EarningsStore.adMobError(context) != null -> context.getString(R.string.widget_unavailable)
            model == null -> context.getString(R.string.widget_loading)
            else -> null
        }

        // Checking model as well keeps everything below non-null. If infoMessage is null here, the
        // loading text is shown.
        if (infoMessage != null || model == null) {
            rv.setViewVisibility(R.id.wStats, View.GONE)
            rv.setViewVisibility(R.id.wInfo, View.VISIBLE)
            rv.setTextViewText(R.id.wInfo, infoMessage ?: context.getString(R.string.widget_loading))
            rv.setTextColor(R.id.wInfo, t.ink)
            return rv
        }

        rv.setViewVisibility(R.id.wStats, View.VISIBLE)
        rv.setViewVisibility(R.id.wInfo, View.GONE)

        // A configured app id that is absent from the current model yields null, so every total
        // falls back to the all-apps figures.
        val app = cfg.appId?.let { id -> model.apps.firstOrNull { it.appId == id } }
        val today = app?.today ?: model.today
        val yesterday = app?.yesterday ?: model.yesterday
        val month = app?.month ?: model.month
        val cur = model.currency
        val appName = app?.name ?: context.getString(R.string.earn_all_apps)

        // Only the small widget compacts the hero amount.
        rv.setTextViewText(R.id.wHero, EarningsFormat.money(today.earningsMicros, cur, compact = size == Size.SMALL))
        rv.setTextColor(R.id.wHero, t.ink)
        rv.setTextColor(R.id.wEyeTxt, t.inkSoft)

        // Daily earnings sparkline.
        val series = (if (app == null) model.daily.map { it.earningsMicros } else dailyForApp(model, app)).let {
            // The small widget only charts the last 7 days.
            if (size == Size.SMALL) it.takeLast(7) else it
        }
        // Chart width leaves 28 dp of padding. Height is what remains after each size's fixed
        // rows, with a floor so a short cell still gets a chart; for example, SMALL at 160 dp tall
        // gets max(26, 38) = 38 dp.
        val chartW = ((wDp - 28) * scale).roundToInt()
        val chartH = (when (size) {
            Size.SMALL -> maxOf(26, hDp - 122)
            Size.MEDIUM -> maxOf(34, hDp - 150)
            Size.LARGE -> maxOf(46, hDp - 224)
        } * scale).roundToInt()
        rv.setImageViewBitmap(R.id.wChart, EarningsArt.curve(series, chartW, chartH, t.accent, scale))

        // The small layout has no updated time or stat cells, so it returns before they are set.
        if (size == Size.SMALL) {
            rv.setTextViewText(R.id.wEyeTxt, context.getString(R.string.earn_todays))
            rv.setTextViewText(R.id.wAppChip, appName)
            rv.setTextColor(R.id.wAppChip, t.inkSoft)
            rv.setTextViewText(R.id.wWeb, context.getString(R.string.earn_yesterday_suffix, EarningsFormat.money(yesterday.earningsMicros, cur, compact = true)))
            rv.setTextColor(R.id.wWeb, t.inkSoft)
            return rv
        }

        rv.setTextViewText(R.id.wEyeTxt, context.getString(R.string.earn_today_for, appName.uppercase()))

        // Relative to now, abbreviated, with whole minutes as the finest unit.
        val updated = DateUtils.getRelativeTimeSpanString(
            model.fetchedAtMillis,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE,
        )
        rv.setTextViewText(R.id.wUpdated, updated)
        rv.setTextColor(R.id.wUpdated, t.inkSoft)

        stat(rv, "a", context.getString(R.string.earn_stat_yesterday), EarningsFormat.money(yesterday.earningsMicros, cur, compact = true), t)
        stat(rv, "b", context.getString(R.string.earn_stat_month), EarningsFormat.money(month.earningsMicros, cur, compact = true), t)
        // eCPM is the only stat formatted without compaction.
        stat(rv, "c", context.getString(R.string.earn_stat_ecpm), EarningsFormat.money(today.ecpmMicros, cur), t)

        if (size == Size.LARGE) {
            rv.setInt(R.id.wMoreWrap, "setBackgroundColor", t.chip)

            val rowIds = listOf(
                Triple(R.id.wMoreRow1, R.id.wMore1, R.id.wMore1Val),
                Triple(R.id.wMoreRow2, R.id.wMore2, R.id.wMore2Val),
                Triple(R.id.wMoreRow3, R.id.wMore3, R.id.wMore3Val),
            )
            // With no app chosen, the rows are the first three apps, each showing today and month.
            // With an app chosen, they are its first three ad units, matched by app name.
            val rows: List<Pair<CharSequence, String>> = if (app == null) {
                model.apps.take(3).map { a ->
                    a.name to
                        ("${EarningsFormat.money(a.today.earningsMicros, cur, compact = true)}  ·  " +
                         EarningsFormat.money(a.month.earningsMicros, cur, compact = true))
                }
            } else {
                model.adUnits.filter { it.appName == app.name }.take(3).map { u ->
                    u.label to EarningsFormat.money(u.metrics.earningsMicros, cur, compact = true)
                }
            }
            // Rows past the end of the data are hidden, so fewer than three apps or units leave
            // the later rows gone.
            rowIds.forEachIndexed { i, (rId, nId, vId) ->
                val r = rows.getOrNull(i)
                rv.setViewVisibility(rId, if (r == null) View.GONE else View.VISIBLE)
                if (r != null) {
                    rv.setTextViewText(nId, r.first); rv.setTextColor(nId, t.inkSoft)
                    rv.setTextViewText(vId, r.second); rv.setTextColor(vId, t.ink)
                }
            }
        }
        return rv
    }

    /**
     * Ask the launcher to pin this size; once pinned, [EarningsWidgetConfigActivity] is opened.
     * Returns false when the launcher doesn't support pinning.
     */
    fun requestPin(context: Context, size: Size): Boolean {
        // Pinning needs API 26. Older releases and launchers without support return false without
        // sending a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val mgr = AppWidgetManager.getInstance(context)
        if (!mgr.isRequestPinAppWidgetSupported) return false
        // FLAG_MUTABLE from API 31 lets the system fill extras such as the new widget id into the
        // callback intent when pinning succeeds.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // From API 34, the callback carries ActivityOptions that set the creator's
        // background-activity-start mode, with the value chosen by platform level.
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val activityOptions = ActivityOptions.makeBasic()
            activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(if (Build.VERSION.SDK_INT >= 36) 4 else 1)
            activityOptions.toBundle()
        } else {
            null
        }
        // Request code 20,000 plus the size ordinal gives each size its own callback, separate
        // from the open and refresh codes. The extra marks the launch as coming from a pin.
        val successCallback = PendingIntent.getActivity(
            context,
            20_000 + size.ordinal,
            Intent(context, EarningsWidgetConfigActivity::class.java)
                .putExtra("earnings_from_pin", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            flags,
            options,
        )
        // The result says whether the request reached the launcher, not whether the user accepted
        // it.
        return mgr.requestPinAppWidget(ComponentName(context, size.provider), null, successCallback)
    }

    /** Re-render one placed widget with its saved config + its real cell size. */
    fun update(context: Context, manager: AppWidgetManager, id: Int, size: Size) {
        // A widget with no saved config renders with default WidgetConfig values.
        val cfg = EarningsStore.widgetConfig(context, id) ?: EarningsStore.WidgetConfig()
        val (w, h) = sizeDp(manager.getAppWidgetOptions(id), size)
        manager.updateAppWidget(id, render(context, size, cfg, w, h, id))
    }

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Each size's provider is queried separately, so every id is rendered with its own layout.
        Size.values().forEach { size ->
            val ids = manager.getAppWidgetIds(ComponentName(context, size.provider))
            ids.forEach { update(context, manager, it, size) }
        }
    }
}
