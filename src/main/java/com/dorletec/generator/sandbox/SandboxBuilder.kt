/*
 * Builds a React project on the device and returns either its bundled JavaScript and CSS or a
 * failure carrying one error message. buildProject drives the whole path. It prepares the shared
 * toolchain and creates a temporary project. It writes the sources plus a generated package.json,
 * vite.config.ts, tsconfig.json and, when needed, index.html. It then installs only the
 * dependencies absent from node_modules, runs vite build and type-checks the result. Build errors,
 * and type errors when enforced, go through an AI repair loop whose edited files are returned with
 * the result. The helpers below supply the merged manifest, the install list, the npm call and the
 * dist/ reader, and every failure is shaped by failure().
 */
package com.dorletec.generator.sandbox

import android.content.Context
import app.core.ExportBundler
import app.core.MediaCache
import app.core.MediaManifest
import app.core.ProcessResult
import app.core.ViteScaffold
import com.dorletec.generator.BundlerWebView
import org.json.JSONObject

/**
 * On-device React build: materializes the project, installs missing
 * dependencies, runs vite build (with optional AI auto-repair), type-checks
 * the result and reads the bundled JS and CSS from dist/.
 */
internal class SandboxBuilder(val context: Context) {

    /**
     * Shared by the build runner, the type checker and both repair loops; prepare() must succeed
     * before its toolchain paths are read.
     */
    val toolchain = ProjectSandbox(context)

    /**
     * Handled problems return failure() instead of throwing; there is no catch, so an exception
     * thrown inside the try still propagates, after the project is deleted.
     */
    suspend fun buildProject(
        files: Map<String, String>,
        entryPoint: String,
        dependencies: Map<String, String>,
        framework: BundlerWebView.Framework,
        // Passed to the build and the repair loop for readable errors.
        devMode: Boolean = false,
        autoRepair: Boolean = true,
        enforceTypes: Boolean = true,
        noRepairFixHint: String = "This project is built exactly as exported (no AI " +
            "repair on imports). Fix it in Google AI Studio and download again",
        onProgress: (String) -> Unit
    ): BundlerWebView.BuildOutput {
        onProgress("[sandbox] preparing on-device toolchain")
        // Prepare runs before the framework check, so a non-React request still prepares the
        // toolchain before it is refused.
        when (val prepared = toolchain.prepare()) {
            is SandboxResult.Failure ->
                return failure("sandbox prepare failed: ${prepared.message}")
            is SandboxResult.Success -> Unit
        }
        // Read only after a successful prepare; a null here still ends the build as a failure.
        val paths = toolchain.toolchain
            ?: return failure("no bootstrap paths after prepare")

        if (framework != BundlerWebView.Framework.REACT) {
            // Only React projects are built on-device.
            return failure(
                "on-device sandbox toolchain today builds React projects. " +
                    "Got framework=$framework. Vendor the framework's Vite plugin " +
                    "(see master plan section 5) to widen support."
            )
        }

        val store = ProjectStore(context)
        // The same id is passed to deleteProject in the finally block, so the project created here
        // is the one that gets removed.
        val projectId = "cutover_" + System.currentTimeMillis()
        val project = when (val created = store.createProject(paths, projectId, "cutover")) {
            is SandboxResult.Success -> created.value
            is SandboxResult.Failure ->
                return failure("project create: ${created.message}")
        }
        try {
            // Report the seeded node_modules state before anything is written.
            val projectRoot = project.rootDir
            val nodeModules = java.io.File(projectRoot, "node_modules")
            val vitePkg = java.io.File(nodeModules, "vite/package.json")
            onProgress(
                "[sandbox] after seed: node_modules exists=${nodeModules.isDirectory}, " +
                    "vite/package.json exists=${vitePkg.exists()}"
            )
            // Add the project SDK files to the sources for this build.
            var sources = ExportBundler.addSdkFiles(context, files)

            // Inject the media runtime module when the sources reference media
            // assets but don't already ship one.
            if ("src/lib/appmintMedia.ts" !in sources &&
                MediaManifest.collectReferencedIds(sources).isNotEmpty()
            ) {
                // The manifest is parsed from the merged sources. Copying into a LinkedHashMap
                // adds the module without changing the map addSdkFiles returned and keeps its file
                // order.
                val manifest = MediaManifest.parse(sources)
                val withMedia = LinkedHashMap(sources)
                withMedia["src/lib/appmintMedia.ts"] =
                    MediaCache.buildMediaModule(manifest)
                sources = withMedia
                onProgress("[sandbox] injected media runtime (${manifest.assets.size} declared asset(s))")
            }
            onProgress("[sandbox] materializing ${sources.size} source file(s)")
            for ((rawPath, content) in sources) {
                // Leading slashes are dropped, so "/src/App.tsx" and "src/App.tsx" land at the
                // same project path. package.json is skipped because the merged manifest is
                // written after the loop, and the config files are skipped because generated ones
                // replace them.
                val path = rawPath.removePrefix("/")
                // node_modules and the npm manifests are owned by the build.
                if (path.startsWith("node_modules/") || path == "package.json" ||
                    path == "package-lock.json"
                ) continue
                // Toolchain-owned config files are not copied from the project.
                if (path.matches(ViteScaffold.viteConfigPattern) ||
                    path.matches(ViteScaffold.tsconfigPattern) ||
                    path.matches(ViteScaffold.postcssTailwindPattern)
                ) continue
                store.writeProjectFile(project, path, content)
            }

            // package.json: the exported manifest merged with the scanned dependencies.
            store.writeProjectFile(
                project, "package.json",
                mergePackageJson(files["package.json"], dependencies)
            )
            // The @/ alias points at the source root the project uses.
            val sourceRoot = ViteScaffold.detectSourceRoot(files)
            // An empty source root means the alias points at the project root, which the message
            // shows as "project root".
            if (sourceRoot != "src") {
                onProgress("[sandbox] @/ alias kept from the project: " +
                    sourceRoot.ifEmpty { "project root" })
            }
            store.writeProjectFile(
                project, "vite.config.ts", ViteScaffold.buildViteConfigWithAlias(sourceRoot)
            )
            store.writeProjectFile(project, "tsconfig.json", ViteScaffold.buildTsconfigWithAlias(sourceRoot))
            // Fall back to the canonical index.html when the exported one is missing or invalid.
            val exportedIndex = sources["index.html"]
            // A missing index.html is replaced silently. One that the loop already wrote but that
            // fails the validity check gets a progress note and is overwritten with the scaffold
            // built from entryPoint.
            if (exportedIndex == null || !ViteScaffold.isValidIndexHtml(exportedIndex)) {
                if (exportedIndex != null)
                    onProgress("[sandbox] index.html is not a valid entry document — using canonical scaffold")
                store.writeProjectFile(project, "index.html", indexHtml(entryPoint))
            }

            // Only the scanned dependencies map is checked against node_modules, not the merged
            // package.json, so an entry present only in the exported manifest is never installed
            // here.
            val missing = missingDependencies(project, dependencies)
            when {
                missing.isEmpty() ->
                    onProgress("[sandbox] all deps vendored, skipping npm install")
                else -> {
                    onProgress(
                        "[sandbox] npm install (${missing.size} missing: " +
                            "${missing.take(5)}${if (missing.size > 5) "..." else ""})"
                    )
                    when (val install = runNpmInstall(project, missing)) {
                        is SandboxResult.Failure ->
                            return failure("npm install: ${install.message}")
                        is SandboxResult.Success -> {
                            val result = install.value
                            // A non-zero exit is a failure even though the call itself succeeded;
                            // only the last 1500 characters of npm output are kept.
                            if (result.exitCode != 0) {
                                return failure(
                                    "npm install exited ${result.exitCode} in " +
                                        "${result.durationMs}ms\n" +
                                        result.output.takeLast(1500)
                                )
                            }
                            onProgress("[sandbox] npm install ok in ${result.durationMs}ms")
                        }
                    }
                }
            }

            // Report whether the vite package and its entry point are present.
            val vitePackageJson = java.io.File(projectRoot, "node_modules/vite/package.json")
            val viteEntry = java.io.File(projectRoot, "node_modules/vite/dist/node/index.js")
            onProgress(
                "[sandbox] after install: vite/package.json exists=${vitePackageJson.exists()} " +
                    "entry exists=${viteEntry.exists()}"
            )
            // listFiles returns null when node_modules does not exist, which is reported as 0
            // entries.
            val nodeModulesListing = java.io.File(projectRoot, "node_modules").listFiles()
            onProgress("[sandbox] node_modules contents: ${nodeModulesListing?.size ?: 0} entries")
            onProgress(
                "[sandbox] running vite build" +
                    if (devMode) " (dev: readable errors)" else ""
            )
            val runner = ViteBuildRunner(toolchain)
            // A Failure means the runner could not run the build at all; a non-zero exit code
            // still arrives as Success and is handled below.
            var buildReport = when (val build = runner.build(project, 300_000L, devMode = devMode)) {
                is SandboxResult.Failure ->
                    return failure("vite build: ${build.message}")
                is SandboxResult.Success -> build.value
            }

            // AI auto-repair of build errors, unless disabled by the caller.
            var repairedFiles: Map<String, String> = emptyMap()
            if (buildReport.exitCode != 0) {
                val rawDist = buildReport.stdout.take(1500).replace("\n", " | ")
                val stderrPreview = if (buildReport.stderr.isNotBlank())
                    buildReport.stderr.take(800).replace("\n", " | ") else ""

                if (!autoRepair) {
                    // Without auto-repair, report the build log with the caller's hint.
                    val fullLog = buildReport.stdout
                        .ifBlank { buildReport.stderr }
                        .trim().take(2500)
                    return failure(
                        "vite build exited ${buildReport.exitCode}. $noRepairFixHint:\n" +
                            fullLog
                    )
                }

                onProgress("Sandbox build failed — AI auto-repair starting")
                // The two agents play different roles: the FIXER agent is the loop's provider, and
                // the APPLIER agent is wrapped in the fuzzy matcher the loop is given.
                val analyst = RepairAgents.createAgent(context, RepairAgents.Role.FIXER)
                val applier = RepairAgents.createAgent(context, RepairAgents.Role.APPLIER)
                val fuzzyMatcher = FuzzyMatcher(applier)
                val repairLoop = AiRepairLoop(
                    runtime = toolchain,
                    store = store,
                    provider = analyst,
                    devMode = devMode,
                    appContext = context,
                    fuzzy = fuzzyMatcher,
                    typecheck = true,
                    onProgress = onProgress
                )
                // On Green the repaired report replaces the failed one, so the summary and later
                // steps see the repaired build. On Stuck the files already edited are still
                // returned with the failure.
                when (val repair = repairLoop.runAutoRepair(project, buildReport)) {
                    is AiRepairLoop.RepairResult.Green -> {
                        buildReport = repair.report
                        repairedFiles = repair.repairedFiles
                    }
                    is AiRepairLoop.RepairResult.Stuck ->
                        return failure(
                            "vite build exited ${buildReport.exitCode} and AI " +
                                "auto-repair could not converge after " +
                                "${repair.iterations} iteration(s). Reason: " +
                                "${repair.reason}\n" +
                                repair.lastErrorText.take(1500),
                            repaired = repair.repairedFiles,
                            firstError = repair.firstErrorText
                        )
                }
            }
            // Printed after any repair, so these reflect the final build report.
            buildReport.printSummary()
            buildReport.printDetails()

            // Type-check the bundled app. With auto-repair and enforced types,
            // type errors go through the same repair loop; otherwise they are
            // reported as warnings.
            var typeWarnings = emptyList<String>()
            onProgress("[sandbox] typecheck (tsc --noEmit)")
            val typechecker = TypecheckRunner(toolchain)
            // A checker that cannot run does not fail the build; it only adds a warning that types
            // went unchecked.
            when (val check = typechecker.typecheck(project)) {
                is SandboxResult.Failure ->
                    typeWarnings = listOf(
                        "type checking could not run (${check.message}) — this build was " +
                            "verified by the bundler only, so type errors may remain"
                    )
                is SandboxResult.Success -> {
                    val tscReport = check.value
                    if (tscReport.hasErrors) {
                        // Only diagnostics of ERROR severity are counted for the message.
                        val errors = tscReport.diagnostics
                            .count { it.severity == TscDiagnostic.ErrorSeverity.ERROR }
                        // Either flag being off is enough. For example, autoRepair true with
                        // enforceTypes false still reports the errors as warnings and keeps the
                        // bundle.
                        if (!autoRepair || !enforceTypes) {
                            // Type errors are reported, not repaired.
                            typeWarnings = listOf(
                                "tsc reports $errors type error(s) in this project " +
                                    "(built as-is: its own build does not run tsc, or " +
                                    "it is an import):\n" +
                                    TypecheckRunner.formatFailureMessage(
                                        project.rootDir, tscReport, 12
                                    ).take(1500)
                            )
                            onProgress("[sandbox] type errors reported as warnings (built as-is)")
                        } else {
                        onProgress("Type errors found in a green build — AI auto-repair starting")
                        val analyst = RepairAgents.createAgent(context, RepairAgents.Role.FIXER)
                        val applier = RepairAgents.createAgent(context, RepairAgents.Role.APPLIER)
                        val fuzzyMatcher = FuzzyMatcher(applier)
                        val repairLoop = AiRepairLoop(
                            runtime = toolchain,
                            store = store,
                            provider = analyst,
                            devMode = devMode,
                            appContext = context,
                            fuzzy = fuzzyMatcher,
                            typecheck = true,
                            onProgress = onProgress
                        )
                        // The green report is copied with exit code 1 and the formatted tsc output
                        // as stderr, so the repair loop treats the type errors as a failed build;
                        // stdout stays from the green build.
                        val forced = buildReport.copy(
                            exitCode = 1,
                            stderr = TypecheckRunner.formatFailureMessage(
                                project.rootDir, tscReport, 12
                            )
                        )
                        when (val repair = repairLoop.runAutoRepair(project, forced)) {
                            is AiRepairLoop.RepairResult.Green -> {
                                buildReport = repair.report
                                // Map addition lets the type-repair edit of a path replace the
                                // earlier build-repair edit of the same path.
                                repairedFiles = repairedFiles + repair.repairedFiles
                            }
                            is AiRepairLoop.RepairResult.Stuck ->
                                return failure(
                                    "the app bundles but does not typecheck, and AI " +
                                        "auto-repair could not converge after " +
                                        "${repair.iterations} iteration(s). Reason: " +
                                        "${repair.reason}\n" +
                                        repair.lastErrorText.take(1500),
                                    repaired = repairedFiles + repair.repairedFiles,
                                    firstError = repair.firstErrorText
                                )
                        }
                        }
                    }
                }
            }

            // Reads whatever dist/ holds at this point, after the build and any repair.
            val (jsCode, cssCode) = readBundle(java.io.File(project.rootDir, "dist"))
            // Only both being empty fails; a bundle with JS and no CSS, or the reverse, is
            // accepted.
            if (jsCode.isEmpty() && cssCode.isEmpty()) {
                return failure("vite build succeeded but dist/ had no js or css")
            }
            onProgress("[sandbox] bundle ready: js=${jsCode.length}B css=${cssCode.length}B")
            val sizeWarnings = buildList {
                // The total counts String characters, and integer division shows whole MB:
                // 3_500_000 gives "3MB" and 3_100_000 gives "2MB".
                val total = jsCode.length + cssCode.length
                if (total > 3_000_000)
                    add("bundle is ${total / 1_048_576}MB — heavy for low-RAM devices; large inline/base64 media is the usual cause")
            }
            // Type warnings are returned alongside the bundle-size warning.
            return BundlerWebView.BuildOutput(
                bundledJs = jsCode,
                bundledCss = cssCode,
                errors = emptyList(),
                warnings = sizeWarnings + typeWarnings,
                repairedFiles = repairedFiles
            )
        } finally {
            // The project is removed on every exit path once it was created.
            store.deleteProject(projectId)
        }
    }

    /** Install specs (name@version) for dependencies with no package.json under node_modules. */
    fun missingDependencies(
        project: ProjectStore.Project,
        scanned: Map<String, String>
    ): List<String> {
        // Each missing package becomes name@version. For example, scanned {"react": "", "zod":
        // "^3"} with only zod installed gives ["react@latest"]. Installed packages are dropped
        // whatever version is found on disk.
        val nodeModules = java.io.File(project.rootDir, "node_modules")
        return scanned.mapNotNull { (name, version) ->
            if (isPackageInstalled(nodeModules, name)) null
            else "$name@${normalizeVersion(version)}"
        }
    }

    fun indexHtml(entryPoint: String): String =
        ViteScaffold.buildIndexHtml("AppMint Generated", entryPoint)

    /**
     * missingDependencies looks only at the scanned map, so a pinned tool absent from it is
     * written to package.json but never passed to npm install by this class.
     */
    companion object {
        // Pinned dev-tooling versions; mergePackageJson always moves these
        // into devDependencies with the pinned version.
        val DEV_DEPENDENCY_VERSIONS = mapOf(
            "vite" to "^5.4.10",
            "@vitejs/plugin-react" to "^4.3.3",
            "@rollup/rollup-android-arm64" to "^4.24.0",
            "typescript" to "^5.6.3",
            "@types/react" to "^18.3.12",
            "@types/react-dom" to "^18.3.1",
            "@supabase/supabase-js" to "2.117.3"
        )
    }

    /** Merges the exported package.json with the scanned dependencies:
     *  existing entries are kept, missing ones are added (blank versions
     *  become "latest"), and the pinned dev tooling moves to devDependencies. */
    fun mergePackageJson(
        original: String?,
        scanned: Map<String, String>
    ): String {
        // An unparseable manifest is replaced by an empty one.
        val manifest = try {
            // Invalid JSON, or JSON that is not an object, falls through to the catch and starts
            // from an empty manifest.
            if (original != null) JSONObject(original) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        if (!manifest.has("name")) manifest.put("name", "appmint-generated")
        if (!manifest.has("version")) manifest.put("version", "0.0.0")
        // Always set, overriding any value in the exported manifest.
        manifest.put("private", true)
        if (!manifest.has("type")) manifest.put("type", "module")

        val dependencies = if (manifest.has("dependencies"))
            manifest.getJSONObject("dependencies") else JSONObject()
        for ((name, version) in scanned) {
            // An existing entry wins even if the scanned version differs; a scanned "react" with a
            // blank version that is added fresh becomes "latest".
            if (!dependencies.has(name)) {
                dependencies.put(name, version.ifBlank { "latest" })
            }
        }
        manifest.put("dependencies", dependencies)

        val devDependencies = if (manifest.has("devDependencies"))
            manifest.getJSONObject("devDependencies") else JSONObject()
        // Runs after the scanned merge, so a pinned tool that came in as a regular dependency is
        // moved: an exported "vite": "^4.0.0" under dependencies ends up only as "vite": "^5.4.10"
        // under devDependencies.
        for ((name, version) in DEV_DEPENDENCY_VERSIONS) {
            // A pinned tool is never a regular dependency.
            dependencies.remove(name)
            devDependencies.put(name, version)
        }
        manifest.put("devDependencies", devDependencies)

        // Serialized with two-space indentation.
        return manifest.toString(2)
    }

    fun isPackageInstalled(nodeModules: java.io.File, name: String): Boolean {
        // A scoped name such as "@scope/pkg" resolves to node_modules/@scope/pkg, and a scope with
        // no slash counts as not installed. A package counts as installed only when its
        // package.json exists, not merely its folder.
        val dir = if (name.startsWith("@")) {
            val slash = name.indexOf('/')
            if (slash < 0) return false
            java.io.File(nodeModules, name.substring(0, slash))
                .let { java.io.File(it, name.substring(slash + 1)) }
        } else java.io.File(nodeModules, name)
        return java.io.File(dir, "package.json").exists()
    }

    fun normalizeVersion(version: String): String {
        val v = version.trim()
        // Trims first, so " ^18.2.0 " becomes "^18.2.0". mergePackageJson does not trim, so the
        // manifest can keep the untrimmed text while the install spec uses the trimmed one.
        return if (v.isEmpty() || v == "latest") "latest" else v
    }

    fun readBundle(distDir: java.io.File): Pair<String, String> {
        // Concatenates every .js and every .css file found under dist/.
        if (!distDir.exists()) return "" to ""
        val js = StringBuilder()
        val css = StringBuilder()
        // Walks subfolders too, such as dist/assets, in the order the file walk yields, which is
        // not sorted; other file types are ignored.
        distDir.walkTopDown().forEach { file ->
            if (!file.isFile) return@forEach
            when {
                file.name.endsWith(".js") -> {
                    // The separator keeps a file without a trailing semicolon from joining the
                    // next file's first statement.
                    if (js.isNotEmpty()) js.append("\n;\n")
                    js.append(file.readText())
                }
                file.name.endsWith(".css") -> {
                    if (css.isNotEmpty()) css.append("\n")
                    css.append(file.readText())
                }
            }
        }
        return js.toString() to css.toString()
    }

    suspend fun runNpmInstall(
        project: ProjectStore.Project,
        missing: List<String>
    ): SandboxResult<ProcessResult> {
        // Lifecycle scripts are not run, optional dependencies are left out and peer conflicts do
        // not stop the install; the missing specs come after all flags.
        val args = buildList {
            add("install")
            add("--no-audit")
            add("--no-fund")
            add("--prefer-offline")
            add("--ignore-scripts")
            add("--omit=optional")
            add("--legacy-peer-deps")
            add("--loglevel=error")
            addAll(missing)
        }
        // mkdirs creates the cache folder on first use; its result is ignored because an existing
        // folder works as well.
        val npmCacheDir = java.io.File(context.filesDir, "sandbox/npm-cache").apply { mkdirs() }
        // npm gets 240 seconds here; the exit code is checked by the caller, not by this method.
        return toolchain.execNpm(
            args,
            cwd = project.rootDir,
            // npm cache shared under the app's files directory.
            extraEnv = mapOf("npm_config_cache" to npmCacheDir.absolutePath),
            timeoutMs = 240_000L
        )
    }

    /**
     * Every failure has empty JS and CSS and exactly one error; repaired files and the first error
     * text are filled in only by the repair-loop failures.
     */
    fun failure(
        message: String,
        repaired: Map<String, String> = emptyMap(),
        firstError: String = ""
    ): BundlerWebView.BuildOutput {
        return BundlerWebView.BuildOutput(
            bundledJs = "",
            bundledCss = "",
            errors = listOf(message),
            warnings = emptyList(),
            repairedFiles = repaired,
            firstErrorText = firstError
        )
    }
}
