package com.dorletec.generator.earnings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import app.core.AppControl

/**
 * Runtime gate for the whole earnings surface. The cached config's
 * `features.earnings` flag decides whether the widget providers and their
 * config activity are enabled; when it is off they are reset to their default
 * state and the periodic refresh is cancelled.
 *
 * A config without the "earnings" key counts as off.
 */
object EarningsGate {
    /** The config feature flag name. */
    const val FEATURE = "earnings"

    /** Widget components gated by the flag. */
    private val components: List<Class<*>> = listOf(
        EarningsWidgetSmall::class.java,
        EarningsWidgetMedium::class.java,
        EarningsWidgetLarge::class.java,
        EarningsWidgetConfigActivity::class.java,
    )

    /**
     * Apply the flag to every gated component. Only writes a component whose
     * state actually changes.
     */
    fun apply(ctx: Context) {
        val app = ctx.applicationContext
        val enable = enabled(app)
        // Turning the flag off resets components to DEFAULT, not DISABLED, so each manifest's own
        // enabled value applies again.
        val state = if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        val pm = app.packageManager
        for (comp in components) {
            val c = ComponentName(app, comp)
            try {
                // A component already in the target state is not rewritten. A failure on one
                // component is swallowed so the rest are still applied.
                if (pm.getComponentEnabledSetting(c) != state) {
                    // DONT_KILL_APP keeps the running process alive while component state changes.
                    pm.setComponentEnabledSetting(c, state, PackageManager.DONT_KILL_APP)
                }
            } catch (_: Exception) {
            }
        }
        // Disabling cancels only the periodic refresh. A queued one-shot run is left alone.
        if (!enable) EarningsRefreshWorker.cancel(app)
    }

    /** The flag itself, off unless the config explicitly turns it on. */
    fun enabled(ctx: Context): Boolean =
        AppControl.instance.getConfig(ctx).features[FEATURE] == true
}
