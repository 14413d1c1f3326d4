package app.core
import okhttp3.Protocol

import javax.net.ssl.SSLSocket

/**
 * Adapter for TLS configuration on SSL sockets.
 */
interface TlsSocketAdapter {
  /** Returns `true` if the given [sslSocket] is supported by this adapter. */
  fun matchesSocket(sslSocket: SSLSocket): Boolean

  /**
   * Returns the protocol selected during the TLS handshake on the [sslSocket]
   * if available, or `null` if no protocol was negotiated.
   */
  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  /** Configure the TLS parameters for the [sslSocket], in preparation for a TLS handshake. */
  fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  )

  /** Returns `true` if this adapter is supported on this platform. */
  fun isSupported(): Boolean
}
