/*
 * Combines dc1 with ReadOnlyList and adds a way to get a ReadOnlyList back.
 */
package app.core

import app.core.dc1

interface ListView<E> : dc1, ReadOnlyList<E> {
    fun asReadOnly(): ReadOnlyList<E>
}
