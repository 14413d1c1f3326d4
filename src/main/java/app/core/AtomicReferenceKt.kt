package app.core

import java.util.concurrent.atomic.AtomicReference

/**
 * The currently referred value of the receiver [AtomicReference] object.
 *
 * @see AtomicReference.get
 * @see AtomicReference.set
 */
public var <T> AtomicReference<T>.value: T
    get() = get()
    set(value) = set(value)
