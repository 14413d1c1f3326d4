package app.core

import androidx.work.Logger

/** Log tag of the constraint trackers ([ObservableState]). */
internal object ConstraintTrackerTag {
    val TAG: String = Logger.tagWithPrefix("ConstraintTracker")
}
