/*
 * Keeps elements in one field: null when empty, the bare element when there is one, and an
 * ArrayList from the second element on.
 */
package app.core

@JvmInline
public value class InlineList<out E>(
    private val holder: Any? = null
) {
    @Suppress("UNCHECKED_CAST")
    public operator fun plus(element: @UnsafeVariance E): InlineList<E> {
        if (holder == null) return InlineList(element)
        if (holder is ArrayList<*>) {
            (holder as ArrayList<E>).add(element)
            return InlineList(holder)
        }
        return InlineList(ArrayList<Any?>(4).also { list ->
            list.add(holder)
            list.add(element)
        })
    }
}
