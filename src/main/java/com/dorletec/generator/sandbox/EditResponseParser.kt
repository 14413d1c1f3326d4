package com.dorletec.generator.sandbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the agent's JSON reply into a list of [RequestedEdit]s and applies them.
 *
 * Two edit shapes are accepted: `{"path","search","replace"}` patches and
 * `{"path","contents"}` full rewrites.
 *
 * Everything here is pure (no UI, no file I/O of its own), so it can be
 * unit-tested in isolation.
 */
object EditResponseParser {

    /** A single edit the agent wants applied to the sandbox. */
    data class RequestedEdit(
        val path: String,
        val search: String?,
        val replace: String?,
        val contents: String?,
    )

    sealed class EditParseResult {
        data class Ok(
            val edits: List<RequestedEdit>,
            val why: String?,
        ) : EditParseResult()

        data class Fail(val reason: String) : EditParseResult()
    }

    /**
     * Parse a reply into edits. Tolerant of prose around the JSON object, and of an
     * `edits` array (a single `{path,…}` object is read as a one-element array). Each
     * edit carries `search`+`replace` (patch) or `contents` (full rewrite).
     *
     * @param text  the raw agent reply (prose is ignored; the JSON object is carved out)
     * @param maxEdits  hard cap on edits per reply
     */
    fun parseEdits(text: String, maxEdits: Int): EditParseResult {
        // Scanning starts at the first '{', so a brace in prose before the JSON gets carved out
        // instead and then fails to parse.
        val json = extractJsonObject(text)
            ?: return EditParseResult.Fail("no JSON object in response")
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return EditParseResult.Fail("JSON parse error: ${e.message?.take(120)}")
        }
        // A blank "why" becomes null, and a long one keeps only its first 200 characters.
        val why = root.optString("why", "").takeIf { it.isNotBlank() }?.take(200)

        // If "edits" is missing or not an array, the root itself is the one edit. Non-object
        // entries are dropped, and an array with none left fails below.
        val list: List<JSONObject> = root.optJSONArray("edits")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } ?: listOf(root) // accept a single {"path":...,"search":...,"replace":...} object

        if (list.isEmpty()) return EditParseResult.Fail("empty edits array")
        if (list.size > maxEdits) {
            return EditParseResult.Fail(
                "too many edits in one reply (${list.size} > $maxEdits) — send the most important $maxEdits first",
            )
        }

        val out = ArrayList<RequestedEdit>(list.size)
        for (entry in list) {
            // Only one leading "./" is removed.
            val path = entry.optString("path", "").trim().removePrefix("./")
            if (path.isEmpty()) return EditParseResult.Fail("an edit is missing its \"path\" field")
            val contents = entry.optString("contents", "")
            val search = entry.optString("search", "")
            // has() separates a missing "replace" from an empty one, so "replace": "" deletes the
            // match and is still a patch.
            val replace = if (entry.has("replace")) entry.optString("replace", "") else null
            when {
                // A patch wins when both shapes are given. A blank "contents" is not a rewrite, so
                // a file cannot be emptied this way.
                search.isNotEmpty() && replace != null -> out.add(RequestedEdit(path, search, replace, null))
                contents.isNotBlank() -> out.add(RequestedEdit(path, null, null, contents))
                else -> return EditParseResult.Fail("edit for $path has neither search/replace nor contents")
            }
        }
        return EditParseResult.Ok(out, why)
    }

    /**
     * Pull the first balanced top-level `{…}` object out of free text. Handles JSON
     * strings/escapes so `{`/`}` inside string values don't unbalance the scan.
     */
    fun extractJsonObject(text: String): String? {
        val start = text.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var inStr = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (escaped) { escaped = false; continue }
            when {
                c == '\\' -> escaped = true
                // The backslash is checked before the quote, so an escaped quote never toggles
                // inStr.
                c == '"' -> inStr = !inStr
                inStr -> continue
                c == '{' -> depth++
                c == '}' -> { depth--; if (depth == 0) return text.substring(start, i + 1) }
            }
        }
        // Braces still unbalanced at the end of the text give null.
        return null
    }

    // ---------- edit application (pure, no I/O) ----------

    /** A create-or-rewrite to persist: `newContents` for the path after applying. */
    data class AppliedEdit(val path: String, val newContents: String, val kind: String)

    /** Per-edit validation outcome for one [applyEdits] call. */
    data class EditResult(val path: String, val applied: AppliedEdit?, val failReason: String?)

    /**
     * Validate + apply a batch of edits. Pure: [readFile] is the only file access. Edits
     * to the same path chain through an in-memory working copy so they compose. Patches
     * must match `search` exactly and uniquely.
     */
    fun applyEdits(edits: List<RequestedEdit>, readFile: (String) -> String?): List<EditResult> {
        val working = HashMap<String, String>() // path → latest post-edit text
        val out = ArrayList<EditResult>(edits.size)
        for (e in edits) {
            // The working copy is read before readFile, so a later edit to the same path sees the
            // earlier edits' result.
            val base = working[e.path] ?: readFile(e.path)
            // A full rewrite needs no base, so it can create a file that readFile does not find.
            if (e.contents != null) {
                working[e.path] = e.contents
                out.add(EditResult(e.path, AppliedEdit(e.path, e.contents, "full"), null))
                continue
            }
            // Patch path (contents == null ⇒ search/replace are non-null by construction).
            if (base == null) { out.add(EditResult(e.path, null, "file not found: ${e.path}")); continue }
            val search = e.search!!
            val first = base.indexOf(search)
            if (first < 0) {
                out.add(EditResult(e.path, null, "search string not found in ${e.path} (copy it byte-for-byte from the excerpt, including whitespace)"))
                continue
            }
            // Strict uniqueness: any second occurrence is ambiguous, so refuse.
            if (base.indexOf(search, first + 1) >= 0) {
                out.add(EditResult(e.path, null, "search string is not unique in ${e.path} — include 1-3 surrounding lines so it matches exactly once"))
                continue
            }
            val newText = base.substring(0, first) + (e.replace ?: "") + base.substring(first + search.length)
            working[e.path] = newText
            out.add(EditResult(e.path, AppliedEdit(e.path, newText, "diff"), null))
        }
        // Give each applied edit the final working copy of its path as newContents, so
        // same-path edits in one batch all carry the last state of that file.
        return out.map { r -> r.applied?.let { r.copy(applied = it.copy(newContents = working[r.path] ?: it.newContents)) } ?: r }
    }
}
