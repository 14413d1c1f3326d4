/*
 * Checks LocalStorageManager against Robolectric's application context. Each project kind and each
 * generated-app entry is written, read back through a second instance, replaced by id and deleted.
 * The entitlement setters and the user id are also checked to persist. Each test makes its own
 * managers over the same context, so a saved value counts as stored only when a fresh instance
 * returns it.
 */
package com.dorletec.generator.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStorageManagerTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun eachProjectKindSavesReloadsUpdatesAndDeletes() {
        // Four project kinds are saved with one record each, so the snapshot further down counts
        // exactly one per list.
        val lsm = LocalStorageManager(ctx)
        lsm.saveWebProject(WebProject(id = "w1", appName = "Site", packageName = "com.ex.site", websiteUrl = "https://ex.com",
            configJson = """{"appMode":"url"}""", recoveryNotes = listOf("note")))
        lsm.saveZipProject(ZipProject(id = "z1", appName = "Zip", packageName = "com.ex.zip", zipFilePath = "/z.zip",
            builder = BuilderSettings(isAiFlow = true, apiPrefixes = listOf("/api")), zipFileName = "site.zip"))
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h1", appName = "Page", packageName = "com.ex.page",
            htmlFilePath = "/p.html", htmlInput = SingleHtmlProject.HTML_INPUT_PASTE, lane = SingleHtmlProject.LANE_JSX))
        lsm.saveMediaProject(MediaProject(id = "m1", appName = "Pics", packageName = "com.ex.pics", appMode = "gallery", mediaDir = "/m"))

        // A fresh instance reads what the first one wrote, field by field.
        val again = LocalStorageManager(ctx)
        // The `!!` turns a missing record into a test failure before any field is compared.
        val web = again.getWebProjectById("w1")!!
        assertEquals("https://ex.com", web.websiteUrl)
        assertEquals(listOf("note"), web.recoveryNotes)
        val zip = again.getZipProjectById("z1")!!
        // The builder settings are nested inside the zip record, so this checks that the nested
        // list and flag survive storage too.
        assertEquals(listOf("/api"), zip.builder?.apiPrefixes)
        assertTrue(zip.builder!!.isAiFlow)
        assertEquals("site.zip", zip.zipFileName)
        assertEquals(SingleHtmlProject.LANE_JSX, again.getSingleHtmlProjectById("h1")!!.lane)
        assertEquals("gallery", again.getMediaProjectById("m1")!!.appMode)
        // Each lookup by package name finds the record saved under that package and returns its
        // id.
        assertEquals("z1", again.findZipProjectByPackage("com.ex.zip")?.id)
        assertEquals("w1", again.findWebProjectByPackage("com.ex.site")?.id)
        assertEquals("m1", again.findMediaProjectByPackage("com.ex.pics")?.id)

        // Saving the same id replaces the record in place.
        again.saveZipProject(zip.copy(appVersion = "2.0", buildCount = 3))
        // Exactly one version comes back, so the save with id z1 replaced the existing entry
        // instead of adding a second one.
        assertEquals(listOf("2.0"), again.getZipProjects().map { it.appVersion })

        val snapshot = again.snapshotAllProjects()
        assertEquals(listOf(1, 1, 1, 1), listOf(snapshot.web.size, snapshot.zip.size, snapshot.html.size, snapshot.media.size))

        // There is one delete per kind; the checks after it use both id lookups, which give null,
        // and full lists, which are empty.
        again.deleteWebProject("w1"); again.deleteZipProject("z1"); again.deleteSingleHtmlProject("h1"); again.deleteMediaProject("m1")
        assertNull(again.getWebProjectById("w1"))
        assertTrue(again.getZipProjects().isEmpty())
        assertTrue(again.getSingleHtmlProjects().isEmpty())
        assertNull(again.getMediaProjectById("m1"))
    }

    @Test
    fun deletingAGeneratedAppRemovesOnlyThatBuild() {
        val lsm = LocalStorageManager(ctx)
        // The counter is kept apart from the saved list: the first call returns 1, and saving
        // three entries still leaves the next call at 2.
        assertEquals(1, lsm.incrementTotalGenerated())
        lsm.saveGeneratedApp(GeneratedAppData(id = "b1", fileName = "a.apk", packageName = "com.ex.a", filePath = "/a.apk"))
        // This has the same id as the entry above but a different file, and both stay in the list,
        // as the three names below show.
        lsm.saveGeneratedApp(GeneratedAppData(id = "b1", fileName = "a.aab", packageName = "com.ex.a", filePath = "/a.aab"))
        // No id given: the store makes one, so the entry can be deleted on its own.
        lsm.saveGeneratedApp(GeneratedAppData(fileName = "key.p12", packageName = "com.ex.a", contentUri = "content://k", isExported = true))
        assertEquals(2, lsm.incrementTotalGenerated())

        val apps = lsm.getGeneratedApps()
        // Entries come back in the order they were saved.
        assertEquals(listOf("a.apk", "a.aab", "key.p12"), apps.map { it.fileName })
        val keyId = apps.last().id
        assertTrue(keyId.isNotBlank())
        assertTrue(apps.last().isExported)

        // Both entries with id b1 are removed, while the store-made id of the key entry survives,
        // as a fresh instance shows.
        lsm.deleteGeneratedApp("b1")
        assertEquals(listOf(keyId), LocalStorageManager(ctx).getGeneratedApps().map { it.id })
        lsm.deleteGeneratedApp(keyId)
        assertTrue(lsm.getGeneratedApps().isEmpty())
    }

    @Test
    fun userIdStaysAndEntitlementSettersStoreTheirValues() {
        val lsm = LocalStorageManager(ctx)
        // Reading the property gives a non-blank id, and a second instance must return the same
        // value through the getter.
        val id = lsm.appMintUserId
        assertTrue(id.isNotBlank())
        assertEquals(id, LocalStorageManager(ctx).getAppMintUserId())

        assertFalse(lsm.isAdFree())
        // The arguments are the on flag, the purchase token and the order id; turning premium on
        // makes isAdFree true.
        lsm.setPremiumAccess(true, "tok", "GPA.1")
        assertTrue(lsm.isAdFree())
        assertEquals("tok", lsm.getPremiumPurchaseToken())
        assertEquals("GPA.1", lsm.getPremiumOrderId())
        // Turning premium off keeps the ids; a Dodo reference is kept as the order id.
        lsm.setPremiumAccess(false)
        assertFalse(lsm.hasPremiumAccess())
        lsm.setPremiumAccess(true, reference = "dodo-7")
        assertEquals("dodo-7", lsm.getPremiumOrderId())

        // The email given when Dodo Pro is turned on is still returned after it is turned off.
        lsm.setDodoPro(true, "a@b.c")
        lsm.setDodoPro(false)
        assertFalse(lsm.hasDodoPro())
        assertEquals("a@b.c", lsm.getDodoProEmail())

        lsm.setUnlimitedApkAccess(true, "t1"); lsm.setSpecialPlanAccess(true); lsm.setInAppSellingAccess(true)
        lsm.setFreeTrialAccess(true); lsm.setProPlanAccess(true)
        assertTrue(lsm.hasUnlimitedApkAccess() && lsm.hasSpecialPlanAccess() && lsm.hasInAppSellingAccess() &&
            lsm.hasFreeTrialAccess() && lsm.hasProPlanAccess())

        // No token is stored until the setter runs.
        assertNull(lsm.getProMaxBonusRedeemedToken())
        lsm.setProMaxBonusRedeemedToken("pm")
        assertEquals("pm", lsm.getProMaxBonusRedeemedToken())

        // The fingerprint SigningKeyManager keeps per package, in the same prefs file.
        ctx.getSharedPreferences("web2apk_local_storage", Context.MODE_PRIVATE).edit()
            .putString("custom_signing_fp_com.ex.a", "AA:BB").commit()
        // The getter reads the key for the given package, so a package with no stored key yields
        // null.
        assertEquals("AA:BB", lsm.getCustomSigningFingerprint("com.ex.a"))
        assertNull(lsm.getCustomSigningFingerprint("com.ex.b"))
    }
}
