package com.dorletec.generator.sandbox

import android.content.Context
import android.util.Log
import app.core.ErrorPathParser
import app.core.FixMemory
import app.core.KnowledgeBaseClient
import com.dorletec.generator.sandbox.ViteBuildRunner.BuildReport
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Drives the on-device AI auto-repair loop: ask the model for search/replace edits for a red vite
 * build, apply them, rebuild, and ask again (seeing the new error) for up to 5 rounds. Returns the
 * first green build, or a [RepairResult.Stuck] describing where the loop stopped.
 */
class AiRepairLoop(
    private val runtime: ProjectSandbox,
    private val store: ProjectStore,
    private val provider: ModelProvider,
    private val devMode: Boolean,
    // Optional: used to consult FixMemory (prior fixes for this error) and the knowledge base.
    // Null disables both.
    private val appContext: Context?,
    // Optional matcher tried first when applying the model's edits; a null result falls back to
    // plain edit application.
    private val fuzzy: FuzzyMatcher?,
    // When true, a vite build that exits 0 is also type-checked before the loop declares green;
    // type errors feed back in as a failed build.
    private val typecheck: Boolean,
    private val onProgress: (String) -> Unit,
) {

    sealed class RepairResult {
        /**
         * `repairedFiles` = the exact (rel-path → new contents) written during the repair.
         */
        data class Green(val iterations: Int, val report: BuildReport, val repairedFiles: Map<String, String>) : RepairResult()
        data class Stuck(
            val iterations: Int, val reason: String, val lastErrorText: String,
            val repairedFiles: Map<String, String> = emptyMap(),
            // The error text of the FIRST failed build, before any repair, unlike lastErrorText which
            // comes from the last build.
            val firstErrorText: String = ""
        ) : RepairResult()
    }

    /**
     * When the vite error is `"X" is not exported by "<path>"`, the import the model must fix is in a
     * DIFFERENT file than the one the compiler blames. Resolve `<path>` against the project and attach
     * its real export lines, so the model can repoint the import to exact symbols instead of guessing.
     * For an unresolved relative import, lists the files of the directory vite searched instead.
     * Empty when there's nothing to add.
     */
    private fun buildMissingExportHint(project: ProjectStore.Project, errorText: String, target: String): String {
        // `"Boom" is not exported by "src/components/Boom.tsx", imported by "src/App.tsx".`
        val rx = Regex("\"([^\"]+)\" is not exported by \"([^\"]+)\"")
        val m = rx.find(errorText)
        if (m != null) {
            val symbol = m.groupValues[1]
            val errorPath = m.groupValues[2].removePrefix("./").trimStart('/')
            val source = runCatching { File(project.rootDir, errorPath).takeIf { it.isFile }?.readText().orEmpty() }.getOrDefault("")
            val header = "The import of `$symbol` failed because `$errorPath` does not export it. These are the ONLY exports of `$errorPath`:"
            if (source.isNotBlank()) {
                val exportLines = source.lines().filter { it.contains("export") }.take(30).joinToString("\n")
                if (exportLines.isNotBlank()) {
                    return "$header\n$exportLines\nRewrite the import to use one of these real exports (or drop the import and use the correct module) — do not invent exports."
                }
            }
        }
        // Unresolvable module: `Cannot find module './components/Boom'` / `could not resolve`.
        val mr = Regex("(?:Cannot find module|Could not resolve|Failed to resolve import)\\s*['\"]([^'\"]+)['\"]")
        val mod = mr.find(errorText)?.groupValues?.get(1) ?: return ""
        if (mod.startsWith("http") || mod.startsWith("node:")) return ""
        // Only relative imports resolve against THIS file; alias/bare imports ("@/x", "lodash") must not
        // be checked against the filesystem — they would look nonexistent and the hint would be wrong.
        if (!mod.startsWith(".")) return ""
        val fromDir = normalizePath(target.substringBeforeLast('/', "") + "/" + mod.substringBeforeLast('/', ""))
        val listing = runCatching {
            val dir = if (fromDir.isEmpty()) project.rootDir else File(project.rootDir, fromDir)
            if (!dir.isDirectory) return@runCatching ""
            dir.listFiles()?.sortedWith(FileNameComparator())
                ?.take(40)?.joinToString("\n") { f -> if (f.isDirectory) "${f.name}/" else f.name }
                ?: ""
        }.getOrDefault("")
        if (listing.isBlank()) return ""
        return "Vite is trying to resolve `$mod` from `$target`. Files in `$fromDir" + "" + listing
    }

    /**
     * Feedback for the "X is not exported by" class: the compiler names only the FIRST bad import and
     * its symbol, but the same import can exist in other files. Scan `src/` for files importing
     * [errorText]'s symbol from the appmintData module and list them with their exact current import
     * lines (≤200 chars each), so ONE reply fixes every location. Empty when the error isn't that
     * class, no other file has the import, or the scan fails.
     */
    private fun buildDuplicateImportHint(project: ProjectStore.Project, errorText: String, target: String): String {
        val symbol = Regex("\"(\\w+)\" is not exported by").find(errorText)?.groupValues?.get(1)
            ?: Regex("No matching export in [^\\n]* for import \"(\\w+)\"").find(errorText)?.groupValues?.get(1)
            ?: return ""
        val hits = mutableListOf<String>()
        runCatching {
            File(project.rootDir, "src").takeIf { it.isDirectory }?.walkTopDown()
                ?.filter { it.isFile && it.extension in setOf("", "", "", "") }
                ?.forEach { f ->
                    val rel = f.relativeTo(project.rootDir).path.replace('\\', '/')
                    if (rel == target) return@forEach
                    val content = f.readText()
                    val importsSymbol = Regex(
                        "import\\s*(?:type\\s*)?\\{([^}]*)\\}\\s*from\\s*['\"][^'\"]*appmintData"
                    ).findAll(content).any { Regex("" + Regex.escape(symbol) + "").containsMatchIn(it.groupValues[1]) }
                    if (importsSymbol) {
                        val line = content.lineSequence()
                            .firstOrNull { it.contains(symbol) && it.contains("import") }
                            ?.trim()?.take(200) ?: "(imports $symbol)"
                        hits += "$rel: $line"
                    }
                }
        }.getOrElse { return "" }
        if (hits.isEmpty()) return ""
        return "IMPORTANT — the SAME broken import of `$symbol` also exists in these files (exact current import lines shown). Fix the shown file AND every file below in THIS one reply using the edits array; one edit per file, so the next build clears them all at once:\n" +
            hits.take(12).joinToString("\n")
    }

    /** Collapse `a/b/../c` and `./x` lexically. */
    private fun normalizePath(path: String): String {
        val out = mutableListOf<String>()
        for (seg in path.split('/')) {
            when (seg) {
                "", "." -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
                else -> out += seg
            }
        }
        return out.joinToString("/")
    }

    /**
     * [firstFailure] is the already-captured red [BuildReport] from the initial build, so the loop
     * doesn't need to re-run the build just to get diagnostics. Returns the first green build, or
     * Stuck when AI can't find a clean match or runs out of iterations.
     */
    suspend fun runAutoRepair(
        project: ProjectStore.Project,
        firstFailure: BuildReport,
    ): RepairResult {
        val withFirst = repairLoop(project, firstFailure)
        // The loop only keeps the LAST build's report; carry the first (un-repaired) error through too.
        return if (withFirst is RepairResult.Stuck) {
            withFirst.copy(firstErrorText = reportText(firstFailure))
        } else withFirst
    }

    private suspend fun repairLoop(
        project: ProjectStore.Project,
        firstFailure: BuildReport,
    ): RepairResult {
        val builder = ViteBuildRunner(runtime)
        var current = firstFailure
        // Anti-oscillation: post-edit error output we've already seen means the agent is cycling back
        // to a state it explored before, not converging. Stop instead of spending another round-trip +
        // rebuild learning nothing.
        val visitedStates = mutableSetOf(cleanReportOutput(firstFailure))
        // One growing conversation across iterations so the model sees its own edits + resulting errors.
        // The system prompt is the same every iteration and pins the search/replace contract plus the
        // hypothesize-before-patching step.
        val conversation = mutableListOf(ModelProvider.TurnMessage(role = "system", content = systemPrompt))
        // Latest model-provided contents per file we changed — handed back so the caller can persist them.
        val repairedFiles = LinkedHashMap<String, String>()
        // Model calls and token counts across the repair rounds; they tell whether the prompt cache is
        // dead when the conversation is compacted. Re-prompts after unusable replies count as model calls too.
        var repairModelCalls = 0
        var repairPromptTokens = 0
        var repairCachedTokens = 0
        // Consecutive failures to convert the model's reply into an applied change. Separate from
        // `iteration`: format failures don't change the on-disk code, so they don't burn a code-fix round.
        var formatRetries = 0
        // At most 5 rounds; the no-progress guard stops earlier when an error state repeats.
        var iteration = 0
        while (iteration < 5) {
            iteration++
            val errorText = reportText(current)
            val candidates = ErrorPathParser.extractPaths(errorText)
            if (candidates.isEmpty()) {
                onProgress("AI auto-repair stopping — vite error has no file path to edit")
                return RepairResult.Stuck(iteration, "vite error text did not identify an editable file", errorText, repairedFiles)
            }

            // Read the first candidate that exists in the project. The compiler's primary path can be wrong,
            // and the real fix may live in a related file listed after the compiler's guess.
            var target: String? = null
            var currentContents = ""
            for (candidate in candidates) {
                val read = store.readProjectFile(project, candidate)
                if (read is SandboxResult.Success) { target = candidate; currentContents = read.value; break }
            }
            val path = target ?: return RepairResult.Stuck(iteration, "none of the files the error names exist in the project: ${candidates.joinToString()}", errorText, repairedFiles)

            onProgress("AI is fixing $path (iter $iteration)")
            // Symbol-aware feedback for missing-export / unresolved-module errors: the file the compiler
            // blames imports a symbol the OTHER module doesn't export. Resolve that module and show its
            // real exports so the model repoints the import instead of guessing — empty for other errors.
            val importContext = buildMissingExportHint(project, errorText, path)
            // Sibling files importing the same nonexistent symbol.
            val siblingContext = buildDuplicateImportHint(project, errorText, path)
            // Memory consult at iteration 1: a prior fix hint for this error, and a matching knowledge
            // base entry. Both are optional additions to the prompt.
            val priorFixHint: String? = if (iteration == 1) appContext?.let { FixMemory.readFixHint(it, errorText) } else null
            val knowledgeSlot: String? = if (iteration == 1) {
                appContext?.let { KnowledgeBaseClient.selectKnowledge(it, errorText, role = "fix", k = 1, maxChars = 2_200) }
            } else null
            // At iteration 3, record a miss when the knowledge base has nothing for this error.
            if (iteration == 3) {
                appContext?.let { ctx ->
                    if (KnowledgeBaseClient.selectKnowledge(ctx, errorText, role = "fix", k = 1, maxChars = 2_200).isBlank()) {
                        KnowledgeBaseClient.recordMiss(ctx, kind = "fix", errorText = errorText, stage = iteration)
                    }
                }
            }

            // Every round sends the error plus the current file (excerpted when large), which keeps the
            // model anchored to the real bytes instead of its own prior output.
            val userPrompt = buildRepairPrompt(iteration, path, errorText, currentContents, importContext, siblingContext)
            val promptExtra = buildString {
                priorFixHint?.let { append("\n\n").append(it) }
                knowledgeSlot?.takeIf { it.isNotBlank() }?.let { append(it) }
            }
            conversation += ModelProvider.TurnMessage(role = "user", content = userPrompt + promptExtra)

            // Talk to the model until it produces an applied edit. A response we couldn't apply triggers a
            // RE-PROMPT with the reason and a tighter ask — bounded at 3 consecutive format failures.
            inner@ while (true) {
                val cacheDead = repairModelCalls >= 2 && repairPromptTokens > 0 && repairCachedTokens == 0
                compactConversation(conversation, cacheDead)
                val call = try {
                    provider.generate(conversation, emptyList())
                } catch (e: RepairAgent.AbortException) {
                    onProgress("AI auto-repair stopped — ${e.message ?: "credits exhausted"}")
                    return RepairResult.Stuck(iteration, e.message ?: "insufficient_credits", errorText, repairedFiles)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onProgress("AI auto-repair stopped — model call failed")
                    return RepairResult.Stuck(iteration, "model call failed: ${e.message?.take(200)}", errorText, repairedFiles)
                }
                repairModelCalls += 1
                repairPromptTokens += call.promptTokens
                repairCachedTokens += call.cachedTokens
                conversation += ModelProvider.TurnMessage(role = "assistant", content = call.text)

                val parsed = EditResponseParser.parseEdits(call.text, 5)
                val hypothesis = (parsed as? EditResponseParser.EditParseResult.Ok)?.why
                hypothesis?.let { Log.i("AppMintRepair", "iter=$iteration hypothesis: $it") }
                val softFailReason: String
                val applied: List<EditResponseParser.EditResult>
                when (parsed) {
                    is EditResponseParser.EditParseResult.Fail -> {
                        applied = emptyList(); softFailReason = parsed.reason
                    }
                    is EditResponseParser.EditParseResult.Ok -> {
                        // Resolve `search` against the current project files; the fuzzy matcher, when
                        // present, gets the first try and falls back to plain application on null.
                        val reader: (String) -> String? = { p -> readProjectFile(project, p) }
                        val edits = parsed.edits
                        applied = fuzzy?.relocateEdits(edits, reader) ?: EditResponseParser.applyEdits(edits, reader)
                        softFailReason = ""
                    }
                }
                val goodEdits = applied.mapNotNull { it.applied }

                if (goodEdits.isEmpty()) {
                    // Couldn't turn this response into any on-disk change — try again rather than give up.
                    val reason = softFailReason.ifEmpty {
                        applied.joinToString("; ") { "${it.path}: ${it.failReason}" }
                    }
                    formatRetries += 1
                    if (formatRetries >= 3) {
                        onProgress("AI auto-repair stopping — model returned unusable responses")
                        return RepairResult.Stuck(iteration, "model response could not be applied after 3 attempts: $reason", errorText, repairedFiles)
                    }
                    onProgress("AI edit couldn't be applied cleanly, retrying")
                    val hint = if (formatRetries == 2) {
                        "Respond now with the FULL corrected file instead: {\"path\":\"$path\",\"contents\":\"<complete new file contents>\"} — one JSON object, no prose."
                    } else {
                        "Respond again with corrected JSON. Remember: each `search` must be copied byte-for-byte from the excerpt (including whitespace) and must be unique in the file."
                    }
                    conversation += ModelProvider.TurnMessage(
                        role = "user",
                        content = "Your edit was NOT applied. Reason: $reason\n" +
                            "The files on disk are unchanged from the excerpts above.\n$hint",
                    )
                    continue@inner
                }
                formatRetries = 0

                // Write the patched files to disk; the build reads from disk, so they must persist.
                var writeFailure: String? = null
                for (edit in goodEdits) {
                    val written = store.writeProjectFile(project, edit.path, edit.newContents)
                    if (written is SandboxResult.Failure) { writeFailure = "write ${edit.path}: ${written.message}"; break }
                    repairedFiles[edit.path] = edit.newContents
                }
                if (writeFailure != null) {
                    return RepairResult.Stuck(iteration, writeFailure, errorText, repairedFiles)
                }

                val rebuilt = runBuildAndTypecheck(project, builder)
                val buildResult = when (rebuilt) {
                    is SandboxResult.Failure -> return RepairResult.Stuck(iteration, "verification errored: ${rebuilt.message}", errorText, repairedFiles)
                    is SandboxResult.Success -> rebuilt.value
                }
                if (buildResult.exitCode == 0) {
                    // Remember the fix (keyed by rendered error → model's hypothesis) so the next run that
                    // hits this error can reuse it.
                    appContext?.let { FixMemory.rememberFix(it, errorText, hypothesis) }
                    onProgress("AI auto-repair converged in $iteration iteration(s)")
                    return RepairResult.Green(iteration, buildResult, repairedFiles)
                }

                // Still red. No-progress guard: identical error → AI is looping, no new info to buy.
                val postEditHash = cleanReportOutput(buildResult)
                if (postEditHash !in visitedStates) appContext?.let { FixMemory.rememberFix(it, errorText, hypothesis) }
                if (!visitedStates.add(postEditHash)) {
                    onProgress("AI auto-repair could not make progress after $iteration iteration(s)")
                    return RepairResult.Stuck(iteration, "AI returned to an error state it already visited (cycling, not converging). Further iterations would cost credits without benefit.", reportText(buildResult), repairedFiles)
                }
                current = buildResult
                break@inner
            }
        }

        onProgress("AI auto-repair stopping after 5 rounds")
        return RepairResult.Stuck(iteration, "no green build after 5 repair rounds", reportText(current), repairedFiles)
    }

    private fun reportText(report: BuildReport): String = report.stderr.ifBlank { report.stdout }.ifBlank { "vite exited ${report.exitCode} with no captured output" }

    // Large files are cut down to the lines around the error location when one is found; the result
    // is capped at 10,000 chars either way.
    private fun excerptSource(errorText: String, contents: String): String {
        val lines = contents.lines()
        val errorLine = Regex("").find(errorText)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (errorLine == null || lines.size <= 140) return contents.take(10_000)
        val start = (errorLine - 60).coerceAtLeast(1)
        val end = (errorLine + 80).coerceAtMost(lines.size)
        return lines.subList(start - 1, end).joinToString("\n").take(10_000)
    }

    // Superseded-turn stubbing: each repair round appends a self-contained entry (build error + the
    // CURRENT file excerpt), so older large user turns are dead weight. When the prompt cache is dead,
    // every large user turn except the newest one is replaced by a short stub. Otherwise, once the
    // history exceeds the char budget, large user turns outside the last four messages are stubbed
    // until it fits.
    private fun compactConversation(conversation: MutableList<ModelProvider.TurnMessage>, cacheDead: Boolean) {
        val stub = "[earlier build error + file excerpt superseded — see the latest turn for current state]"
        val lastUserIndex = conversation.indexOfLast { it.role == "user" }
        if (cacheDead) {
            for (i in 1 until conversation.size) {
                if (i == lastUserIndex) continue
                val turn = conversation[i]
                if (turn.role == "user" && turn.content.length > 500 && turn.content != stub) {
                    conversation[i] = ModelProvider.TurnMessage(role = "user", content = stub)
                }
            }
            return
        }
        val charBudget = 60_000
        var totalChars = conversation.sumOf { it.content.length }
        var i = 1
        val end = conversation.size - 4
        while (i < end && totalChars > charBudget) {
            val turn = conversation[i]
            if (turn.role == "user" && turn.content.length >= 500) {
                totalChars -= turn.content.length - stub.length
                conversation[i] = ModelProvider.TurnMessage(role = "user", content = stub)
            }
            i++
        }
    }

    /**
     * Build, then — only if [typecheck] is on and vite succeeded — type-check, returning a single
     * [BuildReport] for the loop: the vite report when it's red or the check finds nothing, otherwise a
     * red report carrying the type errors. A typecheck that can't run is returned as a failure.
     */
    private suspend fun runBuildAndTypecheck(project: ProjectStore.Project, builder: ViteBuildRunner): SandboxResult<BuildReport> {
        val built = builder.build(project, timeoutMs = 300_000L, devMode = devMode)
        if (!typecheck || built !is SandboxResult.Success || built.value.exitCode != 0) return built
        val tc = when (val r = TypecheckRunner(runtime).typecheck(project)) {
            is SandboxResult.Failure -> return SandboxResult.Failure("typecheck could not run: ${r.message}")
            is SandboxResult.Success -> r.value
        }
        if (!tc.hasErrors) return built
        // The rendered type errors become the build's stderr.
        return SandboxResult.Success(built.value.copy(exitCode = tc.exitCode.takeIf { it != 0 } ?: 1, stderr = TypecheckRunner.formatFailureMessage(project.rootDir, tc, 12)))
    }

    /**
     * Normalizes the report text before it is compared against error states already visited.
     */
    private fun cleanReportOutput(report: BuildReport): String = reportText(report)
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .trim()

    private fun readProjectFile(project: ProjectStore.Project, relPath: String): String? {
        val read = store.readProjectFile(project, relPath)
        return if (read is SandboxResult.Success) read.value else null
    }

    private fun buildRepairPrompt(
        iteration: Int,
        path: String,
        errorText: String,
        currentContents: String,
        importContext: String,
        siblingContext: String,
    ): String {
        val header = if (iteration == 1) {
            "A real `vite build` failed. Fix it."
        } else {
            "Your last edit(s) were applied, but the build STILL fails (this may be a new error)."
        }
        // Large files are shown only around the region vite points at, so the prompt stays small.
        val shown = excerptSource(errorText, currentContents)
        val excerpted = shown.length < currentContents.length
        val contentsLabel = if (excerpted) {
            "Current excerpt of $path (exact bytes; this reflects all edits so far; omitted sections unchanged)"
        } else {
            "Current full contents of $path (reflects all edits so far)"
        }
        return buildString {
            append(header)
            append("\n\nOffending file: ")
            append(path)
            append("\n\nReal vite build output (stderr):\n")
            append("--- BEGIN BUILD OUTPUT ---\n")
            append(errorText.take(4_000))
            append("\n--- END BUILD OUTPUT ---")
            if (importContext.isNotBlank()) append("\n\n").append(importContext)
            if (siblingContext.isNotBlank()) append("\n\n").append(siblingContext)
            append("\n\n").append(contentsLabel).append(":\n")
            append("--- BEGIN FILE ---\n")
            append(shown)
            append("\n--- END FILE ---")
        }
    }

    companion object {
        /**
         * Constant system prompt — identical bytes every request. Encodes the edit contract plus the
         * build-error diagnosis rules.
         */
        @JvmField
        val systemPrompt: String = """
        You are a senior TypeScript/React engineer fixing a real `vite build` failure inside the
        Remint on-device sandbox. You will receive the build's stderr and the current excerpt of
        the offending file; after each of your edits the project is rebuilt and you see the result.

        Respond ONLY with a single JSON object, no prose, no markdown fences, in ONE of these shapes:
          {"why":"<hypothesis>","path":"src/File.tsx","search":"<exact snippet>","replace":"<replacement>"}
          {"why":"<hypothesis>","edits":[{"path":"src/A.tsx","search":"...","replace":"..."},{"path":"src/B.ts","search":"...","replace":"..."}]}
          {"why":"<hypothesis>","path":"src/File.tsx","contents":"<full new file contents>"}   ← contents only when asked, or for a NEW file

        `why` comes FIRST and is ONE short sentence naming the root CAUSE you believe produced
        this exact error — not a restatement of the error, not a description of your edit.
        Diagnose before you patch: if you cannot name a cause, re-read the excerpt before editing.

        Rules:
          (1) `search` MUST be an exact substring of the file excerpt you were shown — copy it
              byte-for-byte including whitespace and newlines. Never paraphrase or re-indent.
          (2) `search` MUST be unique in its file — include 1-3 surrounding lines of context.
          (3) Keep each search/replace as small as possible; use several edits in `edits` when the
              fix spans multiple places or files (max 5 per reply). All edits are applied
              together and verified with ONE build.
          (4) If the root cause is in a different file than the one shown, you may target it by
              path — but only with a `search` you are certain of, otherwise ask nothing and fix
              what you can see.
          (5) Fix the actual error. Do not disable checks, delete features, or comment out failing
              code to silence the build.
          (6) Use \n for newlines and \" for quotes inside JSON strings.
        """.trimIndent()
    }
}
