/*
 * Tests "Rebuild APK" in ZipApkUpdaterActivity and SingleHtmlUpdaterActivity. Signing cannot
 * finish here, so each rebuild ends in a "Build failed" dialog whose message starts "The APK could
 * not be built:" and contains "not available". The unsigned APK is still left in
 * ApkBuilder.outputDir as "<appName>_v<appVersion>.apk". The tests open that file to check which
 * page went into assets/www/index.html. They also check that a failed build records nothing: no
 * generated app, and buildCount stays 0.
 */
package com.dorletec.generator.ui

import android.net.Uri
import app.core.HostTestSupport
import com.dorletec.generator.ApkBuilder
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ProjectRestore
import com.dorletec.generator.data.ProjectSaver
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.data.TestApks
import com.dorletec.generator.data.ZipProject
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The updaters' "Rebuild APK": every build stops at signing (blanked algorithm name, hidden text). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdaterRebuildTest {

    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()
    private val lsm = LocalStorageManager(ctx)

    /**
     * Waits until "Build failed" shows among the dialog texts, then returns all of them so the
     * caller can check the message.
     */
    private fun awaitFailureDialog(): List<String> {
        HostTestSupport.waitFor("the failure dialog") { "Build failed" in HostTestSupport.dialogTexts() }
        return HostTestSupport.dialogTexts()
    }

    @Test
    fun rebuildingAZipProjectPacksItsZipThenStopsAtSigningWithTheFailureDialog() {
        // The ZIP lives under zip_projects. Its parent folder is created before the stream opens
        // the file.
        val zip = File(ctx.filesDir, "zip_projects/z1.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("index.html")); it.write("<h1>v2</h1>".toByteArray()); it.closeEntry() }
        // selectedZipUri names the stored ZIP as a file URI, which is where the rebuild reads the
        // site from.
        val config = ApkConfig(appName = "Shop", packageName = "com.ex.shop", appVersion = "2.0", appMode = "offline", selectedZipUri = Uri.fromFile(zip).toString())
        lsm.saveZipProject(ZipProject(id = "z1", appName = "Shop", packageName = "com.ex.shop", appVersion = "2.0", configJson = Gson().toJson(config), zipFilePath = zip.absolutePath))
        val activity = Robolectric.buildActivity(ZipApkUpdaterActivity::class.java).setup().get()

        // Only one project is listed, so the first "Rebuild APK" text found is its button.
        HostTestSupport.viewWithText(activity.window.decorView, "Rebuild APK").performClick()

        assertTrue(awaitFailureDialog().any { it.startsWith("The APK could not be built:") && "not available" in it })
        // The output name comes from appName and appVersion: "Shop" and "2.0" give Shop_v2.0.apk.
        val apk = File(ApkBuilder.outputDir(ctx), "Shop_v2.0.apk")
        ZipFile(apk).use { assertEquals("<h1>v2</h1>", String(it.getInputStream(it.getEntry("assets/www/index.html")).readBytes())) }
        assertTrue(lsm.getGeneratedApps().isEmpty())
        // The failed build is not counted.
        assertEquals(0, lsm.getZipProjectById("z1")!!.buildCount)
    }

    @Test
    fun rebuildingAnHtmlProjectStopsAtSigningAndAProjectWithoutSettingsIsRefused() {
        val config = ApkConfig(appName = "Page", packageName = "com.ex.page", appVersion = "1.1")
        // h1 has saved settings and updatedAt 2. h2, next, has none and updatedAt 1, so with
        // newest first h1's button comes first.
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h1", appName = "Page", packageName = "com.ex.page", appVersion = "1.1", configJson = Gson().toJson(config), updatedAt = 2))
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h2", appName = "Bare", packageName = "com.ex.bare", appVersion = "1.0", updatedAt = 1))
        val activity = Robolectric.buildActivity(SingleHtmlUpdaterActivity::class.java).setup().get()
        // Waits for both rows, since the list loads in the background.
        HostTestSupport.waitFor("the list") { HostTestSupport.texts(activity.window.decorView).count { it == "Rebuild APK" } == 2 }
        val buttons = HostTestSupport.allViews(activity.window.decorView).filter { it is android.widget.TextView && it.text.toString() == "Rebuild APK" }

        // The second button belongs to h2: without a configJson it is refused with a toast and
        // nothing is built.
        buttons[1].performClick()
        assertEquals("This project has no saved settings to rebuild from.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        buttons[0].performClick()
        assertTrue(awaitFailureDialog().any { it.startsWith("The APK could not be built:") && "not available" in it })
        // Even though signing failed, Page_v1.1.apk exists.
        assertTrue(File(ApkBuilder.outputDir(ctx), "Page_v1.1.apk").isFile)
        assertEquals(0, lsm.getSingleHtmlProjectById("h1")!!.buildCount)
    }

    @Test
    fun rebuildingAnHtmlProjectSavedByTheBuilderOrRecoveredFromAnApkPacksItsPage() {
        // The builder's config names the picked page itself; the recovered one names no site.
        val picked = File(ctx.cacheDir, "picked/page.html").apply { parentFile!!.mkdirs(); writeText("<h1>saved</h1>") }
        // The builder's save path: the config names the picked page file itself through
        // selectedZipUri.
        ProjectSaver.saveHtmlProject(ctx, lsm, null, ApkConfig(appName = "Saved", packageName = "com.ex.saved", appVersion = "1.0",
            appMode = "offline", selectedZipUri = Uri.fromFile(picked).toString()), "", null, picked, false, "page.html")
        // Recovery from an APK of version "1.3" yields a project "Found" whose page comes from the
        // APK's own assets.
        ProjectRestore.restore(ctx, TestApks.write(File(ctx.cacheDir, "found.apk"), mapOf(
            "AndroidManifest.xml" to TestApks.manifest("com.ex.found", 3, "1.3"),
            "assets/config.json" to """{"appName":"Found","appMode":"offline"}""".toByteArray(),
            "assets/www/index.html" to "<h1>found</h1>".toByteArray())), "")
        val activity = Robolectric.buildActivity(SingleHtmlUpdaterActivity::class.java).setup().get()
        HostTestSupport.waitFor("the list") { HostTestSupport.texts(activity.window.decorView).count { it == "Rebuild APK" } == 2 }

        for (button in HostTestSupport.allViews(activity.window.decorView).filter { it is android.widget.TextView && it.text.toString() == "Rebuild APK" }) {
            // Dismissing the earlier dialog first means the wait below ends on this button's
            // dialog, not on one still showing "Build failed" from the last click.
            HostTestSupport.latestDialog()?.dismiss()
            button.performClick()
            HostTestSupport.waitFor("the failure dialog") { HostTestSupport.latestDialog()?.isShowing == true && "Build failed" in HostTestSupport.dialogTexts() }
        }
        // Each output holds its own page: the saved project's picked file and the recovered
        // project's page from its APK.
        for ((apk, page) in listOf("Saved_v1.0.apk" to "<h1>saved</h1>", "Found_v1.3.apk" to "<h1>found</h1>")) {
            ZipFile(File(ApkBuilder.outputDir(ctx), apk)).use { assertEquals(page, String(it.getInputStream(it.getEntry("assets/www/index.html")).readBytes())) }
        }
    }
}
