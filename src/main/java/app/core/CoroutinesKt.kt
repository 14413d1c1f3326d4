/*
 * Wraps collectors so they carry a given emit context, and runs a suspending block in the caller's
 * coroutine under another context. While the block starts, that context's thread state is
 * installed. ensureContextPreserving leaves two kinds of receiver unwrapped and wraps every other
 * collector in ContextCollector.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import app.core.ia7
import app.core.yp2

/**
 * Delegates to ensureContextPreserving, so an ia7 or NoopFlowCollector comes back unchanged.
 */
fun <T> wrapWithContext(collector: yp2<T>, context: CoroutineContext): yp2<T> {
    return collector.ensureContextPreserving(context)
}

/**
 * Runs [block] with [value] in the caller's coroutine but under [newContext], with that
 * context's thread state installed while the block starts.
 */
suspend fun <T, V> invokeWithContext(
    newContext: CoroutineContext,
    value: V,
    countOrElement: Any? = ThreadContexts.threadContextState(newContext),
    block: suspend (V) -> T
): T = suspendCoroutineUninterceptedOrReturn { uCont ->
    val oldState = ThreadContexts.updateThreadContext(newContext, countOrElement)
    try {
        // The block runs on the current thread until its first suspension or completion.
        // ContextContinuation makes newContext its context, and a COROUTINE_SUSPENDED return
        // passes straight out of suspendCoroutineUninterceptedOrReturn.
        block.startCoroutineUninterceptedOrReturn(value, ContextContinuation(uCont, newContext))
    } finally {
        // Runs on return, on first suspension and on exceptions, so the installed state never
        // outlives the synchronous start.
        ThreadContexts.restoreThreadContext(newContext, oldState)
    }
}

fun <T> yp2<T>.ensureContextPreserving(emitContext: CoroutineContext): yp2<T> {
    if (this is ia7<*>) {
        return this
    }
    return if (this is NoopFlowCollector) {
        this
    } else {
        ContextCollector(this, emitContext)
    }
}
