/*
 * A queue whose elements live in a chain of QueueCore segments, starting with a core of capacity
 * 8. The current core sits in a volatile field that only changes by compare-and-set. Each
 * operation works on the current core and, when that core reports it cannot serve the call, moves
 * the field on to cur.next() and retries.
 */
package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

open class LockFreeQueue<E : Any>(singleConsumer: Boolean) {
    @Volatile
    private var `_cur$volatile`: Any? = QueueCore<E>(8, singleConsumer)

    companion object {
        // Looks the field up by name, so it must stay "_cur$volatile".
        val updater: AtomicReferenceFieldUpdater<LockFreeQueue<*>, Any> = AtomicReferenceFieldUpdater.newUpdater(
            LockFreeQueue::class.java, Any::class.java, "_cur\$volatile")
    }

    fun addLast(element: E): Boolean {
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val cur = updater.get(this) as QueueCore<E>
            when (cur.addLast(element)) {
                0 -> return true
                // The compare-and-set succeeds only if no other thread has already moved past cur,
                // so threads racing here advance the field once.
                1 -> updater.compareAndSet(this, cur, cur.next())
                2 -> return false
            }
        }
    }

    fun close() {
        while (true) {
            val cur = updater.get(this) as QueueCore<*>
            if (cur.close()) return
            updater.compareAndSet(this, cur, cur.next())
        }
    }

    val size: Int; get() = (updater.get(this) as QueueCore<*>).size()

    fun removeFirstOrNull(): E? {
        while (true) {
            val cur = updater.get(this) as QueueCore<*>
            val result = cur.removeFirstOrNull()
            @Suppress("UNCHECKED_CAST")
            if (result !== QueueCore.REMOVE_FROZEN) return result as E?
            updater.compareAndSet(this, cur, cur.next())
        }
    }
}
