/*
 * Assembles a generated app's APK, builds its App Bundle from it, and opens the unsigned .aab left
 * on disk to check the manifest, resource table, assets, launcher icon and TV banner. Every case
 * goes through unsignedBundle: assemble, call buildBundle, expect the signing exception, then open
 * the one file in generated_bundles. Native graphics mode makes BitmapFactory decode real pixels,
 * so image sizes can be asserted.
 */
package com.dorletec.generator

import android.app.Application
import android.graphics.BitmapFactory
import com.dorletec.generator.ui.templates.ShadowAssetDirListing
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipFile

/** The App Bundle (.aab) of a generated app, built from its assembled APK. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], shadows = [ShadowAssetDirListing::class])
class BundleBuilderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val config = ApkConfig(
        appName = "Trail Notes", packageName = "com.example.trailnotes", websiteUrl = "https://trail.example/app",
    )

    /** Builds the bundle; signing stops at ApkSigner's blanked algorithm name, leaving the unsigned .aab. */
    private fun unsignedBundle(config: ApkConfig): ZipFile {
        // The second argument to assemble is passed as null in every build here.
        val apk = ApkBuilder(app).assemble(config, null)
        try {
            BundleBuilder(app).buildBundle(config, apk)
            fail("signing should not succeed with a blank algorithm name")
        } catch (e: NoSuchAlgorithmException) {
            // Checking the message keeps some other NoSuchAlgorithmException from passing as the
            // expected stop.
            assertTrue(e.message!!.contains("not available"))
        }
        // single() fails unless exactly one file sits in generated_bundles, which ties each case
        // to one bundle build.
        return ZipFile(File(app.getExternalFilesDir(null), "generated_bundles").listFiles()!!.single())
    }

    /**
     * Reads an entry whole; an absent entry raises with its name rather than failing later on a
     * null stream.
     */
    private fun ZipFile.bytes(name: String) = getInputStream(getEntry(name) ?: error("no $name")).use { it.readBytes() }

    /**
     * ISO_8859_1 maps every byte to one char, so plain text inside binary protobuf data can be
     * searched without decoding errors.
     */
    private fun ByteArray.has(text: String) = String(this, Charsets.ISO_8859_1).contains(text)

    @Test
    fun bundleHoldsTheManifestResourcesAndAssets() {
        unsignedBundle(config).use { aab ->
            assertTrue(aab.bytes("BundleConfig.pb").has("1.18.1"))
            val manifest = aab.bytes("base/manifest/AndroidManifest.xml")
            assertTrue(manifest.has("com.example.trailnotes") && manifest.has("Trail Notes"))
            // The resource table carries the app's package in place of the template's.
            val resources = aab.bytes("base/resources.pb")
            // Both checks together show the package was replaced in the table, not just added next
            // to the template's.
            assertTrue(resources.has("com.example.trailnotes"))
            assertFalse(resources.has("com.dorletec.template"))
            assertEquals("Trail Notes", JSONObject(String(aab.bytes("base/assets/config.json"))).getString("appName"))
            val icon = aab.bytes("base/res/mipmap-xxxhdpi-v4/ic_launcher.png")
            // The xxxhdpi launcher icon decodes to 192 pixels wide.
            assertEquals(192, BitmapFactory.decodeByteArray(icon, 0, icon.size).width)
            // The template ships no pre-compiled code, so the bundle has no dex.
            assertTrue(aab.entries().asSequence().none { it.name.startsWith("base/dex/") })
        }
    }

    @Test
    fun androidTvBuildsGetARenderedBanner() {
        // The template's own banner is read from assets so the built one can be compared byte for
        // byte.
        val templateBanner = app.assets.open("template_bundle/base/res/drawable-xhdpi-v4/appmint_tv_banner.png").use { it.readBytes() }
        unsignedBundle(config.copy(enableAndroidTv = true)).use { aab ->
            val banner = aab.bytes("base/res/drawable-xhdpi-v4/appmint_tv_banner.png")
            val bitmap = BitmapFactory.decodeByteArray(banner, 0, banner.size)
            assertEquals(320, bitmap.width)
            assertEquals(180, bitmap.height)
            // A 320×180 banner whose bytes differ from the template's was rendered for this app
            // rather than copied.
            assertFalse(banner.contentEquals(templateBanner))
            assertNotNull(aab.getEntry("base/manifest/AndroidManifest.xml"))
        }
    }
}
