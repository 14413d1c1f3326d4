/*
 * Robolectric tests for SigningKeyManager's keystore import and listing, the use of an imported
 * key by ApkSigner and BuildSigning, and the SignKeyExportCoroutine export. The first test imports
 * a PKCS#12 resource and finds it through listKeys. It then checks that the fingerprints returned
 * at import match what the signer and BuildSigning compute from the stored path. The export test
 * runs the coroutine and checks its cleanup. The last test expects each bad input to raise
 * KeyImportException with a message naming the reason, leaving the library empty.
 */
package com.dorletec.generator

import android.app.Application
import app.core.ApkSigner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The key library: importing the developer's own keystore, listing it, signing and exporting with it. */
@RunWith(RobolectricTestRunner::class)
class SigningKeyLibraryTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Opens a new stream of the resource on each call, because each import reads the stream it is
     * given; the !! fails at once if the resource is absent.
     */
    private fun keystore() = javaClass.getResourceAsStream("/apk/upload.p12")!!

    @Test
    fun importedKeystoreIsListedAndUsedForTheBuildSignature() {
        // With no alias named, the import takes the keystore's `upload` entry, as the listing
        // below shows.
        val info = SigningKeyManager.importKeystore(app, keystore(), "secret123".toCharArray(), null)
        assertTrue(File(info.path).name.startsWith("csk_"))
        assertEquals(2048, info.keyBits)

        val listed = SigningKeyManager.listKeys(app, null)
        assertEquals(1, listed.size)
        assertEquals("upload", listed[0].alias)
        assertEquals(info.sha256, listed[0].info.sha256)
        assertTrue(listed[0].info.subject.contains("Trail Notes Upload"))

        // A build that names the imported key signs with its certificate.
        val signer = ApkSigner(app)
        // Given the imported keystore path, the signer's fingerprint for this package equals the
        // SHA-256 the import computed.
        assertEquals(info.sha256, signer.getCertSha256Fingerprint("com.example.trailnotes", false, info.path))
        // BuildSigning takes the key from ApkConfig.customKeystorePath; the !! requires that a
        // signing setup is produced.
        val signing = BuildSigning.create(signer, ApkConfig(packageName = "com.example.trailnotes", customKeystorePath = info.path))!!
        assertEquals(info.sha1, signing.sha1)
        assertFalse(signing.canSaveKey)
    }

    @Test
    fun keyExportStopsAtTheBlankedCertificateOidAndCleansUp() {
        // The certificate's algorithm OID is blank in ApkSigner, so the new key's certificate
        // cannot be encoded: the export fails with the parse error of that blank OID.
        val password = "export-pass".toCharArray()
        // The password is passed as a CharArray so the coroutine can overwrite it; the other
        // arguments are alias release, file name trail.p12, false and trail.
        val export = SignKeyExportCoroutine(app, "release", password, "trail.p12", false, "trail")
        // runBlocking's scope is the CoroutineScope the export runs in; invoke hands back a Result
        // instead of throwing.
        val result = runBlocking { export.invoke(this as CoroutineScope) }
        assertTrue(result.exceptionOrNull().toString(), result.exceptionOrNull() is NumberFormatException)
        // Even though the export failed, every password character has been overwritten with NUL.
        assertTrue(password.all { it == '\u0000' })
        // The signkey_export working folder under cacheDir is removed after the failure.
        assertFalse(File(app.cacheDir, "signkey_export").exists())
    }

    @Test
    fun jksWrongPasswordAndOversizedFilesAreRefused() {
        // A short byte array that the importer identifies as JKS and refuses.
        val jks = byteArrayOf(0xFE.toByte(), 0xED.toByte(), 0xFE.toByte(), 0xED.toByte(), 0, 0, 0, 2)
        expectRefusal("JKS") { SigningKeyManager.importKeystore(app, jks.inputStream(), CharArray(0), null) }
        expectRefusal("Check the password") { SigningKeyManager.importKeystore(app, keystore(), "wrong".toCharArray(), null) }
        // 600 * 1024 = 614,400 bytes is refused as too large, so the importer's size limit lies
        // below that.
        expectRefusal("too large") { SigningKeyManager.importKeystore(app, ByteArray(600 * 1024).inputStream(), CharArray(0), null) }
        // Right password, but an alias that the keystore lacks.
        expectRefusal("not found") { SigningKeyManager.importKeystore(app, keystore(), "secret123".toCharArray(), "other") }
        // None of the four refusals left a key behind in the library.
        assertTrue(SigningKeyManager.listKeys(app, null).isEmpty())
    }

    /**
     * Runs [block] and passes only if it throws KeyImportException whose message contains [text];
     * any other exception type propagates and fails the test.
     */
    private fun expectRefusal(text: String, block: () -> Unit) {
        try {
            block()
            fail("expected a refusal mentioning \"$text\"")
        } catch (e: SigningKeyManager.KeyImportException) {
            assertTrue(e.message, e.message!!.contains(text))
        }
    }
}
