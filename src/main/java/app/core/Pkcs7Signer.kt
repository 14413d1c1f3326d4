/*
 * Assembles DER bytes for a CMS SignedData from a signature and signer certificate that already
 * exist; no hashing or signing happens here. encodeSignedData calls the other encode methods, and
 * each returns finished DER that its caller places as one element. The order of each array is
 * therefore the order of fields in the output.
 */
package app.core

import java.security.cert.X509Certificate

/**
 * Builds DER-encoded PKCS#7 / CMS structures for a detached signature.
 *
 * Structure (DER / CMS):
 *
 * ```
 * ContentInfo ::= SEQUENCE {
 *   OBJECT IDENTIFIER  -- signedData OID (1.2.840.113549.1.7.2)
 *   [0] SignedData ::= SEQUENCE {
 *     INTEGER 1                                              -- version
 *     SET { digestAlgorithm }
 *     SEQUENCE { dataContentType }                           -- id-data
 *     [0] cert                                               -- DER X509 cert
 *     SET { SignerInfo }
 *   }
 * }
 *
 * SignerInfo ::= SEQUENCE {
 *   INTEGER 1                                                 -- version
 *   SEQUENCE { issuer, serialNumber }
 *   digestAlgorithm
 *   signatureAlgorithm
 *   OCTET STRING signature
 * }
 * ```
 */
object Pkcs7Signer {

    // SHA-256 digest algorithm OID.
    private const val DIGEST_SHA_256_OID = "2.16.840.1.101.3.4.2.1"

    // sha256WithRSAEncryption signature algorithm OID.
    private const val SIG_SHA256_RSA_OID = "1.2.840.113549.1.1.11"

    /**
     * Content type named in the inner content info. Because no content is attached to it, the
     * output holds no copy of the signed bytes.
     */
    private const val DATA_OID = "1.2.840.113549.1.7.1"

    private const val SIGNED_DATA_OID = "1.2.840.113549.1.7.2"

    fun encodeSignedData(signature: ByteArray, certificate: X509Certificate, data: ByteArray): ByteArray {
        val encoder = DerEncoder
        val version = encoder.encodeInteger(1)
        val digestAlgorithms = encoder.encodeSet(arrayOf(encodeDigestAlgorithm()))
        val contentInfo = encodeDataContentInfo()
        // The certificate's full DER is placed under tag 0, so a verifier can take the signer key
        // from the structure itself.
        val certTagged = encoder.encodeTagged(0, certificate.encoded)
        val signerInfos = encoder.encodeSet(arrayOf(encodeSignerInfo(certificate, signature)))

        val signedData = encoder.encodeSequence(
            arrayOf(version, digestAlgorithms, contentInfo, certTagged, signerInfos)
        )

        // The signed data is wrapped once more under tag 0, next to its OID, to form the outer
        // content info.
        return encoder.encodeSequence(
            arrayOf(
                encoder.encodeOid(SIGNED_DATA_OID),
                encoder.encodeTagged(0, signedData)
            )
        )
    }

    fun encodeDigestAlgorithm(): ByteArray {
        val encoder = DerEncoder
        return encoder.encodeSequence(arrayOf(encoder.encodeOid(DIGEST_SHA_256_OID), encoder.encodeNull()))
    }

    fun encodeDataContentInfo(): ByteArray {
        val encoder = DerEncoder
        return encoder.encodeSequence(arrayOf(encoder.encodeOid(DATA_OID)))
    }

    fun encodeSignerInfo(certificate: X509Certificate, signature: ByteArray): ByteArray {
        val encoder = DerEncoder
        val version = encoder.encodeInteger(1)
        // Identifies the signer by issuer name and serial number. The issuer principal is already
        // DER, so it is inserted as is. The serial goes through encodeBigInteger because
        // certificate serials can exceed a Long.
        val sid = encoder.encodeSequence(
            arrayOf(certificate.issuerX500Principal.encoded, encoder.encodeBigInteger(certificate.serialNumber))
        )
        val digestAlg = encodeDigestAlgorithm()
        val signatureAlg = encodeSignatureAlgorithm()
        val signatureOctet = encoder.encodeOctetString(signature)
        return encoder.encodeSequence(
            arrayOf(version, sid, digestAlg, signatureAlg, signatureOctet)
        )
    }

    fun encodeSignatureAlgorithm(): ByteArray {
        val encoder = DerEncoder
        return encoder.encodeSequence(arrayOf(encoder.encodeOid(SIG_SHA256_RSA_OID), encoder.encodeNull()))
    }
}
