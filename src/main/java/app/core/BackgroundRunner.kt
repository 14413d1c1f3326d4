package app.core

import android.app.Activity

/** Runs a step of an activity's flow, falling back to [orElse] when the step throws. */
object BackgroundRunner {
    fun runOrElse(activity: Activity, orElse: () -> Unit, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            DebugLogger.w("BackgroundRunner", "${activity.javaClass.simpleName}: ${e.message}", e)
            orElse()
        }
    }
}
