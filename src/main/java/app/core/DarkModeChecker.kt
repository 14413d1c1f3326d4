package app.core

import android.content.Context
import android.content.res.Configuration

object DarkModeChecker {
    // Mode 1 forces light, mode 2 forces dark; anything else follows the system night mode.
    fun isDarkMode(context: Context): Boolean = when (AppSettings.getThemeMode()) {
        1 -> false
        2 -> true
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
