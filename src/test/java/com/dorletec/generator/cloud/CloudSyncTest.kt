package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import app.core.CloudGate
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    /** Workers wait here instead of running, so queued saves stay queued. */
    private val parked = ArrayList<Runnable>()

    @Before fun setUp() {
        cloud = CloudTestSupport.start(ctx)
        // Each test gets its own WorkManager (the library keeps one per process).
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executor { parked += it }).build())
    }
    @After fun tearDown() { cloud.close(); CloudSession.cachedPrefs = null }

    private fun zipProject(): String {
        val zip = File(ctx.filesDir, "zip_projects/z1.zip").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(80, 75, 5, 6) + ByteArray(18)) }
        LocalStorageManager(ctx).saveZipProject(ZipProject(id = "z1", appName = "Shop", packageName = "com.ex.shop",
            zipFilePath = zip.absolutePath, zipFileName = "shop.zip", configJson = "{}"))
        return "zip:z1"
    }

    @Test
    fun backingUpAProjectPacksItAndStopsAtTheHiddenDigestFormat() {
        val localId = zipProject()
        val acct = CloudTestSupport.signIn(ctx)
        CloudProjects.updateState(ctx, localId) { it.copy(location = CloudRules.Location.PHONE_AND_CLOUD) }

        val pack = CloudProjectImporter.buildPack(ctx, com.dorletec.generator.data.AppProjectIndex.RecordRef.parse(localId)!!)!!
        // sanitizeFileName's pattern is blanked (hidden text, left as it is): the empty pattern
        // matches between every character, so "shop.zip" is stored as "_s_h_o_p_._z_i_p_.zip".
        assertEquals(listOf("appmint/project.json", "source/_s_h_o_p_._z_i_p_.zip"), pack.sources.map { it.path })
        assertTrue(pack.missing.isEmpty())

        // computeStreamSignature formats each digest byte with a blanked format string (hidden
        // text, left as it is), so every file's sha256 is empty: the cloud asks for a blob it
        // cannot check, the upload is refused and the save ends failed, with the error recorded.
        val sigs = CloudProjectImporter.computeSignatures(ctx, pack)
        assertTrue(sigs.values.all { it.sha256.isEmpty() && it.size > 0 })
        val result = CloudSync.saveProjectAs(ctx, localId, acct)
        assertTrue(result is CloudSync.SaveResult.Failed)
        assertEquals("bad_blob", (result as CloudSync.SaveResult.Failed).error.code)
        assertEquals("bad_blob", CloudProjects.getState(ctx, localId).lastErrorCode)
        assertTrue(cloud.log.contains("POST /v1/apps/zip:z1/prepare"))
        assertTrue(cloud.appsOf(acct.userId).isEmpty())
    }

    @Test
    fun onlyTheOwningSignedInAccountMaySave() {
        val localId = zipProject()
        // Phone-only apps and a cloud turned off are skipped without a call.
        assertTrue(CloudSync.saveProject(ctx, localId) is CloudSync.SaveResult.Skipped)
        CloudProjects.updateState(ctx, localId) { it.copy(location = CloudRules.Location.PHONE_AND_CLOUD, owner = "someone-else") }

        val signedOut = CloudSync.saveProject(ctx, localId) as CloudSync.SaveResult.Failed
        assertEquals("signed_out", signedOut.error.code)
        assertEquals("Please sign in to use Skyline Vault.", CloudProjects.getState(ctx, localId).lastError)

        CloudTestSupport.signIn(ctx)
        val other = CloudSync.saveProject(ctx, localId) as CloudSync.SaveResult.Failed
        assertEquals("other_account", other.error.code)

        CloudGate.storeEnabled(ctx, false)
        assertTrue(CloudSync.saveProject(ctx, localId) is CloudSync.SaveResult.Skipped)
        assertTrue(cloud.log.none { it.contains("/apps/") })
    }

    @Test
    fun aQueuedSaveCanBeCancelled() {
        val localId = zipProject()
        CloudSync.enqueueSync(ctx, localId)
        assertTrue(CloudSync.hasPendingSync(ctx, localId))
        CloudSync.cancelSync(ctx, localId)
        assertFalse(CloudSync.hasPendingSync(ctx, localId))
    }

    @Test
    fun uploadsGoOncePerMissingHash() {
        val sigs = mapOf("a" to FileSig("h1", 1), "b" to FileSig("h1", 1), "c" to FileSig("h2", 2))
        assertEquals(listOf("h1" to "a", "h2" to "c"), CloudRules.uploadsFor(listOf("h1", "h2", "h1", "h9"), sigs))
        assertTrue(CloudRules.needsUpload(CloudRules.Location.PHONE_AND_CLOUD, sigs, null))
        assertFalse(CloudRules.needsUpload(CloudRules.Location.PHONE_AND_CLOUD, sigs, sigs))
        assertFalse(CloudRules.cloudCopyMatches(sigs, sigs, null))
    }
}
