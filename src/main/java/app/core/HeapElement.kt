/*
 * Declares the mutable owner and index slots that a Heap element carries.
 */
package app.core

internal interface HeapElement {
    public var owner: Heap<*>?

    public var index: Int
}
