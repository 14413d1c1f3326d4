/*
 * Exercises the build sandbox end to end on the host machine's toolchain: preparing a
 * ProjectSandbox, creating a project in ProjectStore, building it with Vite, type-checking it with
 * tsc, and repairing failures through AI loops whose model replies come from a local server loaded
 * with scripted JSON. project() is the shared setup used by the build tests. It points the sandbox
 * at the machine toolchain before prepare, then writes a minimal React entry plus the scaffold
 * files. The other tests cover where ProjectStore writes and what it refuses to read, the failure
 * when no toolchain is downloaded, the credit cutoff, and the edit, diagnostic and path parsers.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import app.core.ApiConfig
import app.core.ErrorPathParser
import app.core.SandboxFlags
import app.core.ViteScaffold
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.AiStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOsLink::class])
class SandboxBuildTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Built per test instance and closed in stop(), so scripted replies and credit balances do not
     * carry over between tests.
     */
    private val server = AiStandIn().apply { start() }

    @Before fun route() { ApiConfig.baseUrl = server.url }
    @After fun stop() { server.close(); ApiConfig.baseUrl = null }

    private fun project(sandbox: ProjectSandbox, app: String): ProjectStore.Project = runBlocking {
        // Must run before prepare(); without it prepare finds no toolchain, as
        // withoutTheDownloadedToolchainPrepareFails shows.
        useMachineToolchain(ctx)
        assertTrue(sandbox.prepare() is SandboxResult.Success)
        val store = ProjectStore(ctx)
        // nanoTime keeps project names distinct for every project created while this process runs.
        val created = store.createProject(sandbox.toolchain!!, "p" + System.nanoTime(), "demo")
        // A failed creation ends the test with the result's text as the message.
        val p = (created as? SandboxResult.Success)?.value ?: error(created.toString())
        val files = mapOf(
            "package.json" to "{\"name\":\"demo\",\"type\":\"module\"}",
            "src/main.tsx" to "import { createRoot } from 'react-dom/client';\nimport App from './App';\ncreateRoot(document.getElementById('root')!).render(<App />);\n",
            "src/App.tsx" to app,
        )
        // Writes the three given files together with the scaffold files that addScaffoldFiles adds
        // to the map.
        for ((path, text) in ViteScaffold.addScaffoldFiles(files)) store.writeProjectFile(p, path, text)
        p
    }

    @Test
    fun aSmallViteProjectBuildsIntoDist() = runBlocking {
        val sandbox = ProjectSandbox(ctx)
        val p = project(sandbox, "export default function App() { return <h1>Hello</h1>; }\n")
        val report = (ViteBuildRunner(sandbox).build(p) as SandboxResult.Success).value
        // The failure message is the build output, so a broken build shows why it failed.
        assertEquals(report.stderr + report.stdout, 0, report.exitCode)
        assertTrue(File(p.rootDir, "dist/index.html").isFile)
        assertTrue(File(p.rootDir, "dist/assets").listFiles()!!.any { it.name.endsWith(".js") })
    }

    @Test
    fun aBrokenViteBuildIsRepairedByTheAiLoop() = runBlocking {
        val sandbox = ProjectSandbox(ctx)
        // The component's closing brace is missing, so the first build exits non-zero.
        val p = project(sandbox, "export default function App() { return <h1>Hello</h1>; \n")
        val red = (ViteBuildRunner(sandbox).build(p) as SandboxResult.Success).value
        assertTrue(red.exitCode != 0)
        // One queued reply is a search/replace edit; its search text ends in a space so that it
        // matches the broken line in one place.
        server.scriptedReplies += JSONObject().put("why", "the component's closing brace is missing")
            .put("path", "src/App.tsx").put("search", "<h1>Hello</h1>; ").put("replace", "<h1>Hello</h1>; }").toString()
        val progress = mutableListOf<String>()
        val loop = AiRepairLoop(sandbox, ProjectStore(ctx), RepairAgent(userId = "u3"), devMode = false, appContext = ctx,
            fuzzy = null, typecheck = true, onProgress = { progress += it })
        val result = loop.runAutoRepair(p, red)
        assertTrue(progress.toString(), result is AiRepairLoop.RepairResult.Green)
        // repairedFiles maps each edited path to its full new contents after the build turned
        // green.
        assertEquals(mapOf("src/App.tsx" to "export default function App() { return <h1>Hello</h1>; }\n"), (result as AiRepairLoop.RepairResult.Green).repairedFiles)
        assertTrue(File(p.rootDir, "dist/index.html").isFile)
        // The confirmed cause is remembered for the next app that hits this error.
        assertTrue(app.core.FixMemory.readFixHint(ctx, red.stderr)!!.contains("closing brace"))
    }

    @Test
    fun aTypeErrorIsFoundAndARepairRoundThroughTheAiEditsTheFile() = runBlocking {
        val sandbox = ProjectSandbox(ctx)
        // Assigning a string to a number gives the TS2322 diagnostic that is checked below.
        val p = project(sandbox, "const count: number = \"three\";\nexport default function App() { return <p>{count}</p>; }\n")
        val tsc = TypecheckRunner(sandbox)
        val report = (tsc.typecheck(p) as SandboxResult.Success).value
        assertTrue(report.rawStdout, report.hasErrors)
        val top = report.diagnostics.first()
        assertEquals("TS2322", top.code)
        assertEquals("src/App.tsx", top.file)

        val fixed = "const count: number = 3;\nexport default function App() { return <p>{count}</p>; }\n"
        // This reply replaces the whole file through "contents" instead of a search and replace.
        server.scriptedReplies += JSONObject().put("path", "src/App.tsx").put("contents", fixed).toString()
        val tools = ProjectTools(ProjectStore(ctx), tsc, p)
        // maxIter allows three rounds, but one edit clears every diagnostic, so the loop stops
        // after one iteration.
        val result = FixLoop(tools, CompilerFixProposer(RepairAgent(userId = "u1")), maxIter = 3).run()
        assertEquals(result.remaining.toString(), FixLoop.LoopStatus.CONVERGED_GREEN, result.status)
        assertEquals(1, result.iterations)
        assertEquals(listOf("src/App.tsx"), result.changed)
        assertEquals(fixed, File(p.rootDir, "src/App.tsx").readText())
        // After the single model call the server reports a balance of 99 for user "u1".
        assertEquals(99, server.balanceOf("u1"))
    }

    @Test
    fun aProjectWriteLeavesTheSharedToolchainFileAndAFolderReadsAsMissing() {
        val bundle = File(ctx.cacheDir, "tc" + System.nanoTime())
        val shared = File(bundle, "node_modules/pkg/index.js").apply { parentFile!!.mkdirs(); writeText("v1") }
        // Every toolchain location points at one folder, so a project can be created without
        // prepare().
        val paths = SandboxBootstrap.BootstrapPaths("x86_64", bundle, bundle, bundle, bundle, bundle, bundle)
        val store = ProjectStore(ctx)
        val p = (store.createProject(paths, "p" + System.nanoTime(), "demo") as SandboxResult.Success).value
        assertTrue(store.writeProjectFile(p, "node_modules/pkg/index.js", "v2") is SandboxResult.Success)
        // The shared toolchain file keeps "v1", so the write went to a copy inside the project,
        // not through to the bundle.
        assertEquals("v1", shared.readText())
        assertEquals("v2", File(p.rootDir, "node_modules/pkg/index.js").readText())
        // Asking to read a directory returns Failure rather than file text.
        assertTrue(store.readProjectFile(p, "node_modules") is SandboxResult.Failure)
    }

    @Test
    fun withoutTheDownloadedToolchainPrepareFails() = runBlocking {
        // Clears the machine toolchain that other tests may have set, so prepare() sees no
        // toolchain.
        SandboxFlags.setMachineToolchainDir(ctx, null)
        // The APK carries no toolchain manifest (the toolchain download is not rebuilt).
        assertTrue(runCatching { ProjectSandbox(ctx).prepare() }.exceptionOrNull() is java.io.FileNotFoundException)
        val manifest = ToolchainManifest(1, "t1", "", emptyList(), "libnode.so", emptyMap(), emptyList(),
            ToolchainManifest.NpmAsset("toolchain/npm.zip", "npm", "npm/bin/npm-cli.js"))
        // With a hand-built manifest, prepareSandbox reports the missing download as a Failure
        // instead of throwing.
        val r = SandboxBootstrap.prepareSandbox(ctx, manifest)
        assertTrue(r.toString(), r is SandboxResult.Failure && r.message.startsWith("The build tools are not downloaded yet"))
    }

    @Test
    fun outOfCreditsStopsTheModelCallWithTheCreditMessage() = runBlocking {
        // With a balance of zero, the model call is refused before any reply is used.
        server.startingCredits = 0
        val e = runCatching { RepairAgent(userId = "u2").generate(listOf(ModelProvider.TurnMessage("user", "fix")), emptyList()) }.exceptionOrNull()
        assertTrue(e.toString(), e is RepairAgent.AbortException)
    }

    @Test
    fun editRepliesDiagnosticsAndErrorPathsAreParsed() = runBlocking {
        // The parser finds the JSON edit inside the surrounding prose and strips the leading "./"
        // from the path.
        val ok = EditResponseParser.parseEdits("Sure: {\"why\":\"typo\",\"path\":\"./src/a.ts\",\"search\":\"cnst\",\"replace\":\"const\"} done", 5)
        assertEquals("src/a.ts", (ok as EditResponseParser.EditParseResult.Ok).edits.single().path)
        assertTrue(EditResponseParser.parseEdits("no json here", 5) is EditResponseParser.EditParseResult.Fail)
        // A search that differs only in whitespace is relocated onto the real bytes.
        val file = "function a() {\n    return 1;\n}\n"
        val edits = listOf(EditResponseParser.RequestedEdit("src/a.ts", "return   1;", "return 2;", null))
        // The search text's extra spaces do not appear in the file, yet relocation maps it onto
        // the real "return 1;" and applies the replacement there.
        assertEquals("function a() {\n    return 2;\n}\n", FuzzyMatcher(null).relocateEdits(edits) { file }.single().applied!!.newContents)
        // "x" appears twice in "x x", so the plain apply refuses the edit as not unique.
        assertTrue(EditResponseParser.applyEdits(listOf(EditResponseParser.RequestedEdit("a", "x", "y", null))) { "x x" }.single().failReason!!.contains("not unique"))

        // The CRLF ending and the indented continuation line still parse as one diagnostic with
        // its file, line and code.
        val d = DiagnosticParser.parse("src/App.tsx(3,7): error TS2304: Cannot find name 'foo'.\r\n  continuation\n", "")
        assertEquals(listOf(Triple("src/App.tsx", 3, "TS2304")), d.map { Triple(it.file, it.line, it.code) })
        // The absolute path is cut back to its project-relative part, while the node_modules path
        // in parentheses is left out.
        assertEquals(listOf("src/App.tsx", "src/lib/data.ts"), ErrorPathParser.extractPaths(
            "/data/user/0/x/files/sandbox/projects/p1/src/App.tsx:3:14: ERROR: \"Boom\" is not exported by \"src/lib/data.ts\" (node_modules/react/index.js)"))
    }
}
