package com.dorletec.generator.ui

import com.dorletec.generator.ApkConfig

/** The system-bar and splash colours the wizard's preview draws around the app (light and dark). */
object PreviewChrome {

    /** Colours as the config holds them ("#RRGGBB"); blank where the app keeps the default. */
    data class Spec(
        val statusBarColor: String,
        val statusBarColorDark: String,
        val navBarColor: String,
        val navBarColorDark: String,
        val splashColor: String,
        val splashColorDark: String,
    ) {
        companion object {
            fun of(c: ApkConfig): Spec = Spec(
                statusBarColor = c.statusBarColor.orEmpty().trim(),
                statusBarColorDark = c.statusBarColorDark.orEmpty().trim(),
                navBarColor = c.navBarColor.orEmpty().trim(),
                navBarColorDark = c.navBarColorDark.orEmpty().trim(),
                splashColor = c.splashColor.trim(),
                splashColorDark = c.splashColorDark.orEmpty().trim(),
            )
        }
    }
}
