/*
 * Pairs a private key with its X.509 certificate as one immutable value.
 */
package app.core

import java.security.PrivateKey
import java.security.cert.X509Certificate

data class KeyStoreWrapper(
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
)
