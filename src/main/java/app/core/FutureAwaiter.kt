/*
 * Suspends a coroutine until a Guava ListenableFuture finishes and returns its value or throws the
 * cause of its failure. A future that is already done is read at once without suspending. A
 * pending one resumes the continuation through a listener run on the completing thread, and
 * cancelling the coroutine cancels the future without interrupting it.
 */
package app.core
import androidx.work.DirectExecutor
import com.google.common.util.concurrent.Uninterruptibles
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

object FutureAwaiter {
    fun unwrapCause(e: ExecutionException): Throwable = e.cause!!

    suspend fun <T> awaitFuture(future: ListenableFuture<T>): T {
        if (future.isDone) {
            try {
                return Uninterruptibles.getUninterruptibly(future)
            }
            catch (e: ExecutionException) {
                throw unwrapCause(e)
            }
        }
        return suspendCancellableCoroutine { cont ->
            future.addListener(FutureToContinuation(future, cont), DirectExecutor.INSTANCE)
            cont.invokeOnCancellation { future.cancel(false) }
        }
    }
}
