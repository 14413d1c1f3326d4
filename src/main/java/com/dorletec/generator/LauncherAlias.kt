package com.dorletec.generator

/**
 * One launcher entry of a generated app with alternate icons: an activity-alias of the template's
 * SplashActivity with its own icon. Only one alias is enabled at a time; the app switches icons by
 * enabling another alias.
 */
data class LauncherAlias(
    val className: String,
    val iconId: Int,
    val isEnabled: Boolean,
    val label: String,
) {
    companion object {
        /** Longest label an alternate icon may carry. */
        private const val MAX_LABEL = 30

        /** A user-typed icon label with runs of whitespace collapsed, trimmed and capped. */
        fun sanitizeLabel(raw: String): String = raw.replace(Regex("\\s+"), " ").trim().take(MAX_LABEL)
    }
}
