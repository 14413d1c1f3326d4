/*
 * Supplier that also exposes a read-only value, covariant in T.
 */
package app.core

interface ValueHolder<out T> : ValueSupplier<T> { val value:T }
