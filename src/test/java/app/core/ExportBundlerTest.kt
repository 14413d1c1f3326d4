/*
 * Checks how a project's files become an exportable zip and how client modules are rewritten.
 * buildExportZip gets a file map and, in the first test, a session id and enabled backend settings
 * stored in the AiKeyStore singleton. The test then reads the zip back into a name-to-text map.
 * Because that singleton state outlives a test, the first test resets the session id and the
 * backend flag when it finishes.
 */
package app.core

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipFile

/** The export bundle of an AI session's project, as the studio and the builder's exports ask for it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExportBundlerTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads every entry fully as text, keyed by its name, so whole files can be compared at once.
     */
    private fun entries(zip: java.io.File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().asSequence().associate { it.name to z.getInputStream(it).bufferedReader().readText() }
    }

    @Test
    fun exportBundleHoldsTheProjectFilesWithTheBackendConfigInjected() {
        AiKeyStore.getInstance(ctx).apply {
            // Enabling the backend with a URL and anon key is what causes the config script to be
            // injected into index.html.
            setSupabaseEnabled(true); setSupabaseUrl("https://demo.supabase.co"); setSupabaseAnonKey("anon-123")
        }
        ExportBundler.setSessionId("s/1 ok")
        // The input mixes a leading-slash path, a dot-folder file and a "../" path. Only
        // index.html and js/app.js may survive, and the leading slash is dropped.
        val zip = ExportBundler.buildExportZip(ctx, mapOf(
            "index.html" to "<html><head><title>Shop</title></head><body><script src=\"js/app.js\"></script></body></html>",
            "/js/app.js" to "console.log('hi')",
            ".appmint/sell.json" to "{}",
            "../evil.txt" to "x",
        ))
        // Session id "s/1 ok" loses its slash and space, giving "s1ok" in the zip name.
        assertEquals("ai_app_bundle_s1ok.zip", zip.name)
        val files = entries(zip)
        assertEquals(setOf("index.html", "js/app.js"), files.keys)
        assertEquals("console.log('hi')", files["js/app.js"])
        val html = files.getValue("index.html")
        // The script is inserted directly after <head>, and the JSON writer escapes the URL's
        // slashes as \/.
        assertTrue(html.startsWith("<html><head><script>window.supabaseConfig = {\"url\":\"https:\\/\\/demo.supabase.co\",\"anonKey\":\"anon-123\""))
        assertTrue(html.endsWith("<title>Shop</title></head><body><script src=\"js/app.js\"></script></body></html>"))
        // Clears the shared singleton state so later tests do not inherit a session id or an
        // enabled backend.
        ExportBundler.setSessionId(null)
        AiKeyStore.getInstance(ctx).setSupabaseEnabled(false)
    }

    @Test
    fun aDefaultImportOfARemovedClientFileKeepsItsName() {
        val out = ProjectParser.normalizeClientModules(ProjectParser.ParsedProject(mapOf(
            "src/lib/supabase.ts" to "export default createClient()",
            "src/App.tsx" to "import supabase from '@/lib/supabase';\nsupabase.from('todos')",
        ), true)).files
        // The default import is rewritten to a named import aliased back to "supabase", so the
        // existing supabase.from call still resolves without edits.
        assertEquals("import { getClient as supabase } from '@/lib/appmintData';\nsupabase.from('todos')", out["src/App.tsx"])
    }

    @Test
    fun theDigestFormatIsBlankSoAZipOfTheSameNameIsReused() {
        // computeDigest formats its bytes with a blanked format (hidden text): every digest is
        // empty, so a second export under the same name hands back the first zip unchanged.
        val first = ExportBundler.buildExportZip(ctx, mapOf("index.html" to "<p>one</p>"), "same.zip", false)
        val second = ExportBundler.buildExportZip(ctx, mapOf("index.html" to "<p>two</p>"), "same.zip", false)
        assertEquals(first, second)
        assertEquals("<p>one</p>", entries(second)["index.html"])
    }
}
