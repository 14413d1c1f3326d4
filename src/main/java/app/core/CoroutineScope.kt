/*
 * Runs block in a ScopeCoroutine tied to the caller's continuation, returning directly unless it
 * suspends.
 */
package app.core

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun <R> coroutineScope(block: suspend CoroutineScope.() -> R): R =
    suspendCoroutineUninterceptedOrReturn { uCont ->
        val coroutine = ScopeCoroutine<R>(uCont.context, uCont)
        coroutine.startUndispatchedOrReturn(coroutine, block)
    }
