package app.core

/**
 * Subclasses decide what a tick is; the tick units are not fixed here.
 */
abstract class TickSource {
    /** Returns the current tick count. */
    abstract fun readTicks(): Long
}
