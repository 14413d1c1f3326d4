/*
 * Turns a suspending producer block into a ChannelFlow: collectTo runs the block with the producer
 * scope as its receiver, so whatever it sends becomes the flow's elements. create rebuilds the
 * flow around the same block whenever new context, capacity or overflow settings are fused in.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package app.core
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.BufferOverflow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

open class BlockChannelFlow<T>(
    @JvmField val block: suspend ProducerScope<in T>.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.BUFFERED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    override suspend fun collectTo(scope: ProducerScope<in T>) = scope.block()

    override fun create(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow,
    ): ChannelFlow<T> = BlockChannelFlow(block, context, capacity, onBufferOverflow)

    override fun toString(): String = "block[$block] -> ${super.toString()}"
}
