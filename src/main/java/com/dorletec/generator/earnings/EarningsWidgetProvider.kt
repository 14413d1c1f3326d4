package com.dorletec.generator.earnings

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Base for the three earnings-widget sizes.
 *
 * • Per-instance config is keyed by appWidgetId in [EarningsStore] and is
 *   cleaned up when a widget is removed.
 * • The launcher re-lays-out an instance whenever the user resizes it
 *   — handled by [onAppWidgetOptionsChanged].
 * • A refresh broadcast runs [EarningsRefreshWorker] right away; a first
 *   placement with a connected account but no data yet does too ([onUpdate]).
 */
open class EarningsWidgetProvider(
    private val size: EarningsWidgets.Size,
) : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Every id is rendered at once, even when no earnings have been cached yet.
        for (id in ids) EarningsWidgets.update(context, manager, id, size)
        // First placement with a connected account but no data yet: fetch once.
        if (EarningsStore.adMobConnected(context) && EarningsStore.adMob(context) == null) {
            EarningsRefreshWorker.runNow(context)
        }
    }

    /**
     * A resize re-renders this single instance at the same size class.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle,
    ) = EarningsWidgets.update(context, manager, id, size)

    override fun onDeleted(context: Context, ids: IntArray) {
        // Removes the stored config for each deleted id, so removed widgets leave no entries
        // behind.
        for (id in ids) EarningsStore.deleteWidgetConfig(context, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The custom refresh action returns before super, so AppWidgetProvider never dispatches
        // it.
        if (intent.action == "com.dorletec.generator.earnings.REFRESH") {
            EarningsRefreshWorker.runNow(context)
            return
        }
        super.onReceive(context, intent)
    }
}
