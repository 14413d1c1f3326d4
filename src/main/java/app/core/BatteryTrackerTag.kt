package app.core
import androidx.work.Logger

/**
 * Log tag of the battery charging tracker.
 */
internal object BatteryTrackerTag {
    /**
     * Built through Logger.tagWithPrefix instead of using the raw string.
     */
    val TAG = Logger.tagWithPrefix("BatteryChrgTracker")
}
