/*
 * Bridges blocking and suspending work to Guava ListenableFuture through CallbackToFutureAdapter.
 * runOnExecutorAsFuture runs a block on the receiving executor and completes the future with the
 * block's result or exception. launchAsFuture launches a coroutine whose outcome completes the
 * future, and cancelling the future cancels the Job in the given context.
 */
package app.core
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import androidx.work.DirectExecutor
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun <V> Executor.runOnExecutorAsFuture(
    debugTag: String,
    block: () -> V,
): ListenableFuture<V> = CallbackToFutureAdapter.getFuture { completer ->
    val cancelled = AtomicBoolean(false)
    // DirectExecutor runs the listener on the thread that cancels, so the flag flips as soon as
    // the future is cancelled.
    completer.addCancellationListener({ cancelled.set(true) }, DirectExecutor.INSTANCE)
    execute {
        // A future cancelled before the task starts skips the block entirely; cancelling while the
        // block runs does not interrupt it.
        if (cancelled.get()) return@execute
        try {
            completer.set(block())
        } catch (t: Throwable) {
            completer.setException(t)
        }
    }
    // The resolver's return value is used as the future's debug label.
    debugTag
}

fun <T> launchAsFuture(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T,
): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { completer ->
    val bridgedJob = context[Job]
    // Cancelling the future cancels the job found in the given context.
    completer.addCancellationListener({ bridgedJob?.let { it.cancel() } }, DirectExecutor.INSTANCE)
    val body: suspend CoroutineScope.() -> Unit = {
        try {
            completer.set(block())
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation throws this same CancellationException type, so a
            // cancelled coroutine marks the future cancelled rather than failed.
            completer.setCancelled()
        } catch (t: Throwable) {
            completer.setException(t)
        }
    }
    // The scope is built from the given context, so a Job in that context becomes the parent of
    // the launched coroutine, and cancelling it cancels the child.
    CoroutineScope(context).launch(start = start, block = body)
}
