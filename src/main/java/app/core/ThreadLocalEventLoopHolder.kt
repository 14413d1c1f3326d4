/*
 * Keeps at most one EventLoop per thread in a ThreadLocal. set and clear replace or drop the
 * current thread's loop.
 */
package app.core

/**
 * Holds the event loop bound to the current thread.
 */
internal object ThreadLocalEventLoopHolder {

  private val eventLoopHolder: ThreadLocal<EventLoop?> = ThreadLocalFactory
    .create(Symbol("ThreadLocalEventLoop"))

  fun currentOrNull(): EventLoop? = eventLoopHolder.get()

  /**
   * Creates and stores a loop only when none is present, so later calls on the same thread return
   * that same loop.
   */
  fun currentOrCreate(): EventLoop {
    val existing = eventLoopHolder.get()
    return if (null != existing) {
      existing
    } else {
      val created = EventLoopFactory.create()
      eventLoopHolder.set(created)
      created
    }
  }

  fun clear() {
    eventLoopHolder.set(null)
  }

  fun set(eventLoop: EventLoop) {
    eventLoopHolder.set(eventLoop)
  }
}
