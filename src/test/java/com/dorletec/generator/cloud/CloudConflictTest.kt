/*
 * Robolectric tests for conflicts and downloads between phone projects and the CloudStandIn cloud.
 * changedOnBothSides stores zip project z1 on the phone and cloud app a1, whose manifest differs
 * from the phone's recorded base. CloudSync.syncAndReplace therefore asks in an AlertDialog which
 * copy to keep. The tests press each button and check the open callback, baseSha and pending sync.
 * The last two tests build a cloud app with hiddenLayoutApp and check that
 * CloudProjectImporter.redownload and downloadApp link the imported project to a1.
 */
package com.dorletec.generator.cloud

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.CloudStandIn
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CloudConflictTest {
    /**
     * BASE_SHA is the manifest the phone last synced from and CLOUD_SHA the cloud's current one;
     * that they differ is what raises the conflict.
     */
    private val BASE_SHA = "1".repeat(64)
    private val CLOUD_SHA = "2".repeat(64)
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    /**
     * Runnables handed to WorkManager's executor collect here and are never run, so work queued by
     * a sync stays queued.
     */
    private val parked = ArrayList<Runnable>()

    @Before fun setUp() {
        cloud = CloudTestSupport.start(ctx)
        // Clears the instance left by an earlier test so WorkManager.initialize can run again.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executor { parked += it }).build())
    }
    @After fun tearDown() { cloud.close(); CloudSession.cachedPrefs = null }

    /**
     * Polls [done] for up to 5 seconds, sleeping 20 ms and advancing the main looper 100 ms per
     * turn so background sync and posted UI steps both progress; on timeout, the assertion message
     * lists every logged request.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue("$what; requests=${cloud.log}", done())
    }

    /**
     * Text of a view in the latest AlertDialog, or null when there is no such dialog or view.
     */
    private fun dialogText(id: Int) =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.widget.TextView>(id)?.text?.toString()

    /** A project kept in the cloud, edited on this phone, whose cloud copy changed on another phone. */
    private fun changedOnBothSides(): String {
        val zip = File(ctx.filesDir, "zip_projects/z1.zip").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(80, 75, 5, 6) + ByteArray(18)) }
        LocalStorageManager(ctx).saveZipProject(ZipProject(id = "z1", appName = "Shop", packageName = "com.ex.shop",
            zipFilePath = zip.absolutePath, zipFileName = "shop.zip", configJson = "{}"))
        val acct = CloudTestSupport.signIn(ctx)
        // The settings blob is stored under the SHA-256 of its bytes, which is how the cloud app's
        // file list points to it.
        val settings = """{"type":"zip","record":{"id":"z1","appName":"Shop"}}""".toByteArray()
        // Lower-case hex, two digits per byte, giving 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(settings).joinToString("") { "%02x".format(it) }
        cloud.blobs[sha] = settings
        // Cloud app a1 belongs to the signed-in user, names zip:z1 as its phone id and reports
        // CLOUD_SHA as its manifest.
        cloud.apps["a1"] = CloudStandIn.App("a1", acct.userId, "zip:z1", "/v1").apply {
            name = "Shop"; kind = "zip"; manifestSha = CLOUD_SHA; updatedAt = System.currentTimeMillis()
            files = mapOf("appmint/project.json" to (sha to settings.size.toLong()))
        }
        // The phone's state has the project on phone and cloud, linked to a1, based on BASE_SHA
        // and with no files recorded in lastSaved.
        CloudProjects.updateState(ctx, "zip:z1") {
            it.copy(location = CloudRules.Location.PHONE_AND_CLOUD, owner = acct.userId, cloudId = "a1", baseSha = BASE_SHA, lastSaved = emptyMap())
        }
        return "zip:z1"
    }

    /**
     * Hosts the dialog in a bare AppCompatActivity, starts syncAndReplace and waits for the
     * conflict question; the array's single flag turns true only if the open callback runs.
     */
    private fun openProject(localId: String): BooleanArray {
        val opened = BooleanArray(1)
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CloudSync.syncAndReplace(a, localId, "Shop") { opened[0] = true }
        waitFor("conflict asked") { dialogText(android.R.id.message)?.startsWith("The cloud copy was changed") == true }
        return opened
    }

    @Test fun conflictKeepThisPhonesVersion() {
        val localId = changedOnBothSides()
        val opened = openProject(localId)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs what the button click posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The phone's copy stays, now based on the cloud's latest manifest, and a save is queued.
        assertTrue(opened[0])
        // Keeping the phone's version takes the cloud's current manifest as the new base.
        assertEquals(CLOUD_SHA, CloudProjects.getState(ctx, localId).baseSha)
        // The phone's copy still has to reach the cloud, so a sync is left pending for it.
        assertTrue(CloudSync.hasPendingSync(ctx, localId))
    }

    @Test fun conflictUseTheCloudVersionStopsAtTheHiddenRecordKey() {
        val localId = changedOnBothSides()
        val opened = openProject(localId)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The cloud copy downloads, but its record id is read under a blanked key (hidden text,
        // left as it is), so the import is refused and the phone's copy is kept.
        waitFor("download reported") { dialogText(android.R.id.message)?.startsWith("“Shop” couldn't be downloaded") == true }
        assertEquals("“Shop” couldn't be downloaded: This cloud copy's settings could not be read.", dialogText(android.R.id.message))
        // A blob GET shows the download itself took place before the import was refused.
        assertTrue(cloud.log.any { it.startsWith("GET /blobs/") })
        // The open callback never ran and baseSha kept its old value, so nothing from the failed
        // download was applied.
        assertFalse(opened[0])
        assertEquals(BASE_SHA, CloudProjects.getState(ctx, localId).baseSha)
    }

    /** A cloud app in the hidden layout, saved from the phone project [localId]. */
    private fun hiddenLayoutApp(acct: CloudSession.Account, localId: String): app.core.CloudApp {
        // Each file's text is stored as a blob under its SHA-256, and the map becomes path to
        // (sha, size), the form the cloud app's file list uses.
        val files = mapOf(".appmint/project.json" to """{"name":"Shop"}""", "app/index.html" to "<html></html>").mapValues { (_, text) ->
            val bytes = text.toByteArray()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            cloud.blobs[sha] = bytes
            sha to bytes.size.toLong()
        }
        // Cloud app a1 records [localId] as the phone id it was saved from.
        cloud.apps["a1"] = CloudStandIn.App("a1", acct.userId, localId, "/v1").apply { name = "Shop"; kind = "zip"; this.files = files }
        // The matching CloudApp summary that downloadApp takes, tied to the stored app by id a1
        // and [localId].
        return app.core.CloudApp("a1", localId, "Shop", "zip", 0, 0, 0, 0, null, false, null, null)
    }

    @Test fun redownloadUnderANewIdLinksTheImportedProject() {
        val acct = CloudTestSupport.signIn(ctx)
        hiddenLayoutApp(acct, "zip:z1")
        // The phone holds no record z1 any more, so the import gives the project a new id.
        CloudProjects.updateState(ctx, "zip:z1") { it.copy(location = CloudRules.Location.CLOUD_ONLY, owner = acct.userId, cloudId = "a1") }
        val ref = CloudProjectImporter.redownload(ctx, acct, "zip:z1")
        // The imported project gets a key other than zip:z1.
        assertFalse(ref.key == "zip:z1")
        val state = CloudProjects.getState(ctx, ref.key)
        assertEquals("a1", state.cloudId)
        // cloudLocalId keeps the phone id the cloud app was saved from, while cloudId links the
        // new key to a1.
        assertEquals("zip:z1", state.cloudLocalId)
        // Both downloaded files are recorded as last saved, so the new project starts out matching
        // the cloud.
        assertEquals(setOf(".appmint/project.json", "app/index.html"), state.lastSaved?.keys)
    }

    @Test fun downloadingACloudAppLinksItAndADownloadAgainReplacesIt() {
        val acct = CloudTestSupport.signIn(ctx)
        val app = hiddenLayoutApp(acct, "zip:elsewhere")
        // No phone project exists under zip:elsewhere, so the download creates one and links it.
        val ref = CloudProjectImporter.downloadApp(ctx, acct, app)
        assertEquals("a1", CloudProjects.getState(ctx, ref.key).cloudId)
        // A second download returns the same ref, replacing the linked project rather than adding
        // another.
        assertEquals(ref, CloudProjectImporter.downloadApp(ctx, acct, app))
    }
}
