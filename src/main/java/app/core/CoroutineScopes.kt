package app.core

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public object CoroutineScopes {

    public fun create(parent: CoroutineJob? = null): CompletableCoroutineJob = CompletableCoroutineJobImpl(parent)

    public suspend fun <R> withScope(block: suspend CoroutineScope.() -> R): R =
        suspendCoroutineUninterceptedOrReturn { uCont ->
            // The scope coroutine is both the receiver of the block and its completion.
            val scope = ScopedCoroutine(uCont.context, uCont)
            // This either returns the block's result without suspending or returns the suspension
            // marker.
            CoroutineStarter.startOrReturn(scope, scope, block)
        }
}
