package app.core
import okhttp3.Protocol

import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.internal.platform.Platform

/**
 * A TLS socket adapter that uses the platform [SSLSockets] APIs directly.
 *
 * Only supported on Android with API 29 (Android Q) or newer.
 */
class AndroidSocketAdapter : TlsSocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = SSLSockets.isSupportedSocket(sslSocket)

    override fun isSupported(): Boolean = isSupportedPlatform()

    override fun configureSocket(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // Platform argument errors are rethrown as IOException, keeping the original as the cause.
        try {
            // Enable session tickets and set the ALPN protocols.
            SSLSockets.setUseSessionTickets(sslSocket, true)
            // The parameters are read, edited and assigned back as a whole, so the ALPN list takes
            // effect on the socket.
            sslSocket.sslParameters = sslSocket.sslParameters.apply {
                applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
            }
        } catch (iae: IllegalArgumentException) {
            throw IOException("Android internal error", iae)
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return try {
            val applicationProtocol = sslSocket.applicationProtocol

            // An empty protocol string means none was agreed, so callers get null, not "".
            when (applicationProtocol) {
                "" -> {
                    null // ALPN protocol selection failed.
                }
                else -> applicationProtocol
            }
        } catch (ignored: UnsupportedOperationException) {
            null // No ALPN negotiated any protocol.
        }
    }

    companion object {
        fun createIfSupported(): TlsSocketAdapter? {
            return if (isSupportedPlatform()) {
                AndroidSocketAdapter()
            } else {
                null
            }
        }

        /**
         * SSLSockets calls are only made on Android API 29 or newer; both checks must pass.
         */
        fun isSupportedPlatform(): Boolean {
            return Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        }
    }
}
