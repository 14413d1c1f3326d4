/*
 * Wraps a channel in a coroutine job. Receive, send, poll, offer, iteration and closing all go to
 * [channel]. Cancelling the job also cancels that channel, so the job and the channel stop
 * together.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import java.util.concurrent.CancellationException

private open class ChannelCoroutine<E>(
  parentContext: CoroutineContext,
  val channel: Channel<E>,
  initParentJob: Boolean,
  active: Boolean
) : AbstractCoroutine<Unit>(parentContext, initParentJob, active), Channel<E> {
  fun asChannel(): Channel<E> = this
  override val isClosedForReceive: Boolean get() = channel.isClosedForReceive
  override suspend fun receive(): E = channel.receive()
  override suspend fun receiveCatching(): ChannelResult<E> = channel.receiveCatching()
  override fun close(cause: Throwable?) = channel.close(cause)
  override fun invokeOnClose(handler: (Throwable?) -> Unit) = channel.invokeOnClose(handler)
  override suspend fun send(element: E) = channel.send(element)
  /**
   * Cancels the wrapped channel first and then the coroutine, both with the same exception derived
   * from cause.
   */
  override fun onCancelled(cause: Throwable) {
    val exception = cancellationException(cause)
    channel.cancelInternal(exception)
    cancelCoroutine(exception)
  }
  override fun poll(): ChannelResult<E> = channel.poll()
  override fun iterator(): AsyncIterator<E> = channel.iterator()
  override fun offer(element: E): ChannelResult<Unit> = channel.offer(element)

  /**
   * Does nothing once the job is cancelled. A null cause becomes a JobCancellationException that
   * names this job.
   */
  final override fun cancelInternal(cause: CancellationException?) {
    if (isCancelled) return
    onCancelled(cause ?: JobCancellationException(cancellationExceptionMessage(), null, this))
  }
}
