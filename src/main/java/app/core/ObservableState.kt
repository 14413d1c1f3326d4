package app.core

import android.content.Context
import app.core.b81
import app.core.i64
import app.core.k78
import app.core.y71

abstract class ObservableState<T>(context: Context, private val taskExecutor: k78) {
    private val lock = Any()
    private val listeners = mutableSetOf<y71<T?>>()

    /** Application context reference for convenience in subclasses. */
    protected val appContext: Context = context.applicationContext

    /** The current cached state. */
    var state: T? = null
        private set

    /**
     * Adds a listener. When the first listener is added, [onActive] is called and
     * the current state is computed via [computeInitialState].
     */
    fun addListener(listener: y71<T?>) {
        // One lock guards both the listener set and state.
        synchronized(lock) {
            if (listeners.add(listener)) {
                if (listeners.size == 1) {
                    // The state is recomputed only when the count goes from zero to one, replacing
                    // whatever was held.
                    state = computeInitialState()
                    i64.e().a(b81.a(), "${javaClass.simpleName}: initial state = $state")
                    onActive()
                }
                // A new listener is called synchronously, on the adding thread and under the lock.
                // Adding a duplicate is a no-op.
                listener.a(state)
            }
        }
    }

    /** Removes a previously added listener. When the last listener is removed, [onInactive] is called. */
    fun removeListener(listener: y71<T?>) {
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
            taskExecutor.a().execute { notifyListeners(toNotify, this) }
        }
    }

    /** Computes the initial state immediately when the first listener is added. */
    protected abstract fun computeInitialState(): T?

    /** Called after [computeInitialState] has been invoked and before the first listener receives the state. */
    protected abstract fun onActive()

    /** Called after the last listener has been removed. */
    protected abstract fun onInactive()

    companion object {
        private fun <T> notifyListeners(listeners: List<y71<T?>>, owner: ObservableState<T>) {
            for (listener in listeners) {
                // This reads state when it runs, not the value passed to setState. Rapid updates
                // may deliver the latest value more than once.
                listener.a(owner.state)
            }
        }
    }
}
