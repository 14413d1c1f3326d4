package app.core

import java.util.ConcurrentModificationException

/**
 * Both arrays get the same length so that hashes[i] stays paired with values[i].
 */
internal fun <E> HashedArraySet<E>.allocArrays(size: Int) {
    setHashes(IntArray(size))
    setValues(arrayOfNulls(size))
}

internal fun <E> HashedArraySet<E>.binarySearchHashes(hash: Int): Int =
    try {
        ArrayUtils.binarySearchInt(hashes, size= size, valueToFind = hash)
    } catch (e: IndexOutOfBoundsException) {
        // An index out of range means the arrays were changed while being searched.
        throw ConcurrentModificationException()
    }

/** Returns index of the element, or the bitwise complement of the place where it would be inserted. */
internal fun <E> HashedArraySet<E>.indexOf(key: Any?, hash: Int): Int {
    val n = size
    if (n == 0) return -1 // The array is empty, so insertion place is just 0

    val index = binarySearchHashes(hash)
    // Hashes are sorted, but the search can land anywhere in a run of equal hashes, so both
    // neighbours are scanned.
    if (index < 0 || key == values[index]) return index // Couldn't find the hash or found the element

    // values[index] hash matched, but elements are different
    var left = index - 1
    var right = index + 1

    // find first rightward element with matching hash
    while (right < n && hashes[right] == hash) {
        if (key == values[right]) return right // found
        right++
    }

    // find first leftward element with matching hash
    while (left >= 0 && hashes[left] == hash) {
        if (key == values[left]) return left // found
        left--
    }
    // Inserting after the run of equal hashes: a run at 2..4 gives right = 5, returned as -6.
    return right.inv() // Return insertion place
}

/**
 * Null is stored with hash 0.
 */
internal fun <E> HashedArraySet<E>.indexOfNull(): Int =
    indexOf(null, 0)
