/*
 * Tracks whether the screen has been reported as fully drawn, guarding all of its state with one
 * lock. `reportTask` calls `reportFullyDrawn` only while nothing is pending and drawing is not yet
 * marked. It then marks drawing done, which runs each registered callback once and clears them.
 */
package app.core

import java.util.concurrent.Executor

internal class FullyDrawnReporter(
    private val executor: Executor,
    private val reportFullyDrawn: () -> Unit
) {
    private val lock = Any()
    private val callbacks = ArrayList<() -> Unit>()
    private var pendingCount = 0
    private var fullyDrawn = false

    var reportScheduled = false

    @Suppress("WeakerAccess", "SyntheticAccessor", "RedundantSuppression")
    internal val reportTask = Runnable {
        synchronized(lock) {
            reportScheduled = false
            if (pendingCount == 0 && !fullyDrawn) {
                reportFullyDrawn()
                // This call is nested inside the same lock, which is allowed because JVM monitors
                // are reentrant.
                markFullyDrawn()
            }
        }
    }

    fun markFullyDrawn() {
        synchronized(lock) {
            fullyDrawn = true
            for (callback in callbacks) {
                callback()
            }
            callbacks.clear()
        }
    }

    fun isFullyDrawn(): Boolean {
        synchronized(lock) {
            return fullyDrawn
        }
    }
}
