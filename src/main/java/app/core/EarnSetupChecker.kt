package app.core

import android.content.Context

object EarnSetupChecker {
    /** True when the app config has `earn_setup` set to true. */
    fun isEarnSetup(ctx: Context): Boolean =
        AppControl.instance.getConfig(ctx).features["earn_setup"] == true
}
