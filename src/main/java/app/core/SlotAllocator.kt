package app.core

import kotlin.coroutines.resume

/**
 * Manages a pool of [FlowSlot]s that are allocated to collectors.
 * The slot array starts with two cells and doubles when all of them are in use.
 */
internal abstract class SlotAllocator<S : FlowSlot<*>> {
    var slots: Array<S?>? = null // allocated slots
        private set
    var subscriptionCount = 0 // number of allocated (used) slots
        private set
    private var nextSlotIndex = 0 // index where the search for a free slot starts
    private var subscriptionCountFlow: SubscriptionCounter? = null

    val subscriptionCountState: ValueHolder<Int>
        get() = synchronized(this) {
            // The counter is created on first use with the current count. After that it is only
            // adjusted by increments.
            subscriptionCountFlow ?: SubscriptionCounter(subscriptionCount).also { subscriptionCountFlow = it }
        }

    abstract fun createSlot(): S

    abstract fun createSlotArray(size: Int): Array<S?>

    @Suppress("UNCHECKED_CAST")
    fun allocateSlot(): S {
        val (slot, counter) = synchronized(this) {
            val curSlots = slots
            val slotsCopy = when {
                curSlots == null -> createSlotArray(2).also { slots = it }
                // Grows only when every cell is taken: 2, 4, 8… The new cells start out null.
                subscriptionCount >= curSlots.size -> curSlots.copyOf(2 * curSlots.size).also { slots = it }
                else -> curSlots
            }
            // The search starts where the last one stopped and wraps to index 0.
            var i = nextSlotIndex
            var slot: S
            do {
                // A null cell gets a new slot object.
                slot = slotsCopy[i] ?: createSlot().also { slotsCopy[i] = it }
                if (++i >= slotsCopy.size) i = 0
            } while (!(slot as FlowSlot<Any>).tryAllocate(this))
            // The next search begins just after the slot that was taken.
            nextSlotIndex = i
            subscriptionCount++
            slot to subscriptionCountFlow
        }
        // The counter is updated outside the lock.
        counter?.increment(1)
        return slot
    }

    @Suppress("UNCHECKED_CAST")
    fun freeSlot(slot: S) {
        val (continuations, counter) = synchronized(this) {
            val remaining = --subscriptionCount
            val counter = subscriptionCountFlow
            // Once no slots are in use, the search restarts from index 0.
            if (remaining == 0) nextSlotIndex = 0
            (slot as FlowSlot<Any>).release(this) to counter
        }
        // Continuations are resumed outside the lock, so resumed code never runs while holding it.
        for (continuation in continuations) {
            continuation?.resume(Unit)
        }
        counter?.increment(-1)
    }
}
