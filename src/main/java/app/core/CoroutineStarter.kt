package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Starts coroutines through their interceptor and reports start-up failures to the completion.
 */
object CoroutineStarter {
    /**
     * Sends the failure to the completion and also rethrows it, so the caller sees it too.
     */
    @JvmStatic
    fun resumeWithFailure(completion: Continuation<*>, error: Throwable) {
        // A DispatchException is replaced by its cause before reporting.
        val remapped = if (error is DispatchException) error.cause!! else error
        completion.resumeWith(Result.failure(remapped))
        throw remapped
    }

    /**
     * Failures from interception or dispatch go to fatalCompletion, not to the continuation.
     */
    @JvmStatic
    fun resumeIntercepted(
        continuation: Continuation<Unit>,
        fatalCompletion: Continuation<*>,
    ) {
        try {
            val interceptedContinuation = continuation.intercepted()
            interceptedContinuation.resumeCancellableWith(Result.success(Unit))
        } catch (error: Throwable) {
            resumeWithFailure(fatalCompletion, error)
        }
    }

    @JvmStatic
    fun <R, T> startCoroutineSafely(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>,
    ) {
        try {
            // Creating the coroutine does not run it. Running begins only at the resume below,
            // after interception.
            val startedContinuation = block.createCoroutineUnintercepted(receiver, completion)
            val interceptedContinuation = startedContinuation.intercepted()
            interceptedContinuation.resumeCancellableWith(Result.success(Unit))
        } catch (error: Throwable) {
            resumeWithFailure(completion, error)
        }
    }
}
