package com.dorletec.generator.cloud

import android.content.Context

/** Whether cross-device extras (AI chat sync) run on this phone; on unless turned off. */
object GrowthConfig {
    private const val PREFS = "appmint_growth_config"

    fun isEnabled(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)
}
