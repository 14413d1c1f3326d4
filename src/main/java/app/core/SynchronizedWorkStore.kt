package app.core

import app.core.ax7
import app.core.bx7
import app.core.y59

/**
 * Thread-safe [bx7] decorator that serializes all access to the delegate.
 */
internal class SynchronizedWorkStore(
    private val delegate: bx7,
) : bx7 {
    private val lock = Any()

    override fun a(id: y59): Boolean = synchronized(lock) {
        delegate.a(id)
    }

    override fun c(id: y59): ax7? = synchronized(lock) {
        delegate.c(id)
    }

    override fun e(id: y59): ax7? = synchronized(lock) {
        delegate.e(id)
    }

    override fun remove(workSpecId: String): List<ax7> = synchronized(lock) {
        delegate.remove(workSpecId)
    }
}
