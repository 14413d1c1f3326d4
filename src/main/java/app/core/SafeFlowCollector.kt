package app.core

import kotlin.coroutines.coroutineContext

/**
 * Runs [action] on a checked collector scope; a wrapped collector of the same
 * type then runs its own action.
 */
internal class SafeFlowCollector<T>(
    private val collector: FlowCollector<T>,
    private val action: suspend (FlowCollector<T>) -> Unit
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit(value)
    }

    suspend fun collect() {
        // The scope wraps the caller's own coroutine context.
        val scope = CollectorScope(collector, coroutineContext)
        try {
            action(scope)
        } finally {
            // Released even when the action throws.
            scope.releaseIntercepted()
        }
        (collector as? SafeFlowCollector<*>)?.collect()
    }
}
