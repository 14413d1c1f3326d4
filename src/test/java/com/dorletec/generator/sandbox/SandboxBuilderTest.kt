/*
 * Runs SandboxBuilder.buildProject on the machine toolchain for a four-file React project. It
 * checks that the build stops when Vite loads its config, and that a Vue project is refused. The
 * progress callback collects every log line so the test can look for the vendoring message.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import com.dorletec.generator.BundlerWebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** SandboxBuilder.buildProject on the machine's toolchain (README "Web sandbox"). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOsLink::class])
class SandboxBuilderTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private val files = mapOf(
        "package.json" to "{\"name\":\"shop\",\"type\":\"module\",\"dependencies\":{\"react\":\"^18.3.1\",\"react-dom\":\"^18.3.1\"}}",
        "src/main.tsx" to "import { createRoot } from 'react-dom/client';\nimport App from './App';\ncreateRoot(document.getElementById('root')!).render(<App />);\n",
        "src/App.tsx" to "export default function App() { return <h1 className=\"title\">Hello shop</h1>; }\n",
        "src/index.css" to ".title { color: teal; }\n",
    )

    @Test
    fun aReactProjectStopsAtViteConfigBecauseTheTsconfigAliasIsHiddenText() = runBlocking {
        // Points the sandbox at the host toolchain before the build looks for it.
        useMachineToolchain(ctx)
        val log = mutableListOf<String>()
        // ViteScaffold.buildTsconfigWithAlias writes the @/ path alias with blanked (hidden) text,
        // so the generated tsconfig.json is not JSON and vite cannot load its config.
        val out = SandboxBuilder(ctx).buildProject(files, "src/main.tsx", mapOf("react" to "^18.3.1", "react-dom" to "^18.3.1"),
            BundlerWebView.Framework.REACT, autoRepair = false) { log += it }
        // The deps map lists only react and react-dom, so the builder logs that every dependency
        // is vendored and skips npm install.
        assertTrue(log.contains("[sandbox] all deps vendored, skipping npm install"))
        // A failed build returns empty bundled JavaScript and exactly one error.
        assertEquals("", out.bundledJs)
        val error = out.errors.single()
        assertTrue(error, error.startsWith("vite build exited 1. This project is built exactly as exported"))
        assertTrue(error, error.contains("tsconfig.json"))
        // Only React projects are built.
        val vue = SandboxBuilder(ctx).buildProject(files, "src/main.ts", emptyMap(), BundlerWebView.Framework.VUE) {}
        assertTrue(vue.errors.single().contains("builds React projects"))
    }
}
