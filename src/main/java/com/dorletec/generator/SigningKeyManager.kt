package com.dorletec.generator

import android.content.Context
import android.content.SharedPreferences
import app.core.KeyStoreWrapper
import com.dorletec.generator.StreamUtils.SizeLimitException
import com.dorletec.generator.StreamUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Imports the user's own signing key as a PKCS12 keystore file.
 *
 * The imported key is re-stored into a single-purpose PKCS12 file under the app's private
 * files dir with a fixed password. The user's original keystore password only unlocks it
 * to extract the key; it is never stored.
 */
object SigningKeyManager {
    /**
     * This is both the store password and the key-entry password for every saved file. If it
     * changes, existing files can no longer be loaded, and loadCustomKey then throws
     * KeyImportException.
     */
    private const val PRIVATE_KEY_PASSWORD = "appmint_custom_signing_key"
    private const val PRIVATE_KEY_ALIAS = "custom_key"
    private const val PRIVATE_KEY_DIR = "custom_signing_keys"
    private const val PREFS_NAME = "custom_signing_keys"

    /** Largest file accepted as a keystore; anything bigger is rejected before parsing. */
    private const val MAX_KEYSTORE_BYTES = 512 * 1024L

    data class ImportedKeyInfo(
        val path: String,
        val subject: String,
        val sha1: String,
        val sha256: String,
        val notAfter: Date,
        val keyBits: Int,
    ) {
        /**
         * A new SimpleDateFormat is built on each call because instances are not thread-safe.
         */
        fun formattedExpiry(): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(notAfter)
    }

    /** A stored key found on disk when listing the key library. */
    data class ListedKey(
        val info: ImportedKeyInfo,
        /** The alias it was imported as (from prefs); null if unknown. */
        val alias: String?,
        /** Packages whose stored fingerprint matches this key. */
        val signedPackages: List<String>,
    )

    /** The user-facing alias of an imported key, or null if none was saved. */
    fun getSavedAlias(context: Context, path: String): String? =
        getPreferences(context).getString("alias:${File(path).name}", null)

    /** Thrown when a keystore contains more than one private key and no alias was chosen. */
    class MultipleKeysException(val aliases: List<String>) : Exception("Keystore contains multiple keys: ${aliases.joinToString()}")

    /** Thrown when a keystore can't be used as an Android signing key; [message] is user-facing. */
    class KeyImportException(message: String) : Exception(message)

    /** Rejects keystores larger than the cap, based on a declared byte size. */
    fun checkDeclaredSize(declaredBytes: Long?) {
        /**
         * An unknown size (null) passes here. The read cap in importKeystore still applies.
         */
        if (declaredBytes != null && declaredBytes > MAX_KEYSTORE_BYTES) {
            throw KeyImportException(tooLargeMessage(declaredBytes))
        }
    }

    private fun tooLargeMessage(declaredBytes: Long?): String {
        // A null or non-positive size is shown as the cap. For example, 524288 bytes formats as
        // "over 512 KB".
        val size = declaredBytes?.takeIf { it > 0 }?.let { formatSize(it) } ?: "over ${formatSize(MAX_KEYSTORE_BYTES)}"
        return "That file is too large to be a keystore. A keystore is a small .p12/.pfx file; this file is $size."
    }

    private fun formatSize(bytes: Long): String = when {
        // Values are rounded to whole units, so 3145728 bytes gives "3 MB".
        bytes >= 1_048_576 -> "%.0f MB".format(Locale.US, bytes / 1_048_576.0)
        bytes >= 1024 -> "%.0f KB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes bytes"
    }

    /**
     * Imports [input] as a PKCS12 keystore, unlocked with [password].
     *
     * If the keystore holds exactly one private key, pass [alias] = null to use it. If it
     * holds several, the first call (with [alias] = null) throws [MultipleKeysException]
     * listing them — the caller should show a picker and re-call with the chosen alias.
     */
    fun importKeystore(context: Context, input: InputStream, password: CharArray, alias: String?): ImportedKeyInfo {
        // Read with a hard cap so a huge non-keystore file can't exhaust memory.
        val keystoreBytes = try {
            // use closes the stream whether the read succeeds or fails.
            input.use { StreamUtils.readLimited(it, MAX_KEYSTORE_BYTES) }
        } catch (e: SizeLimitException) {
            // The real size is unknown once the read stops at the cap, so the message falls back
            // to "over" the limit.
            throw KeyImportException(tooLargeMessage(null))
        }

        // JKS keystores start with the magic 0xFEEDFEED; Android only reads PKCS12, so
        // detect this up front instead of surfacing a confusing generic load failure.
        if (keystoreBytes.size >= 4 &&
            keystoreBytes[0] == 0xFE.toByte() && keystoreBytes[1] == 0xED.toByte() &&
            keystoreBytes[2] == 0xFE.toByte() && keystoreBytes[3] == 0xED.toByte()
        ) {
            throw KeyImportException(
                "This is a JKS keystore, which Android cannot read. Convert it once on a " +
                    "computer:\n\nkeytool -importkeystore -srckeystore your.jks -destkeystore " +
                    "your.p12 -deststoretype pkcs12\n\nthen import the .p12 file here.",
            )
        }

        val sourceStore = KeyStore.getInstance("PKCS12")
        try {
            sourceStore.load(ByteArrayInputStream(keystoreBytes), password)
        } catch (e: Exception) {
            throw KeyImportException(
                "Could not open the keystore. Check the password, and make sure the file is " +
                    "a .p12/.pfx (PKCS12) keystore. (${e.message})",
            )
        }

        // Certificate-only entries are excluded, so a keystore that holds only trusted
        // certificates counts as having no key.
        val keyAliases = Collections.list(sourceStore.aliases()).filter { sourceStore.isKeyEntry(it) }
        if (keyAliases.isEmpty()) {
            throw KeyImportException("The keystore contains no private key — only certificates.")
        }

        val chosenAlias = when {
            alias != null -> {
                // An explicit alias must name a key entry, not a certificate entry.
                if (alias !in keyAliases) throw KeyImportException("Key alias \"$alias\" not found in the keystore.")
                alias
            }
            keyAliases.size == 1 -> keyAliases[0]
            else -> throw MultipleKeysException(keyAliases)
        }

        // If the keystore password doesn't unlock the key, retry with an empty key password.
        val privateKey = try {
            sourceStore.getKey(chosenAlias, password)
        } catch (firstError: Exception) {
            try {
                // The first error is discarded. If the empty password also fails, only this second
                // error's message reaches the user.
                sourceStore.getKey(chosenAlias, CharArray(0))
            } catch (e: Exception) {
                throw KeyImportException("Could not read the private key for alias \"$chosenAlias\": ${e.message}")
            }
        } as? PrivateKey ?: throw KeyImportException("Alias \"$chosenAlias\" does not hold a private key.")

        // This check makes the RSAPrivateKey cast used for keyBits below succeed.
        if (privateKey.algorithm != "RSA") {
            throw KeyImportException(
                "The key is ${privateKey.algorithm}, but Android app signing here requires an RSA " +
                    "key. Generate an RSA keystore (keytool -genkeypair -keyalg RSA -keysize 2048) " +
                    "and import that.",
            )
        }

        val certChain = sourceStore.getCertificateChain(chosenAlias)
            ?: throw KeyImportException("Alias \"$chosenAlias\" has no certificate.")
        // Index 0 of the chain is the certificate that belongs to the private key.
        val certificate = certChain[0] as? X509Certificate
            ?: throw KeyImportException("The certificate for alias \"$chosenAlias\" is not an X.509 certificate.")

        if (certificate.notAfter.before(Date())) {
            throw KeyImportException(
                "The certificate expired on ${SimpleDateFormat("MMM d, yyyy", Locale.US).format(certificate.notAfter)}. " +
                    "Android refuses to install apps signed with an expired certificate — create a new keystore.",
            )
        }

        val outputDir = File(context.filesDir, PRIVATE_KEY_DIR).apply { mkdirs() }
        // The file name comes from the first 16 hex characters (8 bytes) of the certificate's
        // SHA-256. If the digest begins 3a 0f …, the name is "csk_3a0f….p12". Importing the same
        // certificate again overwrites the same file instead of adding a copy.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { it.toHexLower() }.take(16)
        val outputFile = File(outputDir, "csk_$fingerprint.p12")

        // Loading with null creates an empty store. setKeyEntry fails on a store that has not been
        // loaded.
        val freshStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        // Only the leaf certificate is stored, under the fixed alias and password that
        // loadCustomKey expects. The rest of the source chain is dropped.
        freshStore.setKeyEntry(PRIVATE_KEY_ALIAS, privateKey, PRIVATE_KEY_PASSWORD.toCharArray(), arrayOf(certificate))
        outputFile.outputStream().use { freshStore.store(it, PRIVATE_KEY_PASSWORD.toCharArray()) }

        // The alias is keyed by file name, not full path. Two paths with the same file name share
        // one saved alias.
        saveAlias(context, outputFile.absolutePath, chosenAlias)
        return ImportedKeyInfo(
            path = outputFile.absolutePath,
            subject = certificate.subjectX500Principal.name,
            sha1 = certificate.computeFingerprint("SHA-1"),
            sha256 = certificate.computeFingerprint("SHA-256"),
            notAfter = certificate.notAfter,
            keyBits = (privateKey as RSAPrivateKey).modulus.bitLength(),
        )
    }

    /** Reads details of an already-imported key from disk, or null if it can't be read. */
    fun readKeyInfo(path: String): ImportedKeyInfo? = try {
        val keyStore = loadCustomKey(path)
        val certificate = keyStore.certificate
        ImportedKeyInfo(
            path = path,
            subject = certificate.subjectX500Principal.name,
            sha1 = certificate.computeFingerprint("SHA-1"),
            sha256 = certificate.computeFingerprint("SHA-256"),
            notAfter = certificate.notAfter,
            keyBits = (keyStore.privateKey as RSAPrivateKey).modulus.bitLength(),
        )
    } catch (e: Exception) {
        // Any failure gives null, including a stored key that isn't RSA (a cast failure), so
        // listKeys skips that file.
        null
    }

    /**
     * Lists every key in the library: each key file in the private signing-key dir (newest
     * first, plus the saved global key) with its metadata, alias, and the packages that use it.
     * Paths pointing to the same file are listed once.
     */
    fun listKeys(context: Context, globalPath: String?): List<ListedKey> {
        val keyDir = File(context.filesDir, PRIVATE_KEY_DIR)

        // listFiles returns null when the directory doesn't exist, which gives an empty list here.
        val paths = (keyDir.listFiles() ?: arrayOf())
            .filter { it.isFile && it.name.endsWith(".p12") }
            .sortedByDescending { it.lastModified() }
            .map { it.absolutePath }
            .plus(listOfNotNull(globalPath?.takeIf { it.isNotBlank() }))
            .distinctBy { runCatching { File(it).canonicalPath }.getOrDefault(it) }

        val storedFingerprints = loadStoredFingerprints(context) // package -> key SHA-256

        return paths.mapNotNull { path ->
            val info = readKeyInfo(path) ?: return@mapNotNull null
            // Stored fingerprints may be lower case or have no colons. They are normalized before
            // being compared with the uppercase, colon-separated sha256.
            val signed = storedFingerprints.filterValues { sameFingerprint(it, info.sha256) }.keys.sorted()
            ListedKey(info, getSavedAlias(context, path), signed)
        }
    }

    /**
     * Loads the imported signing key stored at [path] as a [KeyStoreWrapper]. Throws a
     * user-facing [KeyImportException] if the key isn't present or readable.
     */
    fun loadCustomKey(path: String): KeyStoreWrapper {
        val file = File(path)
        if (!file.exists()) {
            throw KeyImportException(
                "Your custom signing key is missing (${file.name}). Re-import your keystore in the Signing Key step, then build again.",
            )
        }
        val store = KeyStore.getInstance("PKCS12")
        return try {
            file.inputStream().use { store.load(it, PRIVATE_KEY_PASSWORD.toCharArray()) }
            // A missing entry or a wrong type makes these casts throw. The catch below turns that
            // into a user-facing KeyImportException.
            val key = store.getKey(PRIVATE_KEY_ALIAS, PRIVATE_KEY_PASSWORD.toCharArray()) as PrivateKey
            val cert = store.getCertificate(PRIVATE_KEY_ALIAS) as X509Certificate
            KeyStoreWrapper(key, cert)
        } catch (e: Exception) {
            throw KeyImportException(
                "Your stored custom signing key could not be read (${e.message}). Re-import your keystore in the Signing Key step, then build again.",
            )
        }
    }

    fun saveAlias(context: Context, path: String, alias: String) {
        getPreferences(context).edit().putString("alias:${File(path).name}", alias).apply()
    }

    /** Non-blank signing-key fingerprints stored per package, keyed by package name. */
    fun loadStoredFingerprints(context: Context): Map<String, String> =
        context.getSharedPreferences("web2apk_local_storage", android.content.Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith("custom_signing_fp_") }
            .mapNotNull { (k, v) -> (k.removePrefix("custom_signing_fp_")) to (v as? String ?: return@mapNotNull null) }
            .filter { it.second.isNotBlank() }
            .toMap()

    /** Whether two fingerprints are the same cert, ignoring case and `:` separators. */
    internal fun sameFingerprint(a: String?, b: String?): Boolean {
        fun norm(s: String?) = s?.replace(":", "")?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val na = norm(a); val nb = norm(b)
        // A blank or null fingerprint normalizes to "" and never matches, even against another
        // blank one.
        return na.isNotEmpty() && na == nb
    }

    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun X509Certificate.computeFingerprint(algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(encoded).joinToString(":") { it.toHexUpper() }

    private fun Byte.toHexUpper(): String = "%02X".format(this)
    private fun Byte.toHexLower(): String = "%02x".format(this)
}
