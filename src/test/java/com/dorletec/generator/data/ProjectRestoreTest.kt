/*
 * Checks that an APK made by the builder can be turned back into a stored project.
 * ApkProjectRecovery reads the binary manifest, config and entries. ProjectRestore.restore then
 * writes a zip, web or media record through LocalStorageManager, copying the bundled site, icon,
 * splash and images. TestApks builds the APKs, and a self-made certificate is used to check
 * fingerprint reading and the conflict check against a stored record.
 */
package com.dorletec.generator.data

import android.content.Context
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Date
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ProjectRestoreTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * These are the bytes of the icon the restore should pick; the mdpi icon holds different
     * bytes, so a wrong pick fails the byte comparison.
     */
    private val icon = byteArrayOf(1, 2, 3)

    /** An APK as the builder makes it: manifest, assets/config.json, launcher icons, a bundled site. */
    private fun generatedApk(name: String, config: String, extra: Map<String, ByteArray> = emptyMap()): File =
        TestApks.write(File(ctx.cacheDir, name), mapOf(
            "AndroidManifest.xml" to TestApks.manifest("com.ex.shop", 10203, "1.2.3"),
            "assets/config.json" to config.toByteArray(),
            "res/mipmap-mdpi-v4/ic_launcher.png" to byteArrayOf(9),
            "res/mipmap-xxxhdpi-v4/ic_launcher.png" to icon,
            "assets/splash_image.png" to byteArrayOf(7, 7),
        ) + extra)

    @Test
    fun recoversAZipProjectRecordFromAGeneratedApk() {
        val apk = generatedApk("shop.apk", """{"appName":"Shop","appMode":"zip","adPlacement":"bottom","liveDev":false,
            "customSplashImage":"splash_image.png","internalHosts":["a.com"]}""",
            mapOf("assets/www/index.html" to "<h1>Shop</h1>".toByteArray(), "assets/www/js/app.js" to "go()".toByteArray()))

        // readApk takes the package data from the manifest, that is the name and version code
        // written by TestApks.manifest.
        val read = ApkProjectRecovery.readApk(apk)
        assertEquals("com.ex.shop", read.packageInfo().packageName)
        assertEquals(10203, read.packageInfo().versionCode)
        // Of the two launcher icons, the test expects the xxxhdpi entry to be chosen.
        assertEquals("res/mipmap-xxxhdpi-v4/ic_launcher.png", ApkProjectRecovery.readManifest(apk).iconPath())
        assertTrue(icon.contentEquals(ApkProjectRecovery.readEntry(apk, "res/mipmap-xxxhdpi-v4/ic_launcher.png")))
        // A missing entry yields null rather than an exception.
        assertNull(ApkProjectRecovery.readEntry(apk, "assets/none"))

        // With an empty third argument, the APK's own absolute path is stored as lastApkPath;
        // passing a path, as done further down, stores that path instead.
        val restored = ProjectRestore.restore(ctx, apk, "")
        assertEquals(AppProjectIndex.RecordRef("zip", restored.ref.id), restored.ref)
        assertEquals("Shop", restored.appName)
        val lsm = LocalStorageManager(ctx)
        val zip = lsm.getZipProjectById(restored.ref.id)!!
        assertEquals("com.ex.shop", zip.packageName)
        assertEquals("1.2.3", zip.appVersion)
        assertEquals(apk.absolutePath, zip.lastApkPath)
        // The APK has no signature block under META-INF, so no fingerprint is stored and a note
        // about that is kept.
        assertNull(zip.signingSha256)
        assertTrue(zip.recoveryNotes!!.any { "not signed" in it })
        // The site comes back as a zip rooted at the site folder.
        assertEquals(setOf("index.html", "js/app.js"), ZipFile(zip.zipFilePath).use { z -> z.entries().toList().map { it.name }.toSet() })
        val config = com.google.gson.JsonParser.parseString(zip.configJson).asJsonObject
        // The lower-case placement from the config comes back upper-case, and the package from the
        // manifest is written into the config.
        assertEquals("BOTTOM", config.get("adPlacement").asString)
        assertEquals("com.ex.shop", config.get("packageName").asString)
        // The site zip's URI points to the copy under zip_projects, named by the record id.
        assertTrue(config.get("selectedZipUri").asString.endsWith("zip_projects/${zip.id}.zip"))
        // The icon URI resolves to a file holding the xxxhdpi bytes.
        assertTrue(File(android.net.Uri.parse(config.get("customIconUri").asString).path!!).readBytes().contentEquals(icon))
        assertTrue(config.get("customSplashImageUri").asString.endsWith("splash_image.png"))

        // The index lists it as a ready zip project rebuilt from an APK; a second restore updates it.
        val entry = AppProjectIndex.buildEntries(lsm.snapshotAllProjects(), emptySet()).single()
        assertEquals(AppProjectIndex.Status.READY, entry.status)
        assertTrue(entry.isFromApk())
        // Restoring the same APK again returns the same ref, and only lastApkPath changes.
        assertEquals(restored.ref, ProjectRestore.restore(ctx, apk, "/kept/shop.apk").ref)
        assertEquals("/kept/shop.apk", lsm.getZipProjectById(restored.ref.id)!!.lastApkPath)
        // findApk skips a ref whose file does not exist and returns the first one that does.
        assertEquals(apk, ProjectRestore.findApk(ctx, listOf(AppProjectIndex.RecordRef("apk", "/missing.apk"),
            AppProjectIndex.RecordRef("apk", apk.path))))
    }

    @Test
    fun liveDevAndMediaAppsBecomeWebAndMediaRecords() {
        // This is a url-mode config with liveDev set to true, which the test expects to become a
        // web record.
        val dev = generatedApk("dev.apk", """{"appName":"Dev","appMode":"url","liveDev":true,"websiteUrl":"http://10.0.0.2:5173"}""")
        val web = LocalStorageManager(ctx).getWebProjectById(ProjectRestore.restore(ctx, dev, "").ref.id)!!
        assertEquals("http://10.0.0.2:5173", web.websiteUrl)
        assertEquals(AppProjectIndex.Mode.LIVE_DEV,
            AppProjectIndex.buildEntries(LocalStorageManager(ctx).snapshotAllProjects(), emptySet()).single().mode)

        // The config lists two gallery images, but the APK carries only the first one.
        val pics = generatedApk("pics.apk", """{"appName":"Pics","appMode":"gallery","galleryImages":["image_001.jpg","image_002.png"]}""",
            mapOf("assets/image_001.jpg" to byteArrayOf(5)))
        val restored = ProjectRestore.restore(ctx, pics, "")
        val media = LocalStorageManager(ctx).getMediaProjectById(restored.ref.id)!!
        assertEquals("gallery", media.appMode)
        val uris = com.google.gson.JsonParser.parseString(media.configJson).asJsonObject.getAsJsonArray("selectedGalleryImageUris")
        // Only the bundled image gets a URI; the missing one is reported by name in the notes.
        assertEquals(1, uris.size())
        // The copied image is placed in a folder named 001 under the media directory.
        assertTrue(File(media.mediaDir, "001/image_001.jpg").isFile)
        assertTrue(restored.notes.any { "image_002.png" in it })
    }

    @Test
    fun apksNotBuiltByThisAppAreRefused() {
        // This APK holds only a manifest, with none of the builder's assets such as
        // assets/config.json.
        val foreign = TestApks.write(File(ctx.cacheDir, "foreign.apk"),
            mapOf("AndroidManifest.xml" to TestApks.manifest("com.other", 1, "1.0")))
        assertThrows(ApkProjectRecovery.NotAnAppMintApk::class.java) { ApkProjectRecovery.readApk(foreign) }
        val notZip = File(ctx.cacheDir, "notes.txt").apply { writeText("hello") }
        // A file that is not a zip at all is refused with the same exception.
        assertThrows(ApkProjectRecovery.NotAnAppMintApk::class.java) { ProjectRestore.restore(ctx, notZip, "") }
        // extractApk returns null for a file URI whose content is not an APK.
        assertNull(ProjectRestore.extractApk(ctx, "file://" + notZip.path))
    }

    @Test
    fun signingFingerprintIsReadAndComparedWithTheRecord() {
        // A self-signed X.509 certificate is built with Bouncy Castle, and its TBS part is signed
        // by its own RSA key with SHA-256.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val alg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1)); setIssuer(X500Name("CN=Test")); setSubject(X500Name("CN=Test"))
            setStartDate(Time(Date(0))); setEndDate(Time(Date(4_000_000_000_000))); setSignature(alg)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(tbs.encoded) }.sign()
        val cert = Certificate.getInstance(DERSequence(arrayOf(tbs, alg, DERBitString(sig))))
        // PKCS#7 SignedData holding only the certificate, as in a v1 signature block.
        val signedData = DERSequence(arrayOf(ASN1Integer(1), DERSet(), DERSequence(ASN1ObjectIdentifier("1.2.840.113549.1.7.1")),
            DERTaggedObject(false, 0, DERSet(cert)), DERSet()))
        // The SignedData holds version 1, no digest algorithms, the data content type with no
        // content, the certificate under implicit tag 0 and no signer infos. It is wrapped in a
        // signedData ContentInfo under explicit tag 0 and stored as META-INF/CERT.RSA.
        val block = DERSequence(arrayOf(ASN1ObjectIdentifier("1.2.840.113549.1.7.2"), DERTaggedObject(true, 0, signedData))).encoded
        // The expected fingerprint is SHA-256 over the certificate's DER bytes, written as
        // upper-case hex pairs joined by colons, such as "AB:CD:...".
        val expected = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }

        val apk = generatedApk("signed.apk", """{"appName":"Shop","appMode":"url"}""", mapOf("META-INF/CERT.RSA" to block))
        assertEquals(expected, ApkProjectRecovery.readSigningFingerprint(apk))

        val ref = ProjectRestore.restore(ctx, apk, "").ref
        assertEquals(expected, LocalStorageManager(ctx).getWebProjectById(ref.id)!!.signingSha256)
        // The record's fingerprint was read from this same APK, so there is no conflict.
        assertNull(ProjectRestore.checkConflict(ctx, ref, apk))
        val other = LocalStorageManager(ctx).getWebProjectById(ref.id)!!.copy(signingSha256 = "AB:CD")
        LocalStorageManager(ctx).saveWebProject(other)
        val conflict = ProjectRestore.checkConflict(ctx, ref, apk)
        assertNotNull(conflict)
        // The conflict holds the recorded fingerprint first and the APK's fingerprint second.
        assertEquals(ProjectRestore.SigningConflict("AB:CD", expected), conflict)
    }
}
