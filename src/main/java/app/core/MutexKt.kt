package app.core

import kotlinx.coroutines.sync.Mutex

val NO_OWNER = Symbol("NO_OWNER")

val ALREADY_LOCKED_BY_OWNER = Symbol("ALREADY_LOCKED_BY_OWNER")

/**
 * Defaults to false; the flag goes to DefaultMutex unchanged.
 */
fun newMutex(locked: Boolean = false): Mutex = DefaultMutex(locked)
