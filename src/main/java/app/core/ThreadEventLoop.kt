/*
 * Binds a z92 event loop to a fixed thread returned from H1.
 */
package app.core

import app.core.z92

/**
 * An event loop driven by the given thread.
 */
internal class ThreadEventLoop(private val thread: Thread) : z92() {
    override fun H1(): Thread = thread
}
