package app.core
import androidx.work.impl.model.WorkProgress

/**
 * A listener for monitoring the state changes of the worker.
 */
public interface WorkStateListener {
  /** Invoked when the worker starts executing with the given `workSpecId`. */
  public fun onWorkStarted(workSpecId: String?)

  /** Invoked when the worker stops execution. */
  public fun onWorkStopped()

  /** Invoked with the worker's progress data. */
  public fun onProgressUpdate(workProgress: WorkProgress)
}
