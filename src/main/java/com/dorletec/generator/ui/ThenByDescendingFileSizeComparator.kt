/*
 * Breaks ties of the base comparator by putting items with a positive fileSize before those whose
 * size is zero or less.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.GeneratedAppData

class ThenByDescendingFileSizeComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        val d1 = o1 as GeneratedAppData
        val d2 = o2 as GeneratedAppData
        return compareValues(d2.fileSize > 0L, d1.fileSize > 0L)
    }
}
