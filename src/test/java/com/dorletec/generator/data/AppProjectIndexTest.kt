/*
 * Checks how AppProjectIndex merges the saved project records and the generated apps into one
 * entry per package, and how it parses record keys and file URIs. The first test saves one project
 * of each kind plus some generated apps through LocalStorageManager, builds entries from its
 * snapshot with one package marked as AI-made, and checks their order, mode, status, record
 * reference, APK locations and icon. The second test runs RecordRef and the URI helpers on a real
 * file under filesDir, so the helpers that check whether a file exists pass or fail by whether it
 * was written.
 */
package com.dorletec.generator.data

import android.content.Context
import com.dorletec.generator.data.AppProjectIndex.Mode
import com.dorletec.generator.data.AppProjectIndex.RecordRef
import com.dorletec.generator.data.AppProjectIndex.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppProjectIndexTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun entriesCarryModeStatusAndApkLocations() {
        // Only this zip and the html file below exist on disk; "/gone.zip" and the media project
        // have no source file.
        val zipFile = File(ctx.filesDir, "zip_projects/z1.zip").apply { parentFile!!.mkdirs(); writeText("zip") }
        val html = File(ctx.filesDir, "html_projects/h1.html").apply { parentFile!!.mkdirs(); writeText("<p>") }
        val lsm = LocalStorageManager(ctx)
        // The appMode in the config decides the mode: "url" gives WEBSITE, and "livedev" on the
        // next line gives LIVE_DEV.
        lsm.saveWebProject(WebProject(id = "w1", appName = "Site", packageName = "p.site", configJson = """{"appMode":"url"}""", updatedAt = 10))
        lsm.saveWebProject(WebProject(id = "w2", appName = "Dev", packageName = "p.dev", configJson = """{"appMode":"livedev"}""", updatedAt = 20))
        // lastApkPath on the record plus the generated app of the same package below give this
        // entry three APK locations.
        lsm.saveZipProject(ZipProject(id = "z1", appName = "Zip", packageName = "p.zip", zipFilePath = zipFile.path,
            lastApkPath = "/out/zip.apk", configJson = """{"customIconUri":"file:///icon.png"}""", updatedAt = 30))
        // A blank name, a missing zip, and a package passed as AI-made to buildEntries.
        lsm.saveZipProject(ZipProject(id = "z2", appName = "", packageName = "p.ai", zipFilePath = "/gone.zip", updatedAt = 40))
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h1", appName = "Page", packageName = "p.page", htmlFilePath = html.path, updatedAt = 50))
        lsm.saveMediaProject(MediaProject(id = "m1", appName = "Docs", packageName = "p.docs", appMode = "document", updatedAt = 60,
            recoveryNotes = emptyList()))
        // A generated app with no name joins the zip project's entry through its package.
        lsm.saveGeneratedApp(GeneratedAppData(fileName = "zip.apk", packageName = "p.zip", filePath = "/dl/zip.apk",
            contentUri = "content://dl/zip.apk", createdAt = 5))
        // p.old has generated apps but no project record.
        lsm.saveGeneratedApp(GeneratedAppData(fileName = "old.apk", appName = "Old", packageName = "p.old", filePath = "/dl/old.apk", createdAt = 7))
        lsm.saveGeneratedApp(GeneratedAppData(fileName = "old.aab", packageName = "p.old", filePath = "/dl/old.aab", createdAt = 8))

        // The second argument is the set of packages whose zip projects count as AI_STUDIO.
        val entries = AppProjectIndex.buildEntries(lsm.snapshotAllProjects(), setOf("p.ai"))
        val byPkg = entries.associateBy { it.packageName }
        // Records come newest first by updatedAt: m1 60, h1 50, z2 40, z1 30, w2 20, w1 10; p.old,
        // with no record, comes last.
        assertEquals(listOf("p.docs", "p.page", "p.ai", "p.zip", "p.dev", "p.site", "p.old"), entries.map { it.packageName })
        assertEquals(Mode.WEBSITE, byPkg.getValue("p.site").mode)
        assertEquals(Mode.LIVE_DEV, byPkg.getValue("p.dev").mode)
        assertEquals(Mode.ZIP, byPkg.getValue("p.zip").mode)
        assertEquals(Mode.AI_STUDIO, byPkg.getValue("p.ai").mode)
        assertEquals(Mode.HTML, byPkg.getValue("p.page").mode)
        assertEquals(Mode.DOCUMENT, byPkg.getValue("p.docs").mode)

        val zip = byPkg.getValue("p.zip")
        assertEquals(Status.READY, zip.status)
        assertEquals(RecordRef("zip", "z1"), zip.recordRef)
        // The record's last APK comes first, then the generated app's file path, then its content
        // URI.
        assertEquals(listOf("/out/zip.apk", "/dl/zip.apk", "content://dl/zip.apk"), zip.apkLocations().map { it.path() })
        // The icon is read from customIconUri in the project's config.
        assertEquals("file:///icon.png", zip.iconUri())
        assertFalse(zip.isFromApk())
        // The zip of p.ai is gone; a blank name falls back to the package.
        assertEquals(Status.SOURCE_MISSING, byPkg.getValue("p.ai").status)
        assertEquals("p.ai", byPkg.getValue("p.ai").name)
        assertEquals(Status.SOURCE_MISSING, byPkg.getValue("p.docs").status)
        // The document project counts as coming from an APK, while the zip project does not.
        assertTrue(byPkg.getValue("p.docs").isFromApk())

        // A package with only built APKs (the AAB is not a location) and no record.
        val old = byPkg.getValue("p.old")
        assertEquals(Status.APK_ONLY, old.status)
        assertNull(old.recordRef)
        assertNull(old.mode)
        assertEquals("Old", old.name)
        // The .aab file is not listed, so p.old has a single location.
        assertEquals(listOf("/dl/old.apk"), old.apkLocations().map { it.path })
    }

    @Test
    fun recordRefKeysAndUriPaths() {
        val ref = RecordRef("html", "abc")
        // The key joins the type and the id with a colon, and parse turns the key back into an
        // equal RecordRef.
        assertEquals("html:abc", ref.key)
        assertEquals(ref, RecordRef.parse(ref.key))
        // id(), path and the id are all "abc", while projectId is the full key.
        assertEquals(listOf("html", "abc", "abc", "html:abc"), listOf(ref.type, ref.id(), ref.path, ref.projectId))
        // The "apk" type, an empty id and null all parse to null.
        assertNull(RecordRef.parse("apk:/x.apk"))
        assertNull(RecordRef.parse("zip:"))
        assertNull(RecordRef.parse(null))

        val f = File(ctx.filesDir, "x.zip").apply { writeText("z") }
        assertEquals(f.path, AppProjectIndex.pathFromUri("file://" + f.path))
        assertEquals("/a/b", AppProjectIndex.pathFromUri("/a/b"))
        // A content URI has no file path.
        assertNull(AppProjectIndex.pathFromUri("content://x/y"))
        assertEquals(f.path, AppProjectIndex.localPathForUri("file://" + f.path))
        // localPathForUri returns a path only when the file exists.
        assertNull(AppProjectIndex.localPathForUri("file:///missing.zip"))
        // The record's zip is missing, so the path comes from the given URI, whose file exists.
        assertEquals(f.path, AppProjectIndex.zipSourcePath(ZipProject(zipFilePath = "/gone.zip"), "file://" + f.path))
        // Only file URIs under /android_asset/ count as bundled assets.
        assertTrue(AppProjectIndex.isBundledAssetUri("file:///android_asset/icon.png"))
        assertFalse(AppProjectIndex.isBundledAssetUri("file:///sdcard/icon.png"))
    }
}
