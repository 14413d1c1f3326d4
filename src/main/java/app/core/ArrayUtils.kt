/*
 * Helpers for growing primitive arrays and searching the used prefix of a sorted array.
 */
package app.core

val EMPTY_INTS = IntArray(0)
val EMPTY_LONGS = LongArray(0)
val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

/**
 * Returns the smallest 2^i − 12 (i from 4 to 31) that is at least need, e.g. 20 gives 20 and 21
 * gives 52.
 */
fun idealByteArraySize(need: Int): Int {
    var i = 4
    while (i < 32) {
        if (need <= (1 shl i) - 12) return (1 shl i) - 12
        i++
    }
    return need
}

fun idealIntArraySize(need: Int): Int = idealByteArraySize(need * Int.SIZE_BYTES) / Int.SIZE_BYTES

fun idealLongArraySize(need: Int): Int = idealByteArraySize(need * Long.SIZE_BYTES) / Long.SIZE_BYTES

/**
 * Only the first realSize entries are searched, and they must be sorted ascending. A miss returns
 * the inverted insertion point, e.g. [1,3,5] with 4 gives −3.
 */
fun binarySearchInt(array: IntArray, realSize: Int, value: Int): Int {
    var lo = 0
    var hi = realSize - 1
    while (lo <= hi) {
        // The unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
        val mid = (lo + hi).ushr(1)
        val midVal = array.get(mid)
        if (midVal < value) {
            lo = mid + 1
        } else if (midVal > value) {
            hi = mid - 1
        } else {
            return mid
        }
    }
    return lo.inv()
}

fun binarySearchLong(array: LongArray, realSize: Int, value: Long): Int {
    var lo = 0
    var hi = realSize - 1
    while (lo <= hi) {
        val mid = (lo + hi).ushr(1)
        val midVal = array.get(mid)
        if (midVal < value) {
            lo = mid + 1
        } else if (midVal > value) {
            hi = mid - 1
        } else {
            return mid
        }
    }
    return lo.inv()
}

fun objectsEqual(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)
