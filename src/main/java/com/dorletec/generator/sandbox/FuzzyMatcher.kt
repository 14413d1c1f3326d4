package com.dorletec.generator.sandbox

import com.dorletec.generator.sandbox.EditResponseParser.EditResult
import com.dorletec.generator.sandbox.EditResponseParser.RequestedEdit
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fuzzy `search`-string matching for surgical edits. Edits that failed with
 * "search string not found" are relocated and the batch is re-applied once.
 * This class never writes anything itself.
 *
 * Relocation pipeline, tried in order:
 *  1. Whitespace-tolerant regex: the failing search's own tokens joined by
 *     `\s+`. Every token the regex matches is, token for token, already
 *     present in the failing search string — only the *whitespace between*
 *     them is being relaxed. Must still be unique.
 *  2. Model-assisted relocation: ask the model to quote the exact bytes the
 *     snippet was aiming at. The returned quote is re-verified against the
 *     real file before it is used — text that does not exist, is not unique,
 *     or shares too few tokens with the failed search is treated exactly like
 *     any other "no match".
 */
class FuzzyMatcher(private val provider: ModelProvider?) {

    companion object {
        private val WHITESPACE = "\\s+".toRegex()

        private const val SYSTEM_PROMPT =
            """You locate a code snippet inside a file. The snippet was written against a slightly
older or re-formatted version of the file and no longer matches byte-for-byte.
Find the region of the CURRENT file the snippet was clearly meant to match and reply
with ONLY one JSON object, no prose:
  {"search":"<the exact corresponding text copied byte-for-byte from the CURRENT file>"}
Rules: the value MUST be copied verbatim from the current file (including whitespace),
MUST occur exactly once in it, and MUST cover the same code the snippet covered.
If you cannot find an unambiguous match, reply {"search":""}."""
    }

    /**
     * Applies a full batch of edits, then — if any failed only for the exact
     * phrase "search string not found" — attempts one whitespace/model-assisted
     * relocation per such edit and re-applies once.
     * Returns exactly what [EditResponseParser.applyEdits] returned for the
     * initial pass if no edit could be relocated.
     */
    suspend fun relocateEdits(
        edits: List<RequestedEdit>,
        readFile: (String) -> String?
    ): List<EditResult> {
        val results = EditResponseParser.applyEdits(edits, readFile)
        // Only failures whose reason starts with this exact phrase can be relocated. Any other
        // failure is passed through unchanged in the results.
        val anyRecoverable = results.any { it.failReason?.startsWith("search string not found") == true }
        if (!anyRecoverable) return results

        var changed = false
        // Results line up with edits by index. getOrNull treats a missing result as not failed.
        val revised = edits.mapIndexed { index, edit ->
            val failedThis = results.getOrNull(index)?.failReason?.startsWith("search string not found") == true
            val search = edit.search
            if (!failedThis || search == null) return@mapIndexed edit
            val file = readFile(edit.path) ?: return@mapIndexed edit
            val located = findSnippet(file, search) ?: return@mapIndexed edit
            // A relocation that returns the same text changes nothing, so it does not count
            // towards a re-apply.
            if (located != search) {
                changed = true
                edit.copy(search = located)
            } else {
                edit
            }
        }
        // The revised batch is applied exactly once, with no second round of relocation. If
        // nothing was relocated, the first-pass results are returned as they are.
        return if (changed) EditResponseParser.applyEdits(revised, readFile) else results
    }

    /**
     * Resolves a failed [failedSearch] to text that actually occurs, exactly
     * once, in [fileContents]. Returns null if neither the whitespace-tolerant
     * regex pass nor the model pass can find one unambiguous verbatim match.
     */
    suspend fun findSnippet(fileContents: String, failedSearch: String): String? {
        findUniqueMatch(fileContents, failedSearch)?.let { return it }
        return askModelForSnippet(fileContents, failedSearch)
    }

    /**
     * Returns the exact matched text from [fileContents] (not [failedSearch]),
     * so callers replace the real bytes rather than a loose approximation.
     */
    fun findUniqueMatch(fileContents: String, failedSearch: String): String? {
        // A leading or trailing whitespace run yields empty tokens, so they are dropped. An
        // all-whitespace search leaves no tokens and returns null.
        val tokens = failedSearch.split(WHITESPACE).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        // Each token is escaped so regex metacharacters match literally. For example, "if (x)\n
        // go();" becomes `if` `\(x\)` `go\(\);` joined by \s+, which also matches "if (x) go();".
        val pattern = tokens.joinToString("\\s+") { Regex.escape(it) }
        val matches = try {
            // Two matches are enough to prove ambiguity, so the scan stops there.
            Regex(pattern).findAll(fileContents).take(2).toList()
        } catch (e: Exception) {
            return null
        }
        // findAll skips overlapping matches, so the matched text is also checked to occur exactly
        // once literally.
        return matches.singleOrNull()?.value
            ?.takeIf { fileContents.indexOf(it) == fileContents.lastIndexOf(it) }
    }

    private suspend fun askModelForSnippet(fileContents: String, failedSearch: String): String? {
        // With no provider, only the regex pass is available.
        val p = provider ?: return null
        val response = try {
            p.generate(
                messages = listOf(
                    ModelProvider.TurnMessage(role = "system", content = SYSTEM_PROMPT),
                    ModelProvider.TurnMessage(
                        role = "user",
                        content = buildString {
                            append("CURRENT FILE CONTENTS:\n--- BEGIN FILE ---\n")
                            // The model sees at most the first 24,000 characters. Its answer is
                            // still verified against the full file.
                            append(fileContents.take(24_000))
                            append("\n--- END FILE ---\n\nSNIPPET THAT DID NOT MATCH:\n--- BEGIN SNIPPET ---\n")
                            append(failedSearch)
                            append("\n--- END SNIPPET ---")
                        }
                    )
                ),
                tools = emptyList()
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any model error is treated as "no match".
            return null
        }
        val json = EditResponseParser.extractJsonObject(response.text) ?: return null
        val suggested = try {
            // The prompt tells the model to reply with an empty search when it cannot find a
            // match, so blank means no match.
            JSONObject(json).optString("search", "").takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        } ?: return null

        val index = fileContents.indexOf(suggested)
        // The search from index + 1 also catches a second occurrence that overlaps the first.
        if (index < 0 || fileContents.indexOf(suggested, index + 1) >= 0) return null
        // Don't trust the model blindly even when it found *a* unique match —
        // cheap sanity check that it is at least in the same ballpark as what
        // was originally being searched for (shared token ratio).
        val failedTokens = failedSearch.split(WHITESPACE).filter { it.isNotEmpty() }.toSet()
        val suggestedTokens = suggested.split(WHITESPACE).filter { it.isNotEmpty() }.toSet()
        // Example: the failed search has 4 distinct tokens. A suggestion sharing 2 of them scores
        // 0.5 and is accepted. One sharing 1 scores 0.25 and is rejected. With no failed tokens
        // the ratio is 0, so the suggestion is rejected.
        val overlap = if (failedTokens.isEmpty()) 0.0
            else failedTokens.intersect(suggestedTokens).size.toDouble() / failedTokens.size
        if (overlap < 0.5) {
            return null
        }
        return suggested
    }
}
