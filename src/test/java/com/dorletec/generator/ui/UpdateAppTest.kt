/*
 * Tests UpdateAppActivity, the list of the user's apps, over records saved through
 * LocalStorageManager before launch. builtApk writes, via TestApks, an APK whose manifest names
 * the given package with version code 3 and version "1.0.2", plus a config and a small site, so
 * recovery can read all of these back. Rows are found by their tag, which holds the package name.
 * wizardIntent waits for the next started activity, which carries edit_project ("kind:id") and
 * edit_apk_path. The tests cover opening by package, recovering from an APK alone, a missing APK
 * whose picked replacement is refused, and the labels on a row.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.core.HostTestSupport
import com.dorletec.generator.cloud.CloudProjects
import com.dorletec.generator.cloud.CloudRules
import com.dorletec.generator.data.GeneratedAppData
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.TestApks
import com.dorletec.generator.data.ZipProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateAppTest {

    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()
    /**
     * Built over the same application context the activity uses, so saves made here are what the
     * activity loads.
     */
    private val lsm = LocalStorageManager(ctx)

    /**
     * Advances the main looper clock by 100 ms, so tasks posted with short delays run as well.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** An APK as the builder makes it for [pkg]: manifest, config and a one-page site. */
    private fun builtApk(name: String, pkg: String): File = TestApks.write(File(ctx.filesDir, name), mapOf(
        "AndroidManifest.xml" to TestApks.manifest(pkg, 3, "1.0.2"),
        "assets/config.json" to """{"appName":"Shop","appMode":"zip"}""".toByteArray(),
        "assets/www/index.html" to "<h1>Shop</h1>".toByteArray(),
        "assets/www/app.js" to "go()".toByteArray(),
    ))

    /**
     * The extras lambda runs on the launch intent; the default adds none.
     */
    private fun launch(extras: Intent.() -> Unit = {}): UpdateAppActivity =
        Robolectric.buildActivity(UpdateAppActivity::class.java, Intent(ctx, UpdateAppActivity::class.java).apply(extras))
            .setup().get()

    /**
     * Rows load in the background, so this waits until a view tagged with the package exists
     * before returning it.
     */
    private fun row(activity: UpdateAppActivity, pkg: String): View {
        HostTestSupport.waitFor("row of $pkg") { HostTestSupport.allViews(activity.window.decorView).any { it.tag == pkg } }
        return HostTestSupport.allViews(activity.window.decorView).first { it.tag == pkg }
    }

    private fun wizardIntent(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity hands each intent out once, so the one found is kept in next and
        // returned.
        HostTestSupport.waitFor("the wizard") { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun openPackageFromMyAppsOpensTheReadyProjectInTheWizardWithItsApkWhenAFileIsOnlyThere() {
        // Only the file's existence matters; its contents are never read as a ZIP.
        val zip = File(ctx.filesDir, "site.zip").apply { writeText("zip") }
        val apk = builtApk("shop-last.apk", "com.ex.shop")
        // The custom icon was picked from a file that is gone: the wizard gets the APK to take it from.
        lsm.saveZipProject(ZipProject(id = "p1", appName = "Shop", packageName = "com.ex.shop", appVersion = "1.0.2",
            zipFilePath = zip.absolutePath, lastApkPath = apk.absolutePath,
            configJson = """{"appName":"Shop","packageName":"com.ex.shop","customIconUri":"file:///gone/icon.png"}"""))

        // The open_package extra makes the activity open that app directly, with no row click.
        val activity = launch { putExtra("open_package", "com.ex.shop") }
        val started = wizardIntent(activity)

        assertEquals(com.dorletec.generator.MainActivity::class.java.name, started.component!!.className)
        assertEquals("zip:p1", started.getStringExtra("edit_project"))
        // The APK path is passed along so the wizard can take the icon from it, because the file
        // named by customIconUri is gone.
        assertEquals(apk.absolutePath, started.getStringExtra("edit_apk_path"))
        assertEquals(listOf("com.ex.shop"), activity.entries.map { it.packageName })
    }

    @Test
    fun anAppKnownOnlyByItsApkIsRecoveredIntoAProjectAndOpened() {
        val apk = builtApk("shop.apk", "com.ex.shop")
        // Only a generated-app record exists: no project, so the row offers recovery from the APK.
        lsm.saveGeneratedApp(GeneratedAppData(id = "g1", appName = "Shop", packageName = "com.ex.shop",
            filePath = apk.absolutePath, fileName = "shop.apk"))
        val activity = launch()
        val row = row(activity, "com.ex.shop")
        assertTrue(HostTestSupport.texts(row).contains("App (APK only) · APK only"))

        row.performClick()
        // The click rebuilds a ZIP project from the APK and reports it. The APK written by
        // TestApks is unsigned, so the report notes that the signing key is unknown.
        HostTestSupport.waitFor("the report") { HostTestSupport.dialogTexts().contains("Project recovered") }
        assertTrue(HostTestSupport.dialogTexts().contains(
            "Shop (com.ex.shop) is back in your apps.\n• The APK is not signed, so its signing key is unknown."))
        val restored = lsm.findZipProjectByPackage("com.ex.shop")!!
        // The recovered project's ZIP was actually written to disk.
        assertTrue(File(restored.zipFilePath).isFile)
        // The list now shows the recovered ZIP project.
        HostTestSupport.waitFor("the reloaded row") {
            HostTestSupport.texts(activity.window.decorView).any { it.startsWith("ZIP project · v1.0.2") }
        }

        (HostTestSupport.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the report opens the wizard on the recovered project, with the original APK.
        val started = wizardIntent(activity)
        assertEquals("zip:${restored.id}", started.getStringExtra("edit_project"))
        assertEquals(apk.absolutePath, started.getStringExtra("edit_apk_path"))
    }

    @Test
    fun aMissingApkAsksForTheFileAndAPickedApkOfAnotherAppIsRefused() {
        // The saved path lies under a folder that is never created, so the APK counts as missing.
        lsm.saveGeneratedApp(GeneratedAppData(id = "g1", appName = "Shop", packageName = "com.ex.shop",
            filePath = File(ctx.filesDir, "gone/shop.apk").absolutePath, fileName = "shop.apk"))
        val activity = launch()
        row(activity, "com.ex.shop").performClick()
        HostTestSupport.waitFor("the not-found dialog") { HostTestSupport.dialogTexts().contains("APK not found") }
        assertTrue(HostTestSupport.dialogTexts().contains(
            "shop.apk is no longer where it was saved. Pick the APK file to recover the project."))

        (HostTestSupport.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The confirm button opens the system document picker and waits for a result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val other = builtApk("other.apk", "com.ex.other")
        // The returned file is an APK built for a different package.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(other)))

        HostTestSupport.waitFor("the error") { HostTestSupport.dialogTexts().contains("Could not recover") }
        assertTrue(HostTestSupport.dialogTexts().contains("This APK belongs to com.ex.other, not to com.ex.shop."))
        // The mismatch is refused before anything is saved, so no project exists for the package.
        assertNull(lsm.findZipProjectByPackage("com.ex.shop"))
    }

    @Test
    fun rowsShowKindVersionMissingSourceAndCloudMarks() {
        lsm.saveZipProject(ZipProject(id = "p1", appName = "Shop", packageName = "com.ex.shop", appVersion = "2.0",
            zipFilePath = File(ctx.filesDir, "gone.zip").absolutePath, configJson = "{}"))
        // A recorded lastError in the project's cloud state makes the row add "cloud save failed".
        CloudProjects.updateState(ctx, "zip:p1") { it.copy(location = CloudRules.Location.PHONE_AND_CLOUD, lastError = "quota") }
        val activity = launch()

        val texts = HostTestSupport.texts(row(activity, "com.ex.shop"))
        // The subtitle joins kind, "v" plus version, then the flags, separated by " · ".
        assertEquals(listOf("Shop", "ZIP project · v2.0 · source missing · cloud save failed"), texts)
        assertEquals("Website", UpdateAppActivity.modeLabel(ctx, com.dorletec.generator.data.AppProjectIndex.Mode.WEBSITE))
        idle()
    }
}
