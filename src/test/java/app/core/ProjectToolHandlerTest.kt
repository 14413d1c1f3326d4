/*
 * Checks the agent's build, run and self-test tools on a project zip written into the cache
 * directory. The handler gets suppliers for the zip and the file map, so a null zip supplier
 * stands for "no project yet". Each tool returns a plain status string that the tests compare
 * exactly or by prefix.
 */
package app.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The agent's build and self-test tools on the current project zip. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProjectToolHandlerTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun handler(files: Map<String, String>): ProjectToolHandler {
        // nanoTime in the name gives each handler its own zip, so projects built in the same test
        // do not overwrite one another.
        val zip = File(ctx.cacheDir, "p${System.nanoTime()}.zip")
        ZipOutputStream(zip.outputStream()).use { z -> files.forEach { (p, t) -> z.putNextEntry(ZipEntry(p)); z.write(t.toByteArray()); z.closeEntry() } }
        return ProjectToolHandler(ctx, { zip }, { files }, null)
    }

    @Test
    fun buildAndSelfTestReportOnTheProjectZip() = runBlocking {
        val site = handler(mapOf("index.html" to "<script src=\"/app.js\"></script>", "app.js" to "go()"))
        assertEquals("CLEAN — project compiled successfully.", site.buildProject())
        assertEquals("Project compiled and runs. Use run_selftest to verify data round-trips.", site.runProject())
        // Building alone does not yield a bundle, so the self-test skips and tells the caller to
        // build first.
        assertEquals("SKIPPED: no bundle — run build_project first.", site.runSelfTest())

        val jsx = handler(mapOf("index.html" to "<div id=root></div>", "src/App.jsx" to "export default () => <b/>"))
        val run = jsx.runProject()
        // A .jsx source cannot be built without a compiler, so running fails. The full report is
        // passed as the assertion message to show it on failure.
        assertTrue(run, run.startsWith("PROJECT DID NOT RUN:\nBuild failed:\nsrc/App.jsx needs a compiler (jsx)"))
        // A zip supplier that returns null makes build report that no project is loaded.
        assertEquals("ERROR: no project loaded yet — ask the user to generate an app first.", ProjectToolHandler(ctx, { null }, { emptyMap() }, null).buildProject())
    }
}
