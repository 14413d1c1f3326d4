package app.core

import androidx.appcompat.app.AppCompatDelegate

/**
 * App-wide theme setting. The mode uses AppCompatDelegate's values: 1 forces light, 2 forces
 * dark, anything else follows the system (see DarkModeChecker).
 */
object AppSettings {
    fun setNightMode(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun getThemeMode(): Int = AppCompatDelegate.getDefaultNightMode()
}
