package com.dorletec.generator

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Finds the inline `<script>` blocks of HTML pages and, together with the .js
 * files of a bundle, runs them through esbuild so that syntax the `chrome64`
 * target cannot run is lowered.
 */
internal object HtmlScriptScanner {

    // Only scripts the browser runs as JavaScript are collected; data blocks
    // such as `application/json` or `importmap` are skipped.
    private val typeAttrPattern = Regex("""\btype\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)
    private val srcAttrPattern = Regex("""\bsrc\s*=""", RegexOption.IGNORE_CASE)

    /** The esbuild command, taken from the app's native library directory. */
    fun esbuildCommand(nativeLibraryDir: String): List<String> {
        // The first existing file in this order wins.
        val binary = listOf("libesbuild.so", "libesbuild_floor.so")
            .map { File(nativeLibraryDir, it) }
            .firstOrNull { it.isFile }
            ?: throw ScriptBuildException("esbuild is not installed in $nativeLibraryDir")
        return listOf(binary.absolutePath)
    }

    /** Does the path name a file the scanner would process? */
    fun isScriptOrHtmlPath(path: String): Boolean = isJsPath(path) || isHtmlPath(path)

    /** An HTML page. */
    fun isHtmlPath(path: String): Boolean {
        val name = path.lowercase()
        return name.endsWith(".html") || name.endsWith(".htm")
    }

    /** A JavaScript file, classic or module. */
    fun isJsPath(path: String): Boolean {
        val name = path.lowercase()
        return name.endsWith(".js") || name.endsWith(".mjs")
    }

    /** An inline script found in an HTML page, located in the original text. */
    data class InlineScript(val start: Int, val end: Int, val code: String, val module: Boolean)

    // A `<script>` element: its attributes and its body.
    private val scriptPattern = Regex("""<script\b([^>]*)>([\s\S]*?)</script\s*>""", RegexOption.IGNORE_CASE)

    private fun parseInlineScript(match: MatchResult): InlineScript? {
        val attributes = match.groupValues[1]
        // An external script has no inline body to lower.
        if (srcAttrPattern.containsMatchIn(attributes)) return null
        /**
         * Group 2 always takes part in a match, possibly empty, so `!!` holds.
         */
        val code = match.groups[2]!!
        if (code.value.isBlank()) return null
        val type = typeAttrPattern.find(attributes)
            ?.let { (it.groups[1] ?: it.groups[2] ?: it.groups[3])!! }
            ?.value?.trim()?.lowercase()
            ?.substringBefore(';')?.trim()
            .orEmpty()
        val module = type == "module"
        if (!module && type !in jsMimeTypes) return null
        /**
         * range.last is inclusive. A body at 8..19 gives start 8 and end 20. A blank body returned
         * earlier, so the range is never empty.
         */
        return InlineScript(code.range.first, code.range.last + 1, code.value, module)
    }

    /** Every inline JavaScript script of an HTML page, in page order. */
    fun findInlineScripts(html: String): List<InlineScript> =
        scriptPattern.findAll(html).mapNotNull(::parseInlineScript).toList()

    /** Swap script bodies inside an HTML page, preserving every other byte. */
    fun replaceScripts(html: String, replacements: List<Pair<InlineScript, String>>): String {
        if (replacements.isEmpty()) return html
        val builder = StringBuilder(html.length + 1024)
        var cursor = 0
        // Offsets refer to the original text. Matches from one findAll never overlap, so after
        // sorting the cursor only moves forward.
        replacements.sortedBy { it.first.start }.forEach { (script, code) ->
            builder.append(html, cursor, script.start)
            builder.append(code)
            cursor = script.end
        }
        builder.append(html, cursor, html.length)
        return builder.toString()
    }

    /** A script that esbuild could not lower, with esbuild's reason. */
    data class Finding(val path: String, val detail: String)

    /** What a run lowered, what it could not lower and which pages it did not check. */
    data class Report(val lowered: List<String>, val unlowerable: List<Finding>, val unchecked: List<String>) {
        val hasProblems: Boolean get() = unlowerable.isNotEmpty() || unchecked.isNotEmpty()
    }

    /**
     * Runs esbuild over the .js files and inline scripts of a bundle, once for
     * the newest syntax and once for the `chrome64` target, and writes back
     * the scripts that the `chrome64` build changed.
     */
    class EsbuildRunner(private val esbuild: List<String>, private val workDir: File) {

        /** One input to esbuild: a .js file or an inline script of an HTML page. */
        sealed class ScriptUnit(val id: String, val module: Boolean) {
            class FileUnit(id: String, module: Boolean, val path: String, val file: File) : ScriptUnit(id, module)
            class InlineUnit(id: String, module: Boolean, val path: String, val script: InlineScript) : ScriptUnit(id, module)
        }

        /** The outcome of building one unit: its output file or esbuild's reason. */
        sealed class BundleResult {
            class BundledFile(val file: File) : BundleResult()
            class FailedBundle(val reason: String) : BundleResult()
        }
        data class HtmlDoc(val path: String, val file: File, val html: String, val scripts: List<InlineScript>)

        class EsbuildOutput(val exitCode: Int, val stderr: String)

        /**
         * Lowers the given files in place. HTML pages over 16 MiB are not read
         * and are reported as unchecked.
         */
        fun bundle(files: Map<String, File>): Report {
            /**
             * Clears files left by an earlier run, since unit ids restart at u0 and would
             * otherwise meet stale inputs and outputs.
             */
            workDir.deleteRecursively()
            val inDir = File(workDir, "in").apply { mkdirs() }
            val units = mutableListOf<ScriptUnit>()
            val htmlDocs = mutableListOf<HtmlDoc>()
            val unchecked = mutableListOf<String>()

            /**
             * Sorting by path makes unit ids and report order the same from run to run for the
             * same input map.
             */
            files.toSortedMap().forEach { (path, file) ->
                when {
                    isJsPath(path) -> {
                        // The id also names the input file and esbuild's output file, so it must
                        // be unique within one run; the list size grows by one per unit.
                        val unit = ScriptUnit.FileUnit("u${units.size}", path.lowercase().endsWith(".mjs"), path, file)
                        file.copyTo(outputFile(inDir, unit), overwrite = true)
                        units += unit
                    }
                    isHtmlPath(path) -> {
                        // 16 MiB, i.e. 16 * 1024 * 1024 bytes.
                        if (file.length() > 16777216L) {
                            unchecked += path
                        } else {
                            val html = file.readText(Charsets.UTF_8)
                            val scripts = findInlineScripts(html)
                            if (scripts.isNotEmpty()) {
                                htmlDocs += HtmlDoc(path, file, html, scripts)
                                scripts.forEach { script ->
                                    val unit = ScriptUnit.InlineUnit("u${units.size}", script.module, path, script)
                                    outputFile(inDir, unit).writeText(script.code, Charsets.UTF_8)
                                    units += unit
                                }
                            }
                        }
                    }
                }
            }
            /**
             * With no units esbuild is not run, but unchecked pages are still reported.
             */
            if (units.isEmpty()) return Report(emptyList(), emptyList(), unchecked)

            /**
             * The esnext build is the baseline. Both builds reprint the code the same way, so a
             * difference between the two outputs comes from lowering, not from formatting.
             */
            val targeted = buildTarget(units, inDir, "esnext")
            val floor = buildTarget(units, inDir, "chrome64")

            val lowered = LinkedHashSet<String>()
            val unlowerable = mutableListOf<Finding>()
            val htmlReplacements = HashMap<String, MutableList<Pair<InlineScript, String>>>()
            units.forEach { unit ->
                val good = targeted[unit.id] ?: return@forEach
                val older = floor[unit.id]
                val path = when (unit) {
                    is ScriptUnit.FileUnit -> unit.path
                    is ScriptUnit.InlineUnit -> unit.path
                }
                when {
                    // Valid modern syntax that esbuild cannot bring down to the floor target.
                    older !is BundleResult.BundledFile -> {
                        if (good is BundleResult.BundledFile) {
                            val cause = (older as? BundleResult.FailedBundle)?.reason.orEmpty()
                            unlowerable += Finding(path, cause)
                        }
                    }
                    // Here older is a BundledFile, since the branch above took every other case.
                    good is BundleResult.BundledFile -> {
                        // Identical outputs mean nothing needed lowering, and the original file or
                        // script is kept byte for byte.
                        if (!sameContent(good.file, older.file)) {
                            when (unit) {
                                is ScriptUnit.FileUnit -> older.file.copyTo(unit.file, overwrite = true)
                                is ScriptUnit.InlineUnit -> htmlReplacements.getOrPut(unit.path) { mutableListOf() }.add(
                                    unit.script to older.file.readText(Charsets.UTF_8).trimEnd()
                                )
                            }
                            // A set, because several inline scripts of one page share a path.
                            // Insertion order is kept.
                            lowered += path
                        }
                    }
                }
            }
            /**
             * Each page is rewritten once from the text read earlier, so every script's offsets
             * still point into that text.
             */
            htmlDocs.forEach { doc ->
                val replacements = htmlReplacements[doc.path] ?: return@forEach
                doc.file.writeText(replaceScripts(doc.html, replacements), Charsets.UTF_8)
            }
            /**
             * Only reached on success. After an exception the directory stays until the next run
             * clears it.
             */
            workDir.deleteRecursively()
            /**
             * Two inline scripts of one page that fail with the same reason would give equal
             * findings.
             */
            return Report(lowered.toList(), unlowerable.distinct(), unchecked)
        }

        // Builds the units in batches of 100; when a batch fails, each of its
        // units is built alone so that a failure is tied to its own unit.
        private fun buildTarget(units: List<ScriptUnit>, inDir: File, target: String): Map<String, BundleResult> {
            // Each target has its own output directory, so the two builds do not overwrite each
            // other's `<id>.js`.
            val outDir = File(workDir, "out-$target").apply { deleteRecursively(); mkdirs() }
            val result = mutableMapOf<String, BundleResult>()
            units.chunked(100).forEach { part ->
                val inputs = part.map { outputFile(inDir, it) }
                // One failing input fails the whole batch, which then costs up to 100 more esbuild
                // runs.
                if (runEsbuild(inputs, outDir, target).exitCode == 0) {
                    part.forEach { unit -> result[unit.id] = BundleResult.BundledFile(File(outDir, "${unit.id}.js")) }
                } else {
                    part.forEach { unit ->
                        val alone = runEsbuild(listOf(outputFile(inDir, unit)), outDir, target)
                        result[unit.id] = if (alone.exitCode == 0) {
                            BundleResult.BundledFile(File(outDir, "${unit.id}.js"))
                        } else {
                            BundleResult.FailedBundle(extractErrorMessage(alone.stderr))
                        }
                    }
                }
            }
            return result
        }

        /** A one-line reason from esbuild's stderr, at most 160 characters long. */
        private fun extractErrorMessage(stderr: String): String {
            // The first error line wins. If no line carries an error marker, the first non-blank
            // line is used.
            val line = stderr.lineSequence()
                .map { it.trim() }
                .firstOrNull { "[ERROR]" in it || it.startsWith("✘") || it.startsWith("X ") }
                ?: stderr.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            return line.substringAfter("[ERROR]")
                .trim()
                .replace(Regex("""\s*\(\"chrome\d+\"\)"""), "")
                .replace(" in the configured target environment", "")
                .take(160)
        }

        // Runs esbuild and waits up to three minutes, draining both of its output streams.
        private fun runEsbuild(inputs: List<File>, outDir: File, target: String): EsbuildOutput {
            val command = esbuild + inputs.map { it.absolutePath } + listOf(
                "--outdir=${outDir.absolutePath}",
                "--target=$target",
                "--charset=utf8",
                "--legal-comments=inline",
                "--log-level=error",
            )
            val process = try {
                ProcessBuilder(command).directory(workDir).redirectErrorStream(false).start()
            } catch (e: Exception) {
                throw ScriptBuildException("esbuild could not start: ${e.message}")
            }
            // Closing stdin means esbuild never waits for input.
            process.outputStream.close()
            val stderr = StringBuilder()
            // Both streams are read on their own threads so a full pipe cannot stall esbuild.
            // stderr is complete only after the join.
            val drainErr = Thread { stderr.append(process.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }) }
            val drainOut = Thread { process.inputStream.use { input -> val buf = ByteArray(8192); while (input.read(buf) >= 0) {} } }
            drainErr.start(); drainOut.start()
            val deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3)
            var code: Int? = null
            while (code == null) {
                code = try {
                    process.exitValue()
                } catch (e: IllegalThreadStateException) {
                    null
                }
                if (code == null) {
                    if (System.currentTimeMillis() > deadline) {
                        // A timeout aborts the whole bundle call rather than failing a single
                        // unit.
                        process.destroy()
                        throw ScriptBuildException("esbuild did not finish in 3 minutes")
                    }
                    Thread.sleep(20)
                }
            }
            // Joining first ensures stderr holds esbuild's full output.
            drainErr.join(); drainOut.join()
            return EsbuildOutput(code, stderr.toString())
        }

        /** Byte-wise comparison of two files. */
        private fun sameContent(first: File, second: File): Boolean {
            // Equal lengths mean y cannot run out before x does.
            if (first.length() != second.length()) return false
            first.inputStream().buffered().use { x ->
                second.inputStream().buffered().use { y ->
                    var read = x.read()
                    while (read >= 0) {
                        if (read != y.read()) return false
                        read = x.read()
                    }
                }
            }
            return true
        }

        /**
         * The .mjs extension makes esbuild parse the input as a module.
         */
        private fun outputFile(inDir: File, unit: ScriptUnit): File =
            File(inDir, "${unit.id}${if (unit.module) ".mjs" else ".js"}")
    }

    class ScriptBuildException(message: String) : IllegalStateException(message)

    private val jsMimeTypes = setOf(
        "", "text/javascript", "application/javascript", "text/ecmascript",
        "application/ecmascript", "application/x-javascript", "text/jscript", "javascript",
    )
}
