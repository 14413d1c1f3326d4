package app.core

import kotlin.coroutines.CoroutineContext

internal val NONE = Symbol("NONE")

internal val PENDING = Symbol("PENDING")

/** Creates a [MutableStateFlow] with the given initial [value]; a null value is stored as [NULL]. */
public fun <T> MutableStateFlow(value: T): MutableStateFlow<T> = StateFlowImpl(value ?: NULL)

/**
 * Applies [context], [capacity] and [onBufferOverflow] to this state flow. When the request
 * (capacity 0, 1 or -2, dropping the oldest value) matches how a state flow already behaves,
 * the flow itself is returned.
 */
fun <T> StateFlow<T>.fuse(
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow,
): Flow<T> {
    // A state flow already keeps only its latest value, so these settings add nothing and the flow
    // is returned unchanged.
    if ((capacity in 0..1 || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST) return this
    return fuseSharedFlow(context, capacity, onBufferOverflow)
}
