package app.core

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.platform.Platform

public abstract class CertificateChainCleaner {
  /**
   * Returns a cleaned chain of certificates starting with [chain].
   *
   * @param chain a possibly unclean certificate chain.
   * @param hostname the hostname of the endpoint.
   */
  public abstract fun clean(chain: List<Certificate?>, hostname: String?): List<Certificate?>

  /**
   * The cleaner comes from the current Platform, so which cleaner is returned depends on the
   * platform in use.
   */
  public companion object {
    /**
     * Returns a certificate chain cleaner for `trustManager`.
     */
    public fun forTrustManager(trustManager: X509TrustManager): CertificateChainCleaner =
        Platform.get().buildCertificateChainCleaner(trustManager)
  }
}
