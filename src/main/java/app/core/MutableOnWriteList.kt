/*
 * Serves reads from a wrapped list until the first add, removeAt or set copies it into an
 * ArrayList stored in current; later writes edit that copy, so the wrapped list is never changed
 * here.
 */
package app.core

import java.io.Serializable
import java.util.RandomAccess
import kotlin.collections.AbstractMutableList

/**
 * List backed by an immutable list that is copied on the first write.
 */
class MutableOnWriteList<T>(immutableList: List<T>)
    : AbstractMutableList<T>(), RandomAccess, Serializable {
    private val original: List<T> = immutableList
    var current: List<T> = immutableList
        private set

    override fun add(index: Int, element: T) {
        // Identity check means only the first write copies; after it, current is the ArrayList the
        // cast needs.
        if (current === original) { current = ArrayList(original) }
        (current as ArrayList<T>).add(index, element)
    }

    override fun get(index: Int) = current[index]
    override val size: Int get() = current.size

    override fun removeAt(index: Int): T {
        if (current === original) { current = ArrayList(original) }
        return (current as ArrayList<T>).removeAt(index)
    }

    override fun set(index: Int, element: T): T {
        if (current === original) { current = ArrayList(original) }
        return (current as ArrayList<T>).set(index, element)
    }
}
