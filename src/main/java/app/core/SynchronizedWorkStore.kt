/*
 * Wraps a WorkSpecStore so that each of its four token operations runs while holding one lock, so
 * concurrent callers reach the delegate one at a time.
 */
package app.core
import androidx.work.impl.model.WorkGenerationalId


/**
 * Thread-safe [WorkSpecStore] decorator that serializes all access to the delegate.
 */
internal class SynchronizedWorkStore(
    private val delegate: WorkSpecStore,
) : WorkSpecStore {
    /**
     * The lock is private to this wrapper, so only calls made through this wrapper are serialized.
     */
    private val lock = Any()

    override fun hasToken(id: WorkGenerationalId): Boolean = synchronized(lock) {
        delegate.hasToken(id)
    }

    override fun removeToken(id: WorkGenerationalId): IdentifierHolder? = synchronized(lock) {
        delegate.removeToken(id)
    }

    override fun getOrCreateToken(id: WorkGenerationalId): IdentifierHolder? = synchronized(lock) {
        delegate.getOrCreateToken(id)
    }

    override fun remove(workSpecId: String): List<IdentifierHolder> = synchronized(lock) {
        delegate.remove(workSpecId)
    }
}
