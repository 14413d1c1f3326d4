/*
 * Wraps a string iterable as a Grouping keyed by each string itself, so eachCount tallies
 * duplicates.
 */
package com.dorletec.generator.ui

import kotlin.collections.Grouping

class SingleHotFileGrouping(private val source: Iterable<String>) :
    Grouping<String, String> {
    override fun keyOf(element: String): String = element
    override fun sourceIterator(): Iterator<String> = source.iterator()
}
