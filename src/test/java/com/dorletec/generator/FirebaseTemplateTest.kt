/*
 * Checks that a Firebase-enabled build takes its google_app_id from a google-services.json stored
 * on the device for the app's package, writes it into the APK's resources.arsc, and stops with a
 * BundleValidationException when no file is stored for that package. Data flows from
 * PushServicesStore to FirebaseConfigResolver, which resolves the stored file and returns a config
 * carrying the app id, then to ApkBuilder, whose output ArscTable reads back. A last case checks
 * that template resource ids are found by name in the bundled resource table.
 */
package com.dorletec.generator

import android.app.Application
import app.core.BundleValidationException
import app.core.PushServicesStore
import core.ArscTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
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

/** The template snapshot's resources and the Firebase app id written into a build. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirebaseTemplateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.trailnotes"
    /**
     * firebaseAnalytics switched on is what makes a build look for the stored services file.
     */
    private val config = ApkConfig(appName = "Trail Notes", packageName = pkg, websiteUrl = "https://trail.example",
        growth = GrowthSettings(firebaseAnalytics = true))

    @Test
    fun firebaseAppIdFromTheUploadedServicesFileIsPatchedIntoTheApk() {
        // The first client belongs to another package, so the id must be picked by matching
        // package_name, not by position.
        PushServicesStore.saveGoogleServices(app, pkg, """
            {"project_info":{"project_id":"trail"},"client":[
              {"client_info":{"mobilesdk_app_id":"1:111:android:aaa","android_client_info":{"package_name":"com.other.app"}}},
              {"client_info":{"mobilesdk_app_id":"1:987654321:android:0a1b2c3d","android_client_info":{"package_name":"$pkg"}}}]}
        """.trimIndent())
        val servicesUri = FirebaseConfigResolver.resolveServicesUri(app, config, null)
        // The resolved config is a new one whose growth settings carry the matching client's
        // mobilesdk_app_id.
        val resolved = FirebaseConfigResolver.applyServicesConfig(app, config, servicesUri)
        assertEquals("1:987654321:android:0a1b2c3d", resolved.growth!!.googleAppId)

        val apk = ApkBuilder(app).assemble(resolved, null)
        val arsc = ZipFile(apk).use { it.getInputStream(it.getEntry("resources.arsc")).readBytes() }
        // Exactly one value is stored under string/google_app_id, and it is the applied id.
        assertEquals(listOf("1:987654321:android:0a1b2c3d"), ArscTable(arsc).listEntries("string/google_app_id"))
        // The id slot is filled once: a second patch finds no placeholder left.
        try {
            // Patching bytes that were already patched raises IllegalStateException.
            GoogleAppIdPatcher.patchResourcesArsc(arsc, "1:2:android:3")
            fail("the placeholder should be gone")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("no google_app_id placeholder"))
        }
    }

    @Test
    fun firebaseWithoutAnUploadedServicesFileStopsTheBuild() {
        try {
            // No services file was stored for this package, so resolving fails before any build
            // work.
            FirebaseConfigResolver.resolveServicesUri(app, config.copy(packageName = "com.example.nofile"), null)
            fail("Firebase on without google-services.json must stop the build")
        } catch (e: BundleValidationException) {
            assertTrue(e.message!!.contains("google-services.json is not on this phone"))
        }
    }

    @Test
    fun aFirebaseBuildTakesTheAppIdFromTheUploadedServicesFile() {
        PushServicesStore.saveGoogleServices(app, pkg, """{"client":[{"client_info":{"mobilesdk_app_id":"1:42:android:f1",
            "android_client_info":{"package_name":"$pkg"}}}]}""")
        // Past the app-id check, the build reaches the signing stop that every build reaches here.
        assertThrows(NoSuchAlgorithmException::class.java) { ApkBuilder(app).build(config, null, false) }
        // The APK stays on disk although signing threw; its name joins the app name, with the
        // space as an underscore, and the version.
        val arsc = ZipFile(File(ApkBuilder.outputDir(app), "Trail_Notes_v1.0.0.apk")).use { it.getInputStream(it.getEntry("resources.arsc")).readBytes() }
        assertEquals(listOf("1:42:android:f1"), ArscTable(arsc).listEntries("string/google_app_id"))
        // build runs the same check as resolveServicesUri and fails with the same message for a
        // package with no stored file.
        val e = assertThrows(BundleValidationException::class.java) { ApkBuilder(app).build(config.copy(packageName = "com.example.nofile"), null, false) }
        assertTrue(e.message!!.contains("google-services.json is not on this phone"))
    }

    @Test
    fun templateResourceIdsResolveByName() {
        // Every id loaded by name must equal what ArscTable finds in the same
        // template_resources.arsc.
        val ids = TemplateResourceIds.load(app)
        val table = ArscTable(app.assets.open("template_resources.arsc").use { it.readBytes() })
        assertEquals(table.findId("mipmap/ic_launcher"), ids.icLauncher)
        assertEquals(table.findId("style/Theme.DorleTec.Splash"), ids.themeSplash)
        assertNotEquals(0, ids.requireTvBanner())
        // The top byte of a resource id is its package id, and 0x7f is the app's own package.
        assertEquals(0x7f, ids.filePaths ushr 24)
        // With immersive kiosk on, selectTheme picks the fullscreen theme.
        assertEquals(ids.themeFullscreen, ids.selectTheme(config.copy(enableImmersiveKiosk = true)))
        assertEquals(5, table.listEntries("mipmap/ic_launcher").size)
    }
}
