/*
 * Tracks two counts for a segment of a linked list in one atomically updated int: how many holders
 * point at it and how many of its slots are cleaned. When no pointers remain and every slot is
 * cleaned, the segment can be unlinked. Each pointer adds or removes 1 shl 16, and each cleaned
 * slot adds one.
 */
package app.core

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext

internal abstract class PointerSegment<S : PointerSegment<S>>(
    val segmentId: Long,
    prev: S?,
    pointers: Int,
) : LinkedNode<S>(prev), Removable {

    // Старшие биты считают указатели на сегмент, младшие — очищенные слоты.
    @Volatile
    private var `cleanedAndPointers$volatile`: Int = pointers shl POINTERS_SHIFT

    /**
     * The packed value equals getSlotCount() only when no pointers remain and every slot is
     * cleaned. For example, with 32 slots and one pointer the value starts at 65536, reaches 65568
     * after 32 cleanings, and drops to 32 on release.
     */
    override val isReclaimable: Boolean
        get() = getUpdater().get(this) == getSlotCount() && !isTail()

    fun releasePointer(): Boolean = getUpdater().addAndGet(this, -POINTERS_INC) == getSlotCount() && !isTail()

    fun markCleaned() {
        if (getUpdater().incrementAndGet(this) == getSlotCount()) {
            remove()
        }
    }

    /**
     * Compare-and-set retry loop that refuses once the segment is reclaimable, so a segment ready
     * for removal never gains a new pointer.
     */
    fun tryAcquire(): Boolean {
        val updater = getUpdater()
        while (true) {
            val curState = updater.get(this)
            if (curState == getSlotCount() && !isTail()) return false
            val newState = curState + POINTERS_INC
            if (updater.compareAndSet(this, curState, newState)) return true
        }
    }

    abstract fun onSlotCancelled(index: Int, cause: Throwable?, context: CoroutineContext)

    abstract fun getSlotCount(): Int

    internal companion object {
        const val POINTERS_SHIFT = 16

        fun getUpdater(): AtomicIntegerFieldUpdater<PointerSegment<*>> = cleanedAndPointersUpdater

        @JvmField
        val cleanedAndPointersUpdater: AtomicIntegerFieldUpdater<PointerSegment<*>> =
            AtomicIntegerFieldUpdater.newUpdater(
                PointerSegment::class.java,
                "cleanedAndPointers\$volatile",
            )
    }
}

private const val POINTERS_INC = 1 shl PointerSegment.POINTERS_SHIFT
