/*
 * Exercises ApkBuilder under Robolectric with native graphics so real PNGs can be decoded. The
 * main path builds an APK with assemble, then reads parts of the resulting zip back: the binary
 * manifest, assets/config.json and the launcher icon. A second path calls build, which goes on to
 * signing, and the unsigned APK it leaves behind is checked. Shared helpers build the same
 * ApkConfig each time, and each test creates its own ApkBuilder. The remaining tests check that an
 * unreadable custom icon stops assembly and that ApkConfigChecker rejects an APK whose config
 * entry was removed.
 */
package com.dorletec.generator

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import com.dorletec.generator.data.BinaryManifestReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipFile

/** Building a generated app's APK from its settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApkBuilderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun iconUri(): String {
        val file = File(app.filesDir, "picked_icon.png")
        javaClass.getResourceAsStream("/apk/icon.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file).toString()
    }

    /**
     * Camera is the only permission switched on here, so the manifest and config.json checks below
     * look for CAMERA and permCamera.
     */
    private fun config() = ApkConfig(
        appName = "Trail Notes",
        packageName = "com.example.trailnotes",
        websiteUrl = "https://trail.example/app",
        customIconUri = iconUri(),
        permissions = AppPermissions(camera = true),
    )

    /**
     * Reads a whole zip entry into memory. A missing entry fails with "no <name>" instead of a
     * null stream, so the error names the entry.
     */
    private fun entry(apk: File, name: String): ByteArray =
        ZipFile(apk).use { zip -> zip.getInputStream(zip.getEntry(name) ?: error("no $name")).readBytes() }

    @Test
    fun configBuildsAnApkWhoseManifestAndConfigReadBack() {
        val apk = ApkBuilder(app).assemble(config(), null)

        // The manifest inside an APK is binary XML, not text, so it is parsed with
        // BinaryManifestReader before its attributes can be compared.
        val manifest = BinaryManifestReader.parse(entry(apk, "AndroidManifest.xml"))
        assertEquals("com.example.trailnotes", manifest.getStringAttr("package"))
        val application = manifest.findChild("application")!!
        assertEquals("Trail Notes", application.getStringAttr("label"))
        val permissions = manifest.findAllByTag("uses-permission").map { it.getStringAttr("name") }
        assertTrue(permissions.containsAll(listOf("android.permission.INTERNET", "android.permission.CAMERA")))
        val activities = application.findAllByTag("activity").map { it.getStringAttr("name") }
        // The activity list is passed as the assertion message, so a failure shows which activity
        // names were actually present.
        assertTrue(activities.toString(), "com.dorletec.template.SplashActivity" in activities)
        val launcher = application.findAllByTag("activity").first { it.getStringAttr("name") == "com.dorletec.template.SplashActivity" }
        assertTrue(launcher.findAllByTag("category").any { it.getStringAttr("name") == "android.intent.category.LAUNCHER" })

        // config.json is plain UTF-8 JSON in the APK's assets; the booleans in it mirror the
        // config, as with permCamera for permissions.camera.
        val json = JSONObject(String(entry(apk, "assets/config.json")))
        assertEquals("https://trail.example/app", json.getString("websiteUrl"))
        assertEquals("Trail Notes", json.getString("appName"))
        assertTrue(json.getBoolean("permCamera"))

        // The picked icon is rendered into the template's launcher icon at each density.
        val iconBytes = entry(apk, "res/mipmap-xxxhdpi-v4/ic_launcher.png")
        // Decoding proves the entry is a real image. The xxxhdpi bucket is checked for a
        // 192-pixel-wide bitmap.
        val icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size)
        assertEquals(192, icon.width)
        // The template APK is an asset stream rather than a file, so its own icon at the same
        // entry path is found by walking it with ZipInputStream. Bytes that differ from it show
        // that the picked icon replaced the template's icon.
        val templateIcon = app.assets.open(ApkBuilder.TEMPLATE_APK).use { it.readBytes() }
        assertFalse(iconBytes.contentEquals(
            java.util.zip.ZipInputStream(templateIcon.inputStream()).use { zin ->
                generateSequence { zin.nextEntry }.first { it.name == "res/mipmap-xxxhdpi-v4/ic_launcher.png" }
                zin.readBytes()
            }))
        // The template's own bridge script ships alongside the config.
        assertNotNull(entry(apk, "assets/native-bridge.js"))
        // Passing here means a normally assembled APK has its config entry; the last test shows
        // the failing case.
        unnamed.ApkConfigChecker.checkConfigPresent(apk)
    }

    @Test
    fun signingStopsAtTheBlankedAlgorithmName() {
        // ApkSigner's algorithm names are blank in this copy, so a build stops at signing with
        // the platform's own error (the per-app key derivation asks for algorithm "").
        val builder = ApkBuilder(app)
        try {
            builder.build(config(), null, false)
            fail("signing should not succeed with a blank algorithm name")
        } catch (e: NoSuchAlgorithmException) {
            assertTrue(e.message!!.contains("not available"))
        }
        // The assembled, unsigned APK is left in place.
        assertTrue(File(ApkBuilder.outputDir(app), "Trail_Notes_v1.0.0.apk").isFile)
    }

    @Test
    fun aCustomIconThatCannotBeReadStopsTheBuild() {
        // The file has a .png name but holds text, so only an attempt to decode it can reject it.
        // The expected IconDecodeException message names the file.
        val notImage = File(app.filesDir, "notes.png").apply { writeText("not an image") }
        try {
            ApkBuilder(app).assemble(config().copy(customIconUri = Uri.fromFile(notImage).toString()), null)
            fail("a custom icon that cannot be read must not be replaced by another icon")
        } catch (e: app.core.IconGenerator.IconDecodeException) {
            assertTrue(e.message!!.contains(notImage.name))
        }
    }

    @Test
    fun anApkWithoutConfigIsRejected() {
        val apk = ApkBuilder(app).assemble(config(), null)
        val stripped = File(app.cacheDir, "stripped.apk")
        // Copies the assembled APK entry by entry, leaving out only assets/config.json. New
        // ZipEntry objects are built from the name alone, so the copy gets default entry settings.
        java.util.zip.ZipOutputStream(stripped.outputStream()).use { out ->
            ZipFile(apk).use { zip ->
                zip.entries().asSequence().filter { it.name != "assets/config.json" }.forEach {
                    out.putNextEntry(java.util.zip.ZipEntry(it.name)); zip.getInputStream(it).copyTo(out); out.closeEntry()
                }
            }
        }
        try {
            // For a missing entry, checkConfigPresent throws IllegalStateException, and its
            // message names assets/config.json.
            unnamed.ApkConfigChecker.checkConfigPresent(stripped)
            fail("an APK without assets/config.json must be rejected")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("assets/config.json"))
        }
    }
}
