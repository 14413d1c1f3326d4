package app.core
import androidx.work.DirectExecutor

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits for completion of the [Task] without blocking a thread.
 *
 * This suspending function is cancellable.
 * * If the [Task] has already completed, this function will not wait for the [Task] to complete.
 *
 * @throws CancellationException when the Task was cancelled
 */
public suspend fun <T> Task<T>.await(): T {
  // No token source is passed, so cancelling the coroutine leaves the task running.
  return awaitWithCancellation(this, /* cancellationTokenSource */ null)
}

private suspend fun <T> awaitWithCancellation(
  task: Task<T>,
  cancellationTokenSource: CancellationTokenSource?,
): T {
  // fast path
  if (task.isComplete) {
    // The task is already finished, so return or throw directly without suspending.
    val e = task.exception
    return if (e == null) {
      // A cancelled task with no exception surfaces as CancellationException rather than a result.
      if (task.isCanceled) {
        throw CancellationException("Task $task was cancelled normally.")
      } else {
        @Suppress("UNCHECKED_CAST")
        task.result as T
      }
    } else {
      throw e
    }
  }

  return suspendCancellableCoroutine { cont ->
    task.addOnCompleteListener(DirectExecutor.INSTANCE, { result ->
      val exception = result.exception
      if (exception == null) {
        // Check for cancellation before getting the result
        if (result.isCanceled) {
          // A cancelled task cancels the coroutine instead of resuming it with a value.
          cont.cancel()
        } else {
          @Suppress("UNCHECKED_CAST")
          cont.resume(result.result as T)
        }
      } else {
        cont.resumeWithException(exception)
      }
    })

    // Propagate downStream cancellation to the upstream task
    if (cancellationTokenSource != null) {
      cont.invokeOnCancellation { cancellationTokenSource.cancel() }
    }
  }
}
