package app.core
import androidx.work.DirectExecutor
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asynchronously executes the provided [block] on this executor. If the returned future is
 * cancelled before the block starts, the block is skipped.
 */
fun <T> Executor.submitFuture(block: () -> T): ListenableFuture<T> {
  return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<T> ->
    val cancelled = AtomicBoolean(false)
    // Cancelling the future only sets this flag, and a block that is already running keeps going.
    completer.addCancellationListener({ cancelled.set(true) }, DirectExecutor.INSTANCE)
    execute {
      // Cancelled before it started, so the block is skipped and the future is not completed here.
      if (cancelled.get()) return@execute
      try {
        completer.set(block())
      } catch (e: Throwable) {
        completer.setException(e)
      }
    }
  }
}

/**
 * Asynchronously executes the provided [block] on [executor].
 *
 * @see submitFuture
 */
fun <T> executeAsFuture(executor: Executor, block: () -> T): ListenableFuture<T> {
  return executor.submitFuture(block)
}
