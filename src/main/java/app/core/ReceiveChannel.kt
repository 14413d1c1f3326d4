package app.core
import kotlinx.coroutines.channels.ChannelResult

import java.util.concurrent.CancellationException

/**
 * Receiving end of a channel.
 */
public interface ReceiveChannel<out E> {

    /**
     * Tries to take an element at once, without suspending.
     */
    public fun tryReceive(): ChannelResult<E>

    /**
     * Returns a ChannelResult instead of the bare element that receive gives.
     */
    public suspend fun receiveCatching(): ChannelResult<E>

    public suspend fun receive(): E

    public operator fun iterator(): AsyncIterator<E>

    /**
     * The cause is optional and may be null.
     */
    public fun cancel(cause: CancellationException? = null)
}
