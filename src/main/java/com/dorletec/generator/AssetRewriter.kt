package com.dorletec.generator

import android.content.Context
import android.net.Uri
import com.dorletec.generator.sandbox.SandboxBuilder
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Turns an exported web project (a ZIP with a package.json) into files a WebView can serve from
 * one folder. Sources the browser runs as they are (HTML, CSS, plain JavaScript modules with
 * relative imports, images, fonts) are taken over; root-absolute links in the HTML are made
 * relative so the site works below any path. Sources that need a compiler (JSX, TypeScript, Vue,
 * Svelte) or an npm package import cannot be built on the phone without the bundler, so the build
 * stops with a [RepairException] that names them; [bundleProject] hands a project with a
 * package.json to the sandbox's bundler instead.
 */
class AssetRewriter(private val context: Context) {

    /** The build stopped; [repairedSources] are the sources repaired before it did (path to text). */
    class RepairException(message: String, val repairedSources: Map<String, String> = emptyMap()) : IllegalStateException(message)

    /**
     * A finished build: [files] (site path to bytes) to be written into [outputDir], and the
     * project sources a repair changed, which the caller keeps.
     */
    class BuildResult(val files: Map<String, ByteArray>, val outputDir: File, val repairedSources: Map<String, String>) {
        fun files(): Map<String, ByteArray> = files
    }

    /**
     * Bundles the project in the ZIP at [projectZipUri]. A project with a package.json needs
     * compiling: [SandboxBuilder.buildProject] builds it (no AI repair; the data runtime is added
     * there, so [autoInjectLib] is always met) into bundle.js and bundle.css. Any other project is
     * built by [repairAndBuild] as a browser runs it, with no bundle. A failure is a
     * [RepairException] whose message starts with "Build failed". [appToken] and [isPublic]
     * change nothing yet.
     */
    suspend fun bundleProject(
        projectZipUri: Uri,
        appToken: String,
        isPublic: Boolean,
        autoInjectLib: Boolean,
        onLog: (String) -> Unit,
    ): BuildResult {
        val sources = readProject(projectZipUri, "").mapValues { String(it.value, Charsets.UTF_8) }
        val manifest = sources["package.json"]
            ?: return repairAndBuild(projectZipUri, "", aiOwned = true, repairEnabled = false, noImportRepair = false, errorHint = "Build failed", onStatus = onLog)
        val deps = runCatching { JSONObject(manifest).optJSONObject("dependencies") }.getOrNull()
        val dependencies = deps?.keys()?.asSequence()?.associateWith { deps.optString(it) }.orEmpty()
        val framework = when {
            "vue" in dependencies -> BundlerWebView.Framework.VUE
            "svelte" in dependencies -> BundlerWebView.Framework.SVELTE
            else -> BundlerWebView.Framework.REACT
        }
        val entry = ENTRY_POINTS.firstOrNull { it in sources } ?: ENTRY_POINTS.first()
        val out = SandboxBuilder(context).buildProject(sources, entry, dependencies, framework, autoRepair = false, onProgress = onLog)
        if (out.errors.isNotEmpty()) throw RepairException("Build failed:\n" + out.errors.joinToString("\n"), out.repairedFiles)
        val files = mapOf("bundle.js" to out.bundledJs.toByteArray(), "bundle.css" to out.bundledCss.toByteArray())
        return BuildResult(files, File(context.cacheDir, "preview_build/" + digest(projectZipUri.toString())), out.repairedFiles)
    }

    /**
     * Builds the project below [basePrefix] in the ZIP at [uri]. Root-absolute links are always
     * made relative in the output; with [repairEnabled] the mended pages are also returned as
     * repaired sources. Import statements are never rewritten here, so [noImportRepair] and
     * [aiOwned] change nothing yet. A failure message starts with [errorHint]. [onStatus] gets
     * short progress texts.
     */
    fun repairAndBuild(
        uri: Uri,
        basePrefix: String,
        aiOwned: Boolean,
        repairEnabled: Boolean,
        noImportRepair: Boolean,
        errorHint: String,
        onStatus: (String) -> Unit,
    ): BuildResult {
        onStatus(STATUS_READING)
        val sources = readProject(uri, basePrefix)
        if (sources.isEmpty()) throw RepairException("$errorHint: the project folder is empty.")
        onStatus(STATUS_BUILDING)
        val problems = mutableListOf<String>()
        for ((path, bytes) in sources) {
            val ext = path.substringAfterLast('.', "").lowercase()
            if (ext in COMPILED) problems += "$path needs a compiler ($ext) that is not on this device."
            if (ext in SCRIPTS) {
                BARE_IMPORT.findAll(String(bytes, Charsets.UTF_8)).map { it.groupValues[1] }
                    .filterNot { it.startsWith(".") || it.startsWith("/") || it.contains("://") }
                    .distinct()
                    .forEach { problems += "$path imports the package \"$it\", which needs the bundler." }
            }
        }
        val index = sources["index.html"]
        if (index == null) problems += "index.html is missing at the project root."
        if (problems.isNotEmpty()) throw RepairException("$errorHint:\n" + problems.joinToString("\n"))

        val repaired = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, ByteArray>()
        for ((path, bytes) in sources) {
            if (path in PROJECT_FILES) continue
            if (path.endsWith(".html")) {
                val html = String(bytes, Charsets.UTF_8)
                val fixed = relativeLinks(html, path)
                // The mended page is a repaired source only when repair is on; else it is build output.
                if (repairEnabled && fixed != html) repaired[path] = fixed
                files[path] = fixed.toByteArray(Charsets.UTF_8)
            } else {
                files[path] = bytes
            }
        }
        val outputDir = File(context.cacheDir, "preview_build/" + digest(uri.toString() + basePrefix))
        onStatus(STATUS_DONE)
        return BuildResult(files, outputDir, repaired)
    }

    /** The project's files below [basePrefix], paths made relative to it; node_modules is skipped. */
    private fun readProject(uri: Uri, basePrefix: String): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        val input = context.contentResolver.openInputStream(uri) ?: throw RepairException("The project file could not be opened.")
        ZipInputStream(input).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                val name = e.name.replace('\\', '/')
                if (e.isDirectory || !name.startsWith(basePrefix)) continue
                val rel = name.removePrefix(basePrefix)
                if (rel.isEmpty() || rel.split('/').any { it == ".." || it == "node_modules" || it == ".git" }) continue
                out[rel] = zip.readBytes()
            }
        }
        return out
    }

    /** `src="/x"` and `href="/x"` in [html] at [path] become relative to the page's folder. */
    private fun relativeLinks(html: String, path: String): String {
        val up = "../".repeat(path.count { it == '/' }).ifEmpty { "./" }
        return ROOT_LINK.replace(html) { m -> "${m.groupValues[1]}=${m.groupValues[2]}$up" }
    }

    private fun digest(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    companion object {
        const val STATUS_READING = "Reading the project…"
        const val STATUS_BUILDING = "Building the site…"
        const val STATUS_DONE = "Site built."

        private val COMPILED = setOf("jsx", "tsx", "ts", "vue", "svelte")
        private val SCRIPTS = setOf("js", "mjs")
        private val ENTRY_POINTS = listOf("src/main.tsx", "src/main.ts", "src/main.jsx", "src/main.js")
        private val PROJECT_FILES = setOf("package.json", "package-lock.json", "yarn.lock", "pnpm-lock.yaml")
        // import x from "y" / import "y" / export ... from "y"
        private val BARE_IMPORT = Regex("""(?:^|[;\n])\s*(?:import\s*|(?:import|export)\s[^'";]*?\bfrom\s*)['"]([^'"]+)['"]""")
        private val ROOT_LINK = Regex("""\b(src|href)=(["'])/(?!/)""")
    }
}
