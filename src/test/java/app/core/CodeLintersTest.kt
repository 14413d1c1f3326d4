/*
 * Robolectric tests for the code checks and helpers around generated projects. These cover the
 * design, export, capability and schema linters, the error fixer and fix memory, error signatures,
 * the Vite scaffold, the media manifest and module, and the process runner. Each test builds a
 * small in-memory file map, or a shell command, and checks what comes back. Several assertions pin
 * down blanked patterns whose matching is fixed, as their own comments say.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CodeLintersTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun designLinterFlagsAWebProjectWithoutSafeAreaOrTapHighlight() {
        // The project has a package.json, but its CSS sets neither safe-area insets nor a
        // tap-highlight colour.
        val files = mapOf(
            "package.json" to "{\"name\":\"shop\"}",
            "src/App.tsx" to "export default function App() { return <div className=\"p-4\">Hi</div> }",
            "src/index.css" to "body { margin: 0 }",
        )
        val report = DesignLinter.lint(files).violations
        assertTrue(report.toString(), report.any { "safe-area-inset" in it })
        assertTrue(report.toString(), report.any { "tap-highlight" in it })
        // Adding a pair with an existing key replaces src/index.css in the new map.
        val fixed = files + ("src/index.css" to "body { padding-top: env(safe-area-inset-top); -webkit-tap-highlight-color: transparent }")
        assertFalse(DesignLinter.lint(fixed).violations.any { "safe-area-inset" in it || "tap-highlight" in it })
        // An arrow handler before the className does not hide the class.
        val form = fixed + ("src/App.tsx" to "export default () => <label>Name <input onChange={(e) => set(e.target.value)} className=\"field\" /></label>")
        assertFalse(DesignLinter.lint(form).violations.toString(), DesignLinter.lint(form).violations.any { "without a className/style" in it })
    }

    @Test
    fun codeAuditorReadsExportsButItsSourceFilePatternIsBlanked() {
        // Named exports are read from const, function and brace lists. A default export sets
        // hasDefault and is not counted as a name.
        val info = GeneratedCodeAuditor.parseExports("export const a = 1\nexport function b() {}\nexport default App\nexport { c, d }")
        assertTrue(info.hasDefault)
        assertEquals(setOf("a", "b", "c", "d"), info.named)
        // The source-file pattern is blanked text: no project path matches it, so the audit
        // never looks at a file, even one using dangerouslySetInnerHTML.
        val files = mapOf("src/App.tsx" to "export default function App() { return <div dangerouslySetInnerHTML={{ __html: note }} /> }")
        assertTrue(GeneratedCodeAuditor.audit(files).violations.isEmpty())
    }

    @Test
    fun bridgeAuditorDetectsTheCapabilitiesTheCodeNeeds() {
        // BarcodeDetector marks the camera as needed, and webkitSpeechRecognition marks the
        // microphone.
        val needs = BridgeAuditor.detectCapabilities(mapOf("src/Scan.tsx" to "const d = new BarcodeDetector(); const r = new webkitSpeechRecognition();"))
        assertTrue(needs.camera)
        assertTrue(needs.microphone)
        assertFalse(BridgeAuditor.detectCapabilities(mapOf("src/App.tsx" to "export const x = 1")).camera)
    }

    @Test
    fun schemaLinterReportsASignedInOnlyTableWithoutAnOwnerColumn() {
        // The policy only requires that a user is signed in, and the table has no column tying a
        // row to its owner.
        val report = SchemaPolicyLinter.lintSchema(
            "create table notes (id bigint primary key, body text);\n" +
                "alter table notes enable row level security;\n" +
                "create policy notes_all on notes for all using (auth.uid() is not null);\n"
        )
        // The table name can appear among either violations or warnings.
        assertTrue(report.toString(), (report.violations + report.warnings).any { "`notes`" in it })
    }

    @Test
    fun errorFixerStopsOnItsBlankedAliasPattern() {
        // The alias-import pattern is blanked text: it matches every error text with no group, so
        // every fix run stops there, whatever the error.
        val src = "export default function App() {}\nexport default App\n"
        val e = runCatching { ErrorFixer.fix("Multiple default exports in src/App.tsx", mapOf("src/App.tsx" to src)) }.exceptionOrNull()
        // The failure is expected to surface as IndexOutOfBoundsException.
        assertTrue(e.toString(), e is IndexOutOfBoundsException)
    }

    @Test
    fun fixMemoryRemembersTheRootCauseBySignature() {
        val err = "TypeError: Cannot read properties of undefined (reading 'items') at bundle.js:12:40"
        // Nothing has been remembered yet, so there is no hint.
        assertNull(FixMemory.readFixHint(ctx, err))
        FixMemory.rememberFix(ctx, err, "the cart loads before the store is ready")
        // Same error at another location: same signature, so the same hint.
        FixMemory.rememberFix(ctx, err.replace("12:40", "98:7"), "the cart loads before the store is ready")
        val hint = FixMemory.readFixHint(ctx, "TypeError: Cannot read properties of undefined (reading 'items') at x.js:1:2")!!
        // The hint repeats the remembered cause and counts both recordings.
        assertTrue(hint, "the cart loads before the store is ready" in hint && "(2 times)" in hint)
        // The signature drops the location and keeps the kind of error plus the property name.
        assertEquals("read-undefined items", ErrorClassifier.toErrorSignature(err))
        assertTrue(ErrorClassifier.isSyntaxError("SyntaxError: Unexpected token '?'"))
        assertFalse(ErrorClassifier.isSyntaxError("TypeError: Unexpected token '?'"))
        // Numbers are ignored in a signature, so 12 and 977 match, while different words do not.
        assertEquals(ErrorFingerprint.signatureOf("id 12 not found"), ErrorFingerprint.signatureOf("id 977 not found"))
        assertNotEquals(ErrorFingerprint.signatureOf("id 12 not found"), ErrorFingerprint.signatureOf("user 12 not found"))
        // A missing Array.prototype.at counts as a limit of the device's browser.
        assertTrue(ErrorFingerprint.isDeviceFloor("TypeError: arr.at is not a function"))
    }

    @Test
    fun viteScaffoldAddsConfigsAndAnEntryDocument() {
        val files = mapOf("package.json" to "{\"name\":\"shop\"}", "src/main.tsx" to "import App from './App'", "vite.config.js" to "old")
        // The old vite.config.js is replaced by vite.config.ts, and tsconfig.json and index.html
        // are added.
        val out = ViteScaffold.addScaffoldFiles(files)
        assertFalse("vite.config.js" in out)
        assertTrue(out.getValue("vite.config.ts").contains("@vitejs/plugin-react"))
        assertTrue(out.getValue("tsconfig.json").contains("\"jsx\": \"react-jsx\""))
        val html = out.getValue("index.html")
        assertTrue(html, ViteScaffold.isValidIndexHtml(html) && "src=\"/src/main.tsx\"" in html)
        assertFalse(ViteScaffold.isValidIndexHtml("<html><script src=\"/x.js\"></script></html>"))
        // Without a package.json nothing is scaffolded.
        val plain = mapOf("index.html" to "<html></html>")
        // With no package.json, the same map instance comes back unchanged.
        assertTrue(ViteScaffold.addScaffoldFiles(plain) === plain)
    }

    @Test
    fun mediaReferencesAreCollectedAndRenderedAsAModule() {
        val files = mapOf("src/Hero.tsx" to "const src = appmintMedia(\"hero-shot\");")
        // The id is taken from the appmintMedia("...") call in the source.
        assertEquals(setOf("hero-shot"), MediaManifest.collectReferencedIds(files))
        // The manifest's asset-id key and id pattern are blanked text, so no declared asset is
        // read and every referenced id counts as undeclared.
        val withManifest = files + ("appmint_media.json" to "[{\"id\":\"hero-shot\",\"prompt\":\"a bright shop front at dawn\"}]")
        assertTrue(MediaManifest.parse(withManifest).isEmpty)
        assertEquals(setOf("hero-shot"), MediaManifest.findUndeclaredAssetIds(withManifest))
        // The module maps each id to "<id>.webp" and exports appmintMedia.
        val module = MediaCache.buildMediaModule(MediaManifest(listOf(MediaAsset("hero-shot", AssetKind.IMAGE, "a bright shop front"))))
        assertTrue(module, "\"hero-shot\": \"hero-shot.webp\"" in module && "export function appmintMedia" in module)
    }

    @Test
    fun processRunnerReportsExitStreamsAndTimeoutsWithASanitizedEnvironment() = runBlocking {
        val work = File(ctx.cacheDir, "proc").apply { mkdirs() }
        val lib = File(work, "lib")
        // The \$ escapes leave $HOME and ${NODE_OPTIONS:-none} for the shell. It prints them,
        // writes "oops" to stderr and exits with 3.
        val r = ProcessRunner.execute(File("/bin/sh"), listOf("-c", "echo out:\$HOME:\${NODE_OPTIONS:-none}; echo oops >&2; exit 3"),
            work, lib, mapOf("EXTRA" to "1"), 20_000)
        assertEquals(3, r.exitCode)
        // HOME is set to the working directory, and NODE_OPTIONS is absent, so the shell prints
        // its default "none".
        assertEquals("out:${work.absolutePath}:none", r.stdout.trim())
        assertEquals("oops", r.stderr.trim())
        assertFalse(r.timedOut)
        // The runner writes an openssl.cnf into the working directory.
        assertTrue(File(work, "openssl.cnf").isFile)
        // A 5-second sleep under a 300 ms limit is cut off, and the result reports timedOut with
        // exit code -1.
        val slow = ProcessRunner.execute(File("/bin/sh"), listOf("-c", "sleep 5"), work, lib, emptyMap(), 300)
        assertTrue(slow.timedOut)
        assertEquals(-1, slow.exitCode)
    }
}
