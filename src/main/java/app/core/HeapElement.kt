/*
 * Declares the mutable owner and index slots that a Heap element carries.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package app.core
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ThreadSafeHeap

internal interface HeapElement {
    public var owner: ThreadSafeHeap<*>?

    public var index: Int
}
