/*
 * Breaks ties of the base comparator by putting items with a non-blank contentUri before blank
 * ones, since false sorts before true.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.GeneratedAppData

class ThenByBlankUriComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        val d1 = o1 as GeneratedAppData
        val d2 = o2 as GeneratedAppData
        return compareValues(d1.contentUri.isBlank(), d2.contentUri.isBlank())
    }
}
