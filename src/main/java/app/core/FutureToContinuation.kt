package app.core

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Hands a finished [future]'s outcome (value, failure or cancellation) to [continuation]. */
class FutureToContinuation<T>(
    private val future: ListenableFuture<T>,
    private val continuation: CancellableContinuation<T>,
) : Runnable {
    override fun run() {
        if (future.isCancelled) {
            continuation.cancel()
            return
        }
        try {
            continuation.resume(Uninterruptibles.getUninterruptibly(future))
        } catch (e: ExecutionException) {
            continuation.resumeWithException(FutureAwaiter.unwrapCause(e))
        }
    }
}
