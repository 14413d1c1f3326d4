/*
 * Growable FIFO queue of ints in a power-of-two ring buffer: a() appends at c, e() removes at b,
 * d() reports empty, and b() clears. Indices wrap through the mask d. When a push makes c reach b,
 * c() doubles and unwraps the array.
 */
package o

class xq0(minCapacity: Int = 8) {
    var a: IntArray
    var b = 0
    var c = 0
    var d: Int

    init {
        require(minCapacity >= 1) { "capacity must be >= 1" }
        require(minCapacity <= 1 shl 30) { "capacity must be <= 2^30" }
        var cap = minCapacity
        // Rounds up to a power of two, so 5 becomes 8 and 8 stays 8.
        if (cap.countOneBits() != 1) cap = Integer.highestOneBit(cap - 1) shl 1
        d = cap - 1
        a = IntArray(cap)
    }

    fun a(element: Int) {
        a[c] = element
        c = (c + 1) and d
        if (c == b) c()
    }

    fun d() = b == c

    fun e(): Int {
        if (b == c) throw ArrayIndexOutOfBoundsException()
        val value = a[b]
        b = (b + 1) and d
        return value
    }

    fun b() { c = b }

    fun c() {
        val size = a.size
        val firstPart = size - b
        val newCapacity = size shl 1
        if (newCapacity < 0) throw RuntimeException("Max array capacity exceeded")
        val new = IntArray(newCapacity)
        a.copyInto(new, 0, b, size)
        a.copyInto(new, firstPart, 0, b)
        a = new
        b = 0
        c = size
        d = newCapacity - 1
    }
}
