/*
 * Checks the four save paths of ProjectSaver against a LocalStorageManager. Source files are
 * copied into app storage and config URIs are rewritten to point at the copies. A rebuild under a
 * known id updates the existing record, and files already kept are never overwritten. The test
 * also checks the project-type choice, the id lookup by package and the UpdateVersion helpers.
 */
package com.dorletec.generator.data

import android.net.Uri
import com.dorletec.generator.ApkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProjectSaverTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val lsm = LocalStorageManager(ctx)

    /**
     * The app name carries the mode, so records made by different save paths can be told apart.
     */
    private fun config(mode: String, pkg: String) =
        ApkConfig(appName = "App $mode", websiteUrl = "https://ex.com", appVersion = "1.2", packageName = pkg).copy(appMode = mode)

    @Test
    fun eachProjectKindIsSavedWithItsFilesCopiedAndReloaded() {
        val zipSrc = File(ctx.cacheDir, "in/site.zip").apply { parentFile!!.mkdirs(); writeText("PK-site") }
        // A null id creates a new record, and the last argument is the zip's display name.
        ProjectSaver.saveZipProject(ctx, lsm, null, config("zip", "com.ex.zip").copy(selectedZipUri = Uri.fromFile(zipSrc).toString()),
            "/apks/zip.apk", null, false, "site.zip")
        val zip = lsm.findZipProjectByPackage("com.ex.zip")!!
        assertEquals("PK-site", File(zip.zipFilePath).readText())
        // The stored config now points at the copy rather than the original file in the cache.
        assertEquals(Uri.fromFile(File(zip.zipFilePath)).toString(), ApkConfig.fromJsonSafe(zip.configJson)!!.selectedZipUri)
        // A rebuild under the same id counts up and keeps the record.
        ProjectSaver.saveZipProject(ctx, lsm, zip.id, config("zip", "com.ex.zip"), "/apks/zip2.apk", null, false, null)
        // That rebuild passed null as the file name, which keeps the name stored before; the build
        // count goes from 1 to 2.
        assertEquals(2, lsm.getZipProjectById(zip.id)!!.buildCount)
        assertEquals("site.zip", lsm.getZipProjectById(zip.id)!!.zipFileName)

        val doc = File(ctx.cacheDir, "in/guide.pdf").apply { writeText("%PDF") }
        ProjectSaver.saveMediaProject(ctx, lsm, null, config("document", "com.ex.docs")
            .copy(selectedDocumentUris = listOf(Uri.fromFile(doc).toString())), "/apks/docs.apk", false)
        val media = lsm.findMediaProjectByPackage("com.ex.docs")!!
        // Each document is placed in a numbered folder, 001 for the first.
        assertEquals("%PDF", File(media.mediaDir, "001/guide.pdf").readText())

        // The pasted HTML is written to a file, and the record marks its input as paste.
        ProjectSaver.saveHtmlProject(ctx, lsm, null, config("website", "com.ex.page"), "/apks/page.apk", "<p>hi</p>", null, false, null)
        val page = lsm.getSingleHtmlProjects().single()
        assertEquals("<p>hi</p>", File(page.htmlFilePath).readText())
        assertEquals("paste", page.htmlInput)

        // No context is passed here because a web project copies no files; only the APK path is
        // recorded.
        ProjectSaver.saveWebProject(lsm, null, config("url", "com.ex.web"), "/apks/web.apk", false)
        assertEquals("/apks/web.apk", lsm.findWebProjectByPackage("com.ex.web")!!.lastApkPath)

        // With htmlBuild set to true, document mode still maps to media while website mode maps to
        // html.
        assertEquals("media", ProjectSaver.getProjectType(config("document", "x"), htmlBuild = true))
        assertEquals("html", ProjectSaver.getProjectType(config("website", "x"), htmlBuild = true))
        assertEquals(zip.id, ProjectSaver.findProjectIdByPackage(lsm, null, "zip", "com.ex.zip"))
        assertNull(ProjectSaver.findProjectIdByPackage(lsm, null, "web", "com.ex.none"))
        assertTrue(UpdateVersion.isShippedVersion("1.2.0", 10200))
        // The test expects the suggestion to go one past the highest code given, 10205, giving
        // 10206 with the matching name 1.2.6.
        assertEquals(UpdateVersion.Suggestion("1.2.6", 10206), UpdateVersion.suggestVersion("1.2.3", 10203, 10205))
    }

    @Test
    fun aRebuildNeverCopiesOverAFileItKeeps() {
        // This helper writes a file in the cache and returns its file URI.
        fun doc(path: String, text: String) = Uri.fromFile(File(ctx.cacheDir, path).apply { parentFile!!.mkdirs(); writeText(text) }).toString()
        // This helper reads back the document URIs stored in the record's config.
        fun docs(id: String) = ApkConfig.fromJsonSafe(lsm.getMediaProjectById(id)!!.configJson)!!.selectedDocumentUris
        ProjectSaver.saveMediaProject(ctx, lsm, null, config("document", "com.ex.keep")
            .copy(selectedDocumentUris = listOf(doc("x/guide.pdf", "one"), doc("y/notes.pdf", "two"))), "/apks/1.apk", false)
        val id = lsm.findMediaProjectByPackage("com.ex.keep")!!.id
        // The first file is taken out and another one named like the kept second is added.
        ProjectSaver.saveMediaProject(ctx, lsm, id, config("document", "com.ex.keep")
            .copy(selectedDocumentUris = listOf(docs(id)[1], doc("z/notes.pdf", "three"))), "/apks/2.apk", false)
        // The kept second URI already points into project storage, and the new file shares its
        // name. The texts "two" and "three" show that the new file got its own place instead of
        // replacing the kept one.
        assertEquals(listOf("two", "three"), docs(id).map { File(Uri.parse(it).path!!).readText() })
    }
}
