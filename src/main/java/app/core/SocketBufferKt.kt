/*
 * Adapts a socket into a BufferedSocket whose source and sink are made by t75 from the wrapped
 * is7. cancel on the wrapper goes straight to that is7.
 */
package app.core

import java.net.Socket
import app.core.is7
import app.core.t75
import app.core.vg0
import app.core.yg0

/**
 * Wraps a socket with buffers.
 *
 * @return a socket with a buffered source and sink
 */
public fun Socket.bufferSocket(): BufferedSocket = t75.i(this).wrap()

/**
 * Wraps a socket with buffers.
 *
 * @return a socket with a buffered source and sink
 */
public fun is7.wrap(): BufferedSocket =
    object : BufferedSocket {
        private val socket: is7 = this@wrap

        // Created once per wrapper, so repeated source() calls return the same object.
        private val source: yg0 = t75.d(socket.a())

        private val sink: vg0 = t75.c(socket.b())

        override fun cancel() = socket.cancel()

        override fun source(): yg0 = source

        override fun sink(): vg0 = sink
    }
