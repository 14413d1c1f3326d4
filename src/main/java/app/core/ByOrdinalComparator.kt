/*
 * Orders items by their image ordinal, casting each item to WhatsNew.ThemedIcon.
 */
package app.core

class ByOrdinalComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as WhatsNew.ThemedIcon).image.ordinal,
            (b as WhatsNew.ThemedIcon).image.ordinal
        )
    }
}
