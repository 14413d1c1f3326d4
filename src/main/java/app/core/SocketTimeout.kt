/*
 * Gives a timeout socket-specific behaviour: wrapTimeout reports a SocketTimeoutException that
 * keeps any cause, and closeSocket closes the wrapped socket, logging failures instead of throwing
 * them.
 */
package app.core

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

internal class SocketTimeout(
    private val socket: Socket
) : TimeoutBase() {
    override fun wrapTimeout(cause: IOException?): IOException {
        return SocketTimeoutException("timeout").apply {
            if (cause != null) initCause(cause)
        }
    }

    override fun closeSocket() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only assertion errors that isAndroidGetsocknameError recognises are logged and
            // swallowed; any other is rethrown.
            if (e.isAndroidGetsocknameError) {
                logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
            } else {
                throw e
            }
        }
    }
}
