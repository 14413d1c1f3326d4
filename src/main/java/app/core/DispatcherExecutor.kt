/*
 * Adapts a coroutine dispatcher to Executor. It asks ContinuationDispatch whether dispatch is
 * needed under an empty context, then either calls dispatchYield or runs the block inline, and it
 * prints as the dispatcher.
 */
package app.core

import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * An [Executor] that hands tasks to [dispatcher] when it needs dispatching and
 * otherwise runs them on the calling thread.
 */
class DispatcherExecutor(val dispatcher: CoroutineDispatcher) : Executor {
    override fun execute(block: Runnable) {
        val context = EmptyCoroutineContext
        if (ContinuationDispatch.isDispatchNeeded( dispatcher, context)) ContinuationDispatch.dispatchYield(dispatcher, context, block)
        else block.run()
    }

    override fun toString(): String = dispatcher.toString()
}
