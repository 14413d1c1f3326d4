package app.core

import android.view.Window
import androidx.core.view.WindowCompat

/** System bar appearance for edge-to-edge windows (Android 15+ draws behind the bars). */
object SystemBarsHelper {
    /** [lightBars] true gives dark icons for a light background; false gives light icons. */
    fun setAppearance(window: Window, lightBars: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightBars
            isAppearanceLightNavigationBars = lightBars
        }
    }
}
