/*
 * Defines async, launch and withContext over this package's coroutine types. async and launch
 * merge the scope's context with the given one, choose a lazy or an eager coroutine object by
 * start mode, start it and return it. withContext picks one of three ways to run its block, by how
 * the merged context differs from the caller's.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

fun <T> CoroutineScope.async(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStartMode = CoroutineStartMode.DEFAULT,
    block: suspend CoroutineScope.() -> T,
): Deferred<T> {
    val newContext = newCoroutineContext(context)
    // The lazy variant also receives the block at construction; the eager one gets it only through
    // start below.
    val coroutine = if (start.isLazy()) {
        LazyDeferredCoroutine(newContext, block)
    } else {
        StandardCoroutine(newContext, true)
    }
    coroutine.start(start, coroutine, block)
    return coroutine
}

fun CoroutineScope.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStartMode = CoroutineStartMode.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
): CoroutineJob {
    val newContext = newCoroutineContext(context)
    // Same split as in async, with job types that return no value.
    val coroutine = if (start.isLazy()) {
        BlockCoroutine(newContext, block)
    } else {
        ExceptionHandlingJob(newContext, true)
    }
    coroutine.start(start, coroutine, block)
    return coroutine
}

suspend fun <T> withContext(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> T,
): T = suspendCoroutineUninterceptedOrReturn { uCont ->
    val oldContext = uCont.context
    val newContext = oldContext.newCoroutineContext(context)
    newContext.checkCompletion()
    // Identical context: the block runs at once on the caller's thread, with no dispatch and no
    // thread-context change.
    if (newContext === oldContext) {
        val coroutine = ResumableTask(newContext, uCont)
        return@suspendCoroutineUninterceptedOrReturn CoroutineStarter.startUndispatched(coroutine, coroutine, block)
    }
    if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
        val coroutine = ScopedCoroutine(newContext, uCont)
        val ctx = coroutine.context
        // Same dispatcher but other elements: thread-context elements are switched for the
        // undispatched run and restored in finally, even if the block throws or suspends.
        val copied = ThreadContexts.updateThreadContext(ctx, null)
        try {
            return@suspendCoroutineUninterceptedOrReturn CoroutineStarter.startUndispatched(coroutine, coroutine, block)
        } finally {
            ThreadContexts.restoreThreadContext(ctx, copied)
        }
    }
    // The interceptor differs, so the block is dispatched to the new context and the caller
    // suspends until its result arrives.
    val coroutine = DispatchedCoroutine(newContext, uCont)
    BlockStarter.startCoroutineSafely(block, coroutine, coroutine)
    coroutine.getResult()
}
