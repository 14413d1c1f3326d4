package app.core

/**
 * A pool that provides synchronized access to the [BoundedPool] it extends.
 */
open class SynchronizedPool<T : Any>(maxPoolSize: Int) : BoundedPool<T>(maxPoolSize) {
  /**
   * A private lock means outside code synchronizing on the pool cannot stall acquire or release.
   */
  private val lock = Any()

  override fun release(instance: T): Boolean =
    synchronized(lock) { super.release(instance) }

  override fun acquire(): T? = synchronized(lock) { super.acquire() }
}
