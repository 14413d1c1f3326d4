/*
 * Holds two internal owner marker symbols and a Mutex factory function.
 */
package app.core

import kotlinx.coroutines.sync.Mutex

internal val NO_OWNER = Symbol("NO_OWNER")

internal val ALREADY_LOCKED_BY_OWNER = Symbol("ALREADY_LOCKED_BY_OWNER")

fun newMutex(locked: Boolean = false): Mutex = Mutex(locked)
