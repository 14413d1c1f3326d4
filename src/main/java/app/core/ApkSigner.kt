/*
 * Signs an Android App Bundle in JAR style and exports RSA keystores. signAab hashes the bundle's
 * entries with SHA-256, builds a manifest, then a signature file over that manifest, then a
 * signature block over the signature file, and rewrites the archive with these three files before
 * the copied entries. The key and certificate come from a custom keystore, a key derived from the
 * package name, or a built-in default; signAab and signingCertificate pick them in the same
 * priority order. Keys and certificates are cached in companion-object fields shared by every
 * instance. Certificates and the signature block are assembled by hand from the small DER helpers
 * at the end.
 */
package app.core

import android.content.Context
import android.util.Base64
import com.dorletec.generator.SigningKeyManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ApkSigner(private val context: Context) {
    /**
     * Writes the signed bundle beside the input as "<name>_signed.aab", deletes the input, and
     * renames the signed file onto the input's path. It returns the same File object it was given,
     * which now names the signed bundle.
     */
    fun signAab(
        unsignedAab: File,
        packageName: String,
        usePerPackageKey: Boolean,
        customKeystorePath: String?
    ): File {
        // Declared without values so each branch below must assign both exactly once, which the
        // compiler checks.
        val privateKey: java.security.PrivateKey
        val certificate: java.security.cert.X509Certificate

        // Priority: custom keystore > per-package key > default key
        if (customKeystorePath != null) {
            // A custom keystore path wins even when usePerPackageKey is true.
            val loaded = SigningKeyManager.loadCustomKey(customKeystorePath)
            privateKey = loaded.privateKey
            certificate = loaded.certificate
        } else if (usePerPackageKey && packageName.isNotBlank()) {
            // With the flag set but a blank package name, control falls through to the default key
            // instead.
            val result = getPackageKeyAndCertificate(packageName)
            privateKey = result.first.private
            certificate = result.second
        } else {
            // The default pair is decoded once and then served from the companion cache.
            // getDefaultCertificate also caches the certificate it builds.
            val keyPair = getDefaultKeyPair()
            privateKey = keyPair.private
            certificate = getDefaultCertificate(keyPair)
        }

        // linkedMapOf keeps the archive's entry order, so buildManifest and buildSignatureFile
        // list their sections in that same order.
        val digests = linkedMapOf<String, String>()
        java.util.zip.ZipFile(unsignedAab).use { zipFile ->
            zipFile.entries().asSequence()
                .filter { !it.isDirectory }
                .filterNot { it.name.startsWith("") }
                .forEach { entry ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Streams each entry through an 8 KB buffer, so large entries are never held
                    // in memory whole.
                    zipFile.getInputStream(entry).use { input ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        // `also` stores the count into read before the comparison, and -1 marks
                        // the end of the stream.
                        while (input.read(buffer).also { read = it } != -1) {
                            digest.update(buffer, 0, read)
                        }
                    }
                    // NO_WRAP keeps the Base64 digest free of line breaks, so it fits on a single
                    // manifest attribute line.
                    digests[entry.name] = Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
                }
        }

        // The order is fixed. The signature file hashes the manifest text, and the signature block
        // signs the signature file's text, so each step needs the exact string from the step
        // before.
        val manifestMf = buildManifest(digests)
        val signatureFile = buildSignatureFile(manifestMf, digests)
        val signatureBlock = signSignatureFile(signatureFile, privateKey, certificate)
        // FileOutputStream replaces any existing file with this name.
        val signedAab = File(unsignedAab.parent, "${unsignedAab.nameWithoutExtension}_signed.aab")

        // The three signature files are written as the first entries of the new archive.
        java.util.zip.ZipOutputStream(FileOutputStream(signedAab)).use { output ->
            output.putNextEntry(java.util.zip.ZipEntry("META-INF/MANIFEST.MF"))
            // These must be the same UTF-8 bytes that buildSignatureFile hashed. Changing the
            // encoding here would break SHA-256-Digest-Manifest.
            output.write(manifestMf.toByteArray(StandardCharsets.UTF_8))
            output.closeEntry()
            output.putNextEntry(java.util.zip.ZipEntry("META-INF/CERT.SF"))
            // These are the same UTF-8 bytes that signSignatureFile signed.
            output.write(signatureFile.toByteArray(StandardCharsets.UTF_8))
            output.closeEntry()
            output.putNextEntry(java.util.zip.ZipEntry("META-INF/CERT.RSA"))
            // The DER block from buildPkcs7Block, holding the raw signature and the certificate.
            output.write(signatureBlock)
            output.closeEntry()

            // Copy the original entries after the signature files
            java.util.zip.ZipFile(unsignedAab).use { original ->
                original.entries().asSequence()
                    .filter { !it.isDirectory }
                    .filter { !it.name.startsWith("") }
                    .forEach { entry ->
                        val newEntry = java.util.zip.ZipEntry(entry.name)
                        // Stored entries and those matched by isExcludedFromSigning are written uncompressed
                        if (entry.method == java.util.zip.ZipEntry.STORED || isExcludedFromSigning(entry.name)) {
                            // STORED entries must have explicit size, compressedSize and CRC
                            if (entry.size >= 0 && entry.crc >= 0) {
                                // Runs only when both size and CRC are known. Otherwise newEntry
                                // keeps ZipOutputStream's default method and is deflated, even if
                                // the source entry was stored.
                                newEntry.method = java.util.zip.ZipEntry.STORED
                                newEntry.size = entry.size
                                // Stored data is not compressed, so the compressed size equals the
                                // size.
                                newEntry.compressedSize = entry.size
                                newEntry.crc = entry.crc
                            }
                        }
                        // new ZipEntry(name) copies only the name. Time, extra fields and comment
                        // of the source entry are not carried over.
                        output.putNextEntry(newEntry)
                        // getInputStream yields the uncompressed bytes, and ZipOutputStream
                        // compresses them again according to newEntry's method.
                        original.getInputStream(entry).use { it.copyTo(output) }
                        output.closeEntry()
                    }
            }
        }

        // Replace the original AAB with the signed one
        unsignedAab.delete()
        // Afterwards the signed content sits at the original path.
        signedAab.renameTo(unsignedAab)
        return unsignedAab
    }

    /** SHA-1 fingerprint (AA:BB:…) of the certificate a build with these settings is signed with. */
    fun getCertSha1Fingerprint(packageName: String, usePerPackageKey: Boolean, customKeystorePath: String?): String =
        fingerprintOf(signingCertificate(packageName, usePerPackageKey, customKeystorePath), "SHA-1")

    /** SHA-256 fingerprint (AA:BB:…) of the certificate a build with these settings is signed with. */
    fun getCertSha256Fingerprint(packageName: String, usePerPackageKey: Boolean, customKeystorePath: String?): String =
        fingerprintOf(signingCertificate(packageName, usePerPackageKey, customKeystorePath), "SHA-256")

    /** The certificate [signAab] signs with for these settings (same priority order). */
    private fun signingCertificate(packageName: String, usePerPackageKey: Boolean, customKeystorePath: String?): X509Certificate =
        if (customKeystorePath != null) {
            // Loads the keystore again on every call, and only its certificate is used.
            SigningKeyManager.loadCustomKey(customKeystorePath).certificate
        } else if (usePerPackageKey && packageName.isNotBlank()) {
            // Derives the package key material again on each call. The key pair may come from the
            // cache, but a fresh certificate is built every time.
            getPackageKeyAndCertificate(packageName).second
        } else {
            // Returns the cached default certificate once one exists.
            getDefaultCertificate(getDefaultKeyPair())
        }

    /**
     * Hashes the certificate's DER encoding and formats each byte as two upper-case hex digits
     * joined by colons. For example, bytes 0x0A and 0xFF become "0A:FF".
     */
    private fun fingerprintOf(certificate: X509Certificate, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(certificate.encoded).joinToString(":") { "%02X".format(it) }

    /**
     * Creates a new RSA-2048 signing key with a self-signed certificate and stores it as a PKCS12
     * keystore [fileName] in [dir], under [alias] and [password].
     */
    fun generateKeystore(alias: String, dir: File, password: CharArray, fileName: String, usePerPackageKey: Boolean): File {
        // Uses a new SecureRandom each call, so every exported keystore holds a different key. The
        // usePerPackageKey argument is not read.
        val keyPair = generateRsaKeyPair(2048, SecureRandom())
        val certificate = createSelfSignedCertificate(keyPair, alias)
        // load(null, null) initialises an empty keystore, which must happen before setKeyEntry.
        val store = java.security.KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setKeyEntry(alias, keyPair.private, password, arrayOf(certificate))
        dir.mkdirs()
        val file = File(dir, fileName)
        // Overwrites any existing file with that name.
        FileOutputStream(file).use { store.store(it, password) }
        return file
    }

    /** A plain-text note beside an exported keystore: file, alias, key type and how it was made (never the password). */
    fun writeKeyInfo(dir: File, fileName: String, alias: String, usePerPackageKey: Boolean): File {
        dir.mkdirs()
        // Drops the last extension, so "release.p12" gives "release_info.txt". A name without a
        // dot is kept whole.
        val file = File(dir, "${fileName.substringBeforeLast('.')}_info.txt")
        file.writeText(
            buildString {
                append("Keystore file: $fileName\n")
                append("Keystore type: PKCS12\n")
                append("Key alias: $alias\n")
                append("Key algorithm: RSA 2048\n")
                append("Signing mode: ${if (usePerPackageKey) "per-app key" else "shared key"}\n")
                append("Keep this file and the keystore together, and keep the password safe: it is not stored here.\n")
            }
        )
        return file
    }

    /** Entries that are copied uncompressed (STORED) into the signed bundle. */
    private fun isExcludedFromSigning(name: String): Boolean {
        // The result only changes the compression method in signAab's copy loop. It does not
        // affect which entries are hashed.
        return name.endsWith("") ||
               name.endsWith(".dex") ||
               name == "base/manifest/AndroidManifest.xml"
    }

    /**
     * Uses CRLF line endings with a blank line after the main section and after each entry
     * section. Each entry section reads "Name: x", then "SHA-256-Digest: d", then a blank line.
     */
    private fun buildManifest(digests: Map<String, String>): String {
        return buildString {
            append("Manifest-Version: 1.0\r\n")
            append("Created-By: 1.0 (AppMint Generator)\r\n\r\n")
            // This section text must match, byte for byte, the string rebuilt in
            // buildSignatureFile.
            digests.forEach { (name, digest) ->
                append("Name: $name\r\n")
                append("SHA-256-Digest: $digest\r\n\r\n")
            }
        }
    }

    private fun buildSignatureFile(manifestMf: String, digests: Map<String, String>): String {
        return buildString {
            // Hashes the whole manifest as UTF-8, the same bytes signAab writes to
            // META-INF/MANIFEST.MF.
            val sha = MessageDigest.getInstance("SHA-256").digest(manifestMf.toByteArray(StandardCharsets.UTF_8))
            append("Signature-Version: 1.0\r\n")
            append("SHA-256-Digest-Manifest: ${Base64.encodeToString(sha, Base64.NO_WRAP)}\r\n")
            append("Created-By: 1.0 (AppMint Generator)\r\n\r\n")
            digests.forEach { (name, digest) ->
                val manifestSection = "Name: $name\r\nSHA-256-Digest: $digest\r\n\r\n"
                val sectionDigest = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(manifestSection.toByteArray(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP
                )
                append("Name: $name\r\n")
                append("SHA-256-Digest: $sectionDigest\r\n\r\n")
            }
        }
    }

    /**
     * Signs the UTF-8 bytes of the signature-file text with the chosen private key. The raw
     * signature is then wrapped with the certificate by buildPkcs7Block.
     */
    private fun signSignatureFile(certSf: String, privateKey: java.security.PrivateKey, certificate: java.security.cert.X509Certificate): ByteArray {
        val signature = Signature.getInstance("")
        signature.initSign(privateKey)
        signature.update(certSf.toByteArray(StandardCharsets.UTF_8))
        val signed = signature.sign()
        return buildPkcs7Block(certificate, signed)
    }

    /**
     * The caches are shared by all ApkSigner instances in the process. Volatile makes each write
     * visible to other threads, but the check-then-set steps are not locked, so concurrent first
     * calls may each build a value and the last write stays.
     */
    companion object {
        @kotlin.concurrent.Volatile
        private var defaultKeyPair: KeyPair? = null

        @kotlin.concurrent.Volatile
        private var defaultCertificate: X509Certificate? = null

        /**
         * This pair and cachedPackageName hold only the most recent package. A call for another
         * package replaces both.
         */
        @kotlin.concurrent.Volatile
        private var cachedPackageKeyPair: KeyPair? = null

        @kotlin.concurrent.Volatile
        private var cachedPackageName: String? = null

        // Certificate validity: 2026-04-20 20:54:38 UTC to 2046-04-21 20:54:38 UTC
        private val notBeforeDate: Lazy<java.util.Date> = lazy {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Calendar months are zero-based, so the month argument is one less than the calendar
            // month.
            calendar.set(2026, 3, 20, 20, 54, 38)
            // set() leaves the milliseconds of the current time in place, so they are cleared here
            // to keep the date exact.
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.time
        }
        private val notAfterDate: Lazy<java.util.Date> = lazy {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.set(2046, 3, 21, 20, 54, 38)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.time
        }
    }

    /**
     * Decodes a PKCS#8 private key and an X.509 SubjectPublicKeyInfo public key, pairs them, and
     * caches the pair for later calls.
     */
    private fun getDefaultKeyPair(): KeyPair {
        defaultKeyPair?.let { return it }
        val keyFactory = KeyFactory.getInstance("RSA")
        val privateKey = Base64.decode(""
        , Base64.DEFAULT)
        val publicKey = Base64.decode(""
        , Base64.DEFAULT)
        val privKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val pubKey = keyFactory.generatePublic(X509EncodedKeySpec(publicKey))
        val keyPair = KeyPair(pubKey, privKey)
        defaultKeyPair = keyPair
        return keyPair
    }

    /**
     * Ignores keyPair once a certificate is cached. Every caller passes getDefaultKeyPair(), so
     * the cached certificate always matches that pair.
     */
    private fun getDefaultCertificate(keyPair: KeyPair): X509Certificate {
        defaultCertificate?.let { return it }
        val cert = createSelfSignedCertificate(keyPair)
        defaultCertificate = cert
        return cert
    }

    /**
     * A cache hit needs the same package name as the previous call. keyData is then ignored,
     * although the caller has already derived it.
     */
    private fun getPackageKeyPair(packageName: String, keyData: ByteArray): KeyPair {
        if (cachedPackageName == packageName) cachedPackageKeyPair?.let { return it }
        // A fresh random source built from keyData each time, so its counter starts at zero.
        val random = createDeterministicRandom(keyData)
        val keyPair = generateRsaKeyPair(2048, random)
        cachedPackageName = packageName
        cachedPackageKeyPair = keyPair
        return keyPair
    }

    // ─── Per-package key derivation ──────────────────────────────────────────

    /**
     * Returns a deterministic RSA signing key pair for the given [packageName]
     * together with a self-signed certificate for it.
     *
     * The key material is derived from the package name with a [SecretKeyFactory]
     * (10,000 iterations, 256-bit output, salt built from the package name).  It seeds
     * a deterministic [SecureRandom] (SHA-256 in counter mode) used to generate a
     * 2048-bit RSA key, so the same package name always produces the same key pair.
     *
     * The last generated key pair is cached for its package name.
     */
    fun getPackageKeyAndCertificate(packageName: String): Pair<KeyPair, X509Certificate> {
        // derivePackageKeyBytes runs before getPackageKeyPair checks its cache, so the
        // 10,000-iteration derivation is paid on every call.
        val keyPair = getPackageKeyPair(packageName, derivePackageKeyBytes(packageName))
        // The serial comes from serialNumberFor, and the certificate is not cached.
        val certificate = createSelfSignedCertificate(keyPair, "" + packageName, serialNumberFor(packageName))
        return Pair(keyPair, certificate)
    }

    /**
     * Derives 256 bits of key material from [packageName].
     */
    private fun derivePackageKeyBytes(packageName: String): ByteArray {
        // Kotlin's toByteArray() defaults to UTF-8, so the salt bytes match an explicit UTF-8
        // encoding.
        val salt = "FreeDorleTec-v2-$packageName".toByteArray()
        // Each UTF-8 byte becomes one char through its signed value. ASCII characters map to
        // themselves, but "é" (bytes 0xC3 0xA9, signed -61 and -87) becomes the chars U+FFC3 and
        // U+FFA9.
        val password = "$packageName:deterministic-signing-key"
            .toByteArray(StandardCharsets.UTF_8)
            .map { it.toInt().toChar() }
            .toCharArray()
        // 10,000 iterations and a 256-bit length, so encoded returns 32 bytes.
        val spec = PBEKeySpec(password, salt, 10_000, 256)
        return SecretKeyFactory.getInstance("")
            .generateSecret(spec)
            .encoded
    }

    /** Stable non-negative serial number for the package certificate. */
    private fun serialNumberFor(packageName: String): BigInteger =
        BigInteger.valueOf(packageName.hashCode().toLong() and 0x7FFF_FFFFL)

    // ────────────────────────────────────────────────────────────────────────

    private fun buildPkcs7Block(certificate: X509Certificate, signature: ByteArray): ByteArray {
        // Builds a PKCS#7 ContentInfo whose SignedData has version 1, one digest algorithm, an
        // inner content info with no content, the certificate, and one SignerInfo.
        val certBytes = certificate.encoded
        val output = ByteArrayOutputStream()
        val contentTypeOid = encodeOid("")
        val innerContentTypeOid = encodeOid("")
        val digestAlgOid = encodeOid("")
        val signatureAlgOid = encodeOid("")

        val digestAlgorithm = encodeSequence(
            digestAlgOid + byteArrayOf()
        )
        val digestAlgorithms = encodeSet(digestAlgorithm)
        // Only the content type is written. The signed bytes live in CERT.SF, not inside this
        // block.
        val contentInfo = encodeSequence(innerContentTypeOid)
        // Context tag [0] wraps the certificate's full DER as the certificates field.
        val certificates = encodeContextTag(0, certBytes)
        // SignerInfo holds version 1, then the issuer name and serial number that identify the
        // certificate, then the digest and signature algorithms, then the signature as an OCTET
        // STRING.
        val signerInfo = encodeSequence(
            encodeInteger(BigInteger.ONE) +
                encodeSequence(
                    certificate.issuerX500Principal.encoded +
                        encodeInteger(certificate.serialNumber)
                ) +
                digestAlgorithm +
                encodeSequence(signatureAlgOid + byteArrayOf()) +
                encodeOctetString(signature)
        )
        val signerInfos = encodeSet(signerInfo)
        val signedData = encodeSequence(
            encodeInteger(BigInteger.ONE) +
                digestAlgorithms +
                contentInfo +
                certificates +
                signerInfos
        )
        // The outer ContentInfo carries the SignedData inside an explicit [0] tag.
        return encodeSequence(contentTypeOid + encodeContextTag(0, signedData))
    }

    /**
     * Generates an RSA [KeyPair] of the given [keySize] bits from primes
     * drawn with the supplied [random].
     */
    fun generateRsaKeyPair(keySize: Int, random: java.security.SecureRandom): KeyPair {
        // Fixed public exponent e = 65537.
        val publicExponent = java.math.BigInteger.valueOf(65537L)
        // Generate two primes using the supplied random.
        // Split keySize evenly between p and q.
        val pBits = keySize / 2
        // Taking the remainder gives odd sizes to q. For example, 2049 bits split into 1024 for p
        // and 1025 for q.
        val qBits = keySize - pBits
        val one = java.math.BigInteger.ONE

        // Each pass draws new primes and returns only when the modulus has exactly keySize bits.
        while (true) {
            // Generate p: a prime of pBits bits
            var p: java.math.BigInteger
            do {
                // Redraws until gcd(e, p−1) is 1, so e stays invertible modulo p−1.
                p = ProbablePrimes.largePrime(pBits, random)
            } while (publicExponent.gcd(p.subtract(one)) != one)

            // Generate q: a prime of qBits bits, p != q
            var q: java.math.BigInteger
            do {
                q = ProbablePrimes.largePrime(qBits, random)
                // Inside do…while(true), continue goes back to the loop condition and draws
                // another q.
                if (p == q) continue
                if (publicExponent.gcd(q.subtract(one)) != one) continue
                break
            } while (true)

            // Two 1024-bit primes give a 2047- or 2048-bit product. A 2047-bit product makes the
            // outer loop start again.
            val n = p.multiply(q)
            // Start over with a new p when the modulus has the wrong size
            if (n.bitLength() != keySize) continue

            // Ensure p > q for CRT
            val pLarger = p > q
            // Orders the primes so that primeP is the larger one, matching qInv = q⁻¹ mod p below.
            val bigP = if (pLarger) p else q
            val bigQ = if (pLarger) q else p

            val pm1 = bigP.subtract(one)
            val qm1 = bigQ.subtract(one)
            val e = publicExponent
            // phi = (p−1)(q−1). Since e is coprime to both factors, it is coprime to phi, so
            // modInverse on the next line cannot fail.
            val phi = pm1.multiply(qm1)
            val d = e.modInverse(phi)
            // The CRT exponents d mod (p−1) and d mod (q−1).
            val dp = d.mod(pm1)
            val dq = d.mod(qm1)
            val qInv = bigQ.modInverse(bigP)

            // Turns the numbers into provider key objects. The private key carries the CRT values
            // for faster signing.
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(
                java.security.spec.RSAPublicKeySpec(n, e)
            )
            val privateKey = keyFactory.generatePrivate(
                java.security.spec.RSAPrivateCrtKeySpec(n, e, d, bigP, bigQ, dp, dq, qInv)
            )
            return KeyPair(publicKey, privateKey)
        }
    }

    /**
     * Creates a self-signed X.509 certificate from the given [keyPair].
     *
     * The certificate is built manually as DER and parsed back with [CertificateFactory].
     */
    fun createSelfSignedCertificate(
        keyPair: KeyPair,
        subject: String = "CN=AppMint Signing Key",
        serialNumber: BigInteger = BigInteger.valueOf(1234567890L)
    ): X509Certificate {
        // Every certificate shares the fixed validity window from the companion object.
        val notBefore = notBeforeDate.value
        val notAfter = notAfterDate.value
        val pub = keyPair.public
        val tbsBytes = buildTbsCertificate(
            subject = subject,
            publicKey = pub,
            serialNumber = serialNumber,
            notBefore = notBefore,
            notAfter = notAfter
        )
        // Self-signed: the TBS bytes are signed with the private key of the same pair whose public
        // key they contain.
        val sig = Signature.getInstance("")
        sig.initSign(keyPair.private)
        sig.update(tbsBytes)
        val signature = sig.sign()
        // Wraps the TBS data, the algorithm identifier and the signature BIT STRING into one
        // Certificate SEQUENCE.
        val certBytes = attachSignature(tbsBytes, signature)
        // Parsing back yields a provider certificate object. Malformed DER throws a
        // CertificateException here.
        return CertificateFactory.getInstance("")
            .generateCertificate(ByteArrayInputStream(certBytes))
            as X509Certificate
    }

    // ─── Minimal ASN.1 / X.509 builder ───────────────────────────────

    private fun buildTbsCertificate(
        subject: String,
        publicKey: PublicKey,
        serialNumber: BigInteger,
        notBefore: Date,
        notAfter: Date
    ): ByteArray {
        // This algorithm identifier must stay identical to the one in attachSignature, since both
        // appear in the finished certificate.
        val signatureAlgOid = encodeOid("")
        val sigAlg = encodeSequence(signatureAlgOid + byteArrayOf())
        val serial = encodeInteger(serialNumber)
        val version = encodeContextTag(0, encodeInteger(BigInteger.valueOf(2))) // v3
        // Issuer equals subject because the certificate is self-signed.
        val issuer = encodeSubjectName(subject)
        val validity = encodeSequence(
            encodeTime(notBefore) + encodeTime(notAfter)
        )
        val subjectName = encodeSubjectName(subject)
        // getEncoded() returns the SubjectPublicKeyInfo DER, which is inserted unchanged. No
        // extensions field is added after it.
        val subjectPublicKeyInfo = publicKey.encoded

        // Correct order: version → serialNumber → signatureAlgorithm → issuer → validity → subject → publicKeyInfo
        val inner = version + serial + sigAlg + issuer + validity + subjectName + subjectPublicKeyInfo
        return encodeSequence(inner)
    }

    private fun attachSignature(tbsCertificate: ByteArray, signature: ByteArray): ByteArray {
        // Must stay the same algorithm as the signature field built in buildTbsCertificate.
        val signatureAlgOid = encodeOid("")
        val sigAlg = encodeSequence(signatureAlgOid + byteArrayOf())
        val bitString = encodeBitString(signature)
        return encodeSequence(tbsCertificate + sigAlg + bitString)
    }

    // ─── ASN.1 DER helpers ────────────────────────────────────────────

    private fun encodeInteger(value: BigInteger): ByteArray {
        // toByteArray gives minimal two's complement and already adds a leading zero for positive
        // values whose top bit is set. For example, 128 gives 00 80 and is encoded as 02 02 00 80.
        var contents = value.toByteArray()
        if (contents[0].toInt() and 0x80 != 0) contents = byteArrayOf(0) + contents
        return byteArrayOf(0x02) + encodeLength(contents.size) + contents
    }

    private fun encodeUtf8String(value: String): ByteArray {
        val contents = value.toByteArray(StandardCharsets.UTF_8)
        // Tag 0x0C is UTF8String, and the length counts bytes, not characters.
        return byteArrayOf(0x0C) + encodeLength(contents.size) + contents
    }

    private fun encodeOctetString(value: ByteArray): ByteArray =
        byteArrayOf(0x04) + encodeLength(value.size) + value

    private fun encodeBitString(value: ByteArray): ByteArray {
        // The first content byte of a BIT STRING counts unused bits. It is zero because signatures
        // are whole bytes.
        val padded = byteArrayOf(0) + value
        return byteArrayOf(0x03) + encodeLength(padded.size) + padded
    }

    private fun encodeOid(oid: String): ByteArray {
        val parts = oid.split(".").map { it.toInt() }
        val encoded = mutableListOf<Byte>()
        encoded += (parts[0] * 40 + parts[1]).toByte()
        for (i in 2 until parts.size) {
            var value = parts[i]
            if (value < 128) {
                encoded += value.toByte()
            } else {
                val chunks = mutableListOf<Byte>()
                chunks += (value and 0x7F).toByte()
                value = value shr 7
                while (value > 0) {
                    chunks.add(0, ((value and 0x7F) or 0x80).toByte())
                    value = value shr 7
                }
                encoded += chunks
            }
        }
        // The length is written as one short-form byte, which is correct only while the encoded
        // body stays under 128 bytes.
        return byteArrayOf(0x06) + byteArrayOf(encoded.size.toByte()) + encoded.toByteArray()
    }

    private fun encodeTime(value: Date): ByteArray {
        // A new formatter on each call, pinned to UTC so the encoded time does not depend on the
        // device's zone.
        val formatter = SimpleDateFormat("", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val bytes = formatter.format(value).toByteArray(StandardCharsets.US_ASCII)
        // Tag 0x17 is UTCTime.
        return byteArrayOf(0x17) + encodeLength(bytes.size) + bytes
    }

    /** Encodes [value] as a name with a single common-name attribute. */
    private fun encodeSubjectName(value: String): ByteArray {
        val normalized = value.removePrefix("")
        // The subject string becomes a single UTF8String attribute value.
        val attr = encodeOid("2.5.4.3") + encodeUtf8String(normalized)
        // Nests as Name SEQUENCE, then one RDN SET, then one attribute SEQUENCE.
        return encodeSequence(encodeSet(encodeSequence(attr)))
    }

    private fun encodeSequence(bytes: ByteArray): ByteArray {
        // 0x30 is the constructed SEQUENCE tag.
        return byteArrayOf(0x30) + encodeLength(bytes.size) + bytes
    }

    private fun encodeSet(bytes: ByteArray): ByteArray {
        // 0x31 is the constructed SET tag.
        return byteArrayOf(0x31) + encodeLength(bytes.size) + bytes
    }

    private fun encodeContextTag(tag: Int, bytes: ByteArray): ByteArray {
        // 0xA0 | tag gives a constructed context-specific tag, which fits in one byte only for
        // tags 0 to 30.
        return byteArrayOf((0xa0 or tag).toByte()) + encodeLength(bytes.size) + bytes
    }

    private fun encodeLength(length: Int): ByteArray {
        return when {
            // Short form: for example, a length of 100 becomes the single byte 0x64.
            length < 0x80 -> byteArrayOf(length.toByte())
            // Long form with one length byte: for example, 200 becomes 81 C8.
            length < 0x100 -> byteArrayOf(0x81.toByte(), length.toByte())
            length < 0x10000 -> byteArrayOf()
            else -> byteArrayOf()
        }
    }

    /** Deterministic CSPRNG built from SHA-256(seed || counter). */
    fun createDeterministicRandom(seed: ByteArray): java.security.SecureRandom =
        DeterministicRandom(seed)

    /**
     * SHA-256(seed || big-endian(counter))-based [SecureRandom].
     * Each counter value yields 32 bytes of deterministic pseudo-random data.
     */
    private class DeterministicRandom(private val seed: ByteArray) : java.security.SecureRandom() {
        // Each instance owns its digest and counter, so two instances with the same seed produce
        // the same byte stream.
        private val digest = MessageDigest.getInstance("SHA-256")
        private var counter: Long = 0
        // Starts empty so the first nextBytes call triggers refill.
        private var block: ByteArray = byteArrayOf()
        private var index: Int = 0

        // Copies across block boundaries. A 40-byte request takes all 32 bytes of block 0 and 8
        // bytes of block 1, leaving 24 bytes of block 1 for the next call.
        override fun nextBytes(bytes: ByteArray) {
            var offset = 0
            while (offset < bytes.size) {
                if (index >= block.size) refill()
                val chunk = minOf(block.size - index, bytes.size - offset)
                System.arraycopy(block, index, bytes, offset, chunk)
                index += chunk
                offset += chunk
            }
        }

        private fun refill() {
            digest.reset()
            digest.update(seed)
            val counterBytes = ByteArray(8)
            // Big-endian: i = 0 shifts by 56 and writes the most significant byte, so counter 1
            // becomes 00 00 00 00 00 00 00 01.
            for (i in 0 until 8) counterBytes[i] = ((counter ushr (56 - i * 8)) and 0xFF).toByte()
            digest.update(counterBytes)
            // digest() also resets the digest, and block plus index then describe the 32 fresh
            // bytes.
            block = digest.digest()
            index = 0
            counter++
        }
    }
}
