/*
 * Keeps at most maxPoolSize instances in an array used as a stack, so acquire hands back the most
 * recently released one, or null when empty.
 */
package app.core
import androidx.core.util.Pools

/** Bounded LIFO pool; [release] returns false once the pool is full. */
open class BoundedPool<T : Any>(maxPoolSize: Int) : Pools.Pool<T> {
    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
    }

    private val items = arrayOfNulls<Any>(maxPoolSize)
    private var size = 0

    override fun release(instance: T): Boolean {
        // Identity scan over the stored slots; releasing an instance already held throws
        // IllegalStateException.
        check(!contains(instance)) { "Already in the pool!" }
        // With maxPoolSize 2, a third release returns false and the instance is not kept.
        if (size < items.size) {
            items[size] = instance
            size += 1
            return true
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? =
        if (size > 0) {
            @Suppress("UNCHECKED_CAST")
            val last = items[size - 1] as T
            // Clearing the popped slot stops the pool from holding a reference it handed out.
            items[size - 1] = null
            size -= 1
            last
        } else {
            null
        }

    private fun contains(instance: T): Boolean {
        for (index in 0 until size) {
            if (items[index] === instance) return true
        }
        return false
    }
}
