/*
 * Supplier that also exposes a read-only value, covariant in T.
 */
package app.core

internal interface ValueHolder<out T> : ValueSupplier<T> { val value:T }
