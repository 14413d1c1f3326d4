package app.core
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.Logger

import android.content.Context

abstract class ObservableState<T>(context: Context, private val taskExecutor: TaskExecutor) {
    private val lock = Any()
    private val listeners = mutableSetOf<ConstraintListener<T?>>()

    /** Application context reference for convenience in subclasses. */
    protected val appContext: Context = context.applicationContext

    /** The current cached state. */
    var state: T? = null
        private set

    /**
     * Adds a listener. When the first listener is added, [onActive] is called and
     * the current state is computed via [computeInitialState].
     */
    fun addListener(listener: ConstraintListener<T?>) {
        // One lock guards both the listener set and state.
        synchronized(lock) {
            if (listeners.add(listener)) {
                if (listeners.size == 1) {
                    // The state is recomputed only when the count goes from zero to one, replacing
                    // whatever was held.
                    state = computeInitialState()
                    Logger.get().debug(ConstraintTrackerTag.TAG, "${javaClass.simpleName}: initial state = $state")
                    onActive()
                }
                // A new listener is called synchronously, on the adding thread and under the lock.
                // Adding a duplicate is a no-op.
                listener.onConstraintChanged(state)
            }
        }
    }

    /** Removes a previously added listener. When the last listener is removed, [onInactive] is called. */
    fun removeListener(listener: ConstraintListener<T?>) {
        synchronized(lock) {
            // onInactive runs only if this call actually removed the last listener.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                onInactive()
            }
        }
    }

    /**
     * Updates the state and notifies all listeners through the task executor.
     * If the current state is non-null and equal to the new state (==), the notification is skipped.
     */
    fun setState(newState: T?) {
        synchronized(lock) {
            // Null is never deduplicated, so setting null twice notifies twice.
            if (state != null && state == newState) {
                return
            }
            state = newState
            // A snapshot is taken, so listeners added after this call are not notified of this
            // change.
            val toNotify = listeners.toList()
            taskExecutor.mainThreadExecutor.execute { notifyListeners(toNotify, this) }
        }
    }

    /** Computes the initial state immediately when the first listener is added. */
    protected abstract fun computeInitialState(): T?

    /** Called after [computeInitialState] has been invoked and before the first listener receives the state. */
    protected abstract fun onActive()

    /** Called after the last listener has been removed. */
    protected abstract fun onInactive()

    companion object {
        private fun <T> notifyListeners(listeners: List<ConstraintListener<T?>>, owner: ObservableState<T>) {
            for (listener in listeners) {
                // This reads state when it runs, not the value passed to setState. Rapid updates
                // may deliver the latest value more than once.
                listener.onConstraintChanged(owner.state)
            }
        }
    }
}
