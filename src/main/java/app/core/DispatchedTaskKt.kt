/*
 * Delivers a dispatched task's stored result to its continuation in one of three ways: through the
 * continuation's dispatcher, inline on the thread-local event loop, or by resuming directly.
 * dispatch chooses the path. resumeWithResult turns the task's state into a Result, and for
 * undispatched resumes it swaps the thread context around the call. resumeUnconfined resumes on
 * the event loop and then drains tasks queued meanwhile, or queues itself if that loop is already
 * running.
 */
package app.core

import kotlin.Result
import kotlin.coroutines.Continuation

internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val toResume = delegate
    // mode 4 resumes directly in the caller, without going through the dispatcher
    val isUnconfinedResume = mode == 4
    // The dispatcher is used only when the mode is not 4, the delegate has a dispatcher, and both
    // modes agree on cancellability. For example, mode 1 with resumeMode 2 qualifies (both
    // cancellable), while mode 0 with resumeMode 1 falls through to a direct resume.
    if (!isUnconfinedResume && toResume is ContinuationWithCache<*> && isCancellableMode(mode) == isCancellableMode(resumeMode)) {
        @Suppress("UNCHECKED_CAST")
        val context = toResume as ContinuationWithCache<T>
        val dispatcher = context.dispatcher
        val continuationContext = context.context
        if (dispatcher.isDispatchNeeded(continuationContext)) {
            dispatcher.dispatchTask(continuationContext, this)
        } else {
            resumeUnconfined()
        }
    } else {
        resumeWithResult(toResume, isUnconfinedResume)
    }
}

/**
 * Only modes 1 and 2 are cancellable, and mode 2 alone is also reusable.
 */
internal fun isCancellableMode(mode: Int) =
    mode == 1 || mode == 2

internal fun isReusableMode(mode: Int) =
    mode == 2

internal fun <T> DispatchedTask<T>.resumeWithResult(
    delegate: Continuation<T>,
    undispatched: Boolean
) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    val result = if (exception != null) Result.failure<T>(exception)
        else Result.success(getSuccessfulResult<T>(state))

    // The thread context is swapped in before resumeWith and restored in finally, even when the
    // resume throws. The restore is skipped only when an undispatched scope exists and its
    // clearThreadContext returns false.
    if (undispatched) {
        @Suppress("UNCHECKED_CAST")
        val delegateWithCache = delegate as ContinuationWithCache<T>
        val continuation = delegateWithCache.continuation
        val countOrElement = delegateWithCache.countOrElement
        val context = continuation.context
        val oldValue = updateThreadContext(context, countOrElement)
        val undispatchedScope = if (oldValue !== NO_THREAD_ELEMENTS) {
            continuation.updateUndispatchedCompletion(context, oldValue)
        } else {
            null
        }
        try {
            continuation.resumeWith(result)
        } finally {
            if (undispatchedScope == null || undispatchedScope.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

internal fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // If an unconfined loop is already running on this thread, the task is queued for that loop's
    // drain instead of resuming recursively here.
    if (eventLoop.isUnconfinedLoopActive) {
        eventLoop.dispatchUnconfined(this)
        return
    }
    // The use count is always decremented in finally, so it stays balanced. Exceptions from the
    // resume or the drain go to handleFatalException.
    eventLoop.incrementUseCount(true)
    try {
        resumeWithResult(delegate, true)
        // drain the tasks queued while resuming
        while (eventLoop.processUnconfinedEvent()) {
        }
    } catch (e: Throwable) {
        handleFatalException(e)
    } finally {
        eventLoop.decrementUseCount(true)
    }
}
