package app.core

import kotlin.coroutines.CoroutineContext

/**
 * Dispatcher that reports itself as `Dispatchers.IO` and hands its blocks to [DefaultScheduler].
 */
object IoDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Both methods pass the block to DefaultScheduler. They differ only in the last flag,
        // which is true for yields.
        DefaultScheduler.dispatchWithContext(block, true, false)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        DefaultScheduler.dispatchWithContext(block, true, true)
    }

    override fun limitedParallelism(parallelism: Int, name: String?): CoroutineDispatcher {
        checkParallelism(parallelism)
        // At or above MAX_POOL_SIZE this dispatcher is reused under the given name. Smaller
        // values get a limited view.
        if (parallelism >= MAX_POOL_SIZE) {
            return named(this, name)
        }
        return super.limitedParallelism(parallelism, name)
    }

    override fun toString(): String {
        return "Dispatchers.IO"
    }
}
