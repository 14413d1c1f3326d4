package com.dorletec.generator.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.ZipFile

/**
 * Reads what an APK built by this app carries: the binary manifest (package, version, icon), the
 * app config the builder writes to `assets/config.json`, single entries, and the v1 signing
 * certificate's fingerprint.
 */
object ApkProjectRecovery {

    /** The config every generated APK carries (ApkConfigSerializer writes it). */
    const val CONFIG_ENTRY = "assets/config.json"

    /** The file is not an APK, or not one this app built; the message is shown to the user. */
    class NotAnAppMintApk(message: String) : Exception(message)

    /** Which key signed an APK: the per-package key, the old shared key or an imported key. */
    enum class SigningKind { PER_PACKAGE, LEGACY, CUSTOM }

    /** Package identity from the manifest. */
    data class PackageInfo(val packageName: String, val versionName: String, val versionCode: Int)

    /** The parsed manifest plus the APK's entry names, which [iconPath] needs. */
    class Manifest(private val root: BinaryManifestReader.Element, private val entries: List<String>) {
        fun packageInfo(): PackageInfo = PackageInfo(
            root.getStringAttr("package").orEmpty(),
            root.getStringAttr("versionName").orEmpty(),
            root.getIntAttr("versionCode") ?: 0,
        )

        /**
         * Path of the launcher icon inside the APK: the manifest's icon when it names a file,
         * else the densest `res/mipmap-*` launcher PNG; null when there is none.
         */
        fun iconPath(): String? {
            val icon = root.findChild("application")?.getStringAttr("icon")
            if (icon != null && icon.startsWith("res/") && icon in entries) return icon
            val densities = listOf("xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi")
            return entries.filter { it.startsWith("res/mipmap-") && it.endsWith("/ic_launcher.png") }
                .minByOrNull { path -> densities.indexOfFirst { path.contains("-$it") }.let { if (it < 0) 99 else it } }
        }
    }

    /** A generated APK: its manifest and its embedded config. */
    class Apk(val manifest: Manifest, val config: JsonObject) {
        fun packageInfo(): PackageInfo = manifest.packageInfo()
    }

    /** Reads the manifest of [apk]; throws [NotAnAppMintApk] when it has no readable manifest. */
    fun readManifest(apk: File): Manifest {
        val (bytes, entries) = try {
            ZipFile(apk).use { zip ->
                zip.getEntry("AndroidManifest.xml")?.let { e -> zip.getInputStream(e).use { it.readBytes() } } to
                    zip.entries().asSequence().map { it.name }.toList()
            }
        } catch (e: Exception) {
            throw NotAnAppMintApk("${apk.name} is not an APK file.")
        }
        bytes ?: throw NotAnAppMintApk("${apk.name} has no Android manifest, so it is not an app.")
        val root = try {
            BinaryManifestReader.parse(bytes)
        } catch (e: BinaryManifestReader.ParseException) {
            throw NotAnAppMintApk("The manifest of ${apk.name} could not be read (${e.message}).")
        }
        if (root.getStringAttr("package").isNullOrBlank()) throw NotAnAppMintApk("${apk.name} names no package.")
        return Manifest(root, entries)
    }

    /**
     * Reads the manifest and the embedded config of [apk]; throws [NotAnAppMintApk] for a file
     * that is not an APK or was not built by this app (no `assets/config.json`).
     */
    fun readApk(apk: File): Apk {
        val manifest = readManifest(apk)
        val json = readEntry(apk, CONFIG_ENTRY)
            ?: throw NotAnAppMintApk("${apk.name} was not built with this app, so there is no project to recover in it.")
        val config = runCatching { JsonParser.parseString(String(json, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: throw NotAnAppMintApk("The app settings inside ${apk.name} could not be read.")
        return Apk(manifest, config)
    }

    /** The bytes of entry [path] of [apk]; null when the entry or the file cannot be read. */
    fun readEntry(apk: File, path: String): ByteArray? = try {
        ZipFile(apk).use { zip -> zip.getEntry(path)?.let { e -> zip.getInputStream(e).use { it.readBytes() } } }
    } catch (_: Exception) {
        null
    }

    /**
     * SHA-256 of the certificate in the APK's v1 signature block (the .RSA, .DSA or .EC file in META-INF), as
     * colon-separated upper-case hex like SigningKeyManager shows it; null when unsigned or unreadable.
     */
    fun readSigningFingerprint(apk: File): String? = try {
        ZipFile(apk).use { zip ->
            val block = zip.entries().asSequence().firstOrNull {
                it.name.startsWith("META-INF/") && it.name.substringAfterLast('.').uppercase() in setOf("RSA", "DSA", "EC")
            } ?: return null
            val cert = zip.getInputStream(block).use {
                CertificateFactory.getInstance("X.509").generateCertificates(it).firstOrNull() as? X509Certificate
            } ?: return null
            MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }
        }
    } catch (_: Exception) {
        null
    }
}
