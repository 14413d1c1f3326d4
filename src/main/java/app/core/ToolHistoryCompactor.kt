package app.core

/**
 * Pure transforms over the agent's tool-call history.
 */
internal object ToolHistoryCompactor {
    /** Tools whose tool-results are never superseded or truncated. */
    private val mutatingTools = setOf(
        "apply_edit", "write_file", "delete_file",
        "ask_user", "done",
        "list_tables", "get_table_schema",
    )

    /** Read-style tools that could be superseded by a later read or a later edit on the same path. */
    private val readTools = setOf("read_file", "file_outline")

    /** Tools deduped to the last occurrence only, whatever their inputs. */
    private val runTools = setOf("list_files", "build_project", "run_project",
        "run_selftest", "static_scan")

    /** Map from tool name → arg field that identifies the call site. The supersede logic only
     *  folds calls whose (trimmed) argument value is identical, so `search("foo")` followed by
     *  `search("bar")` both survive. */
    private val argumentFields = mapOf(
        "search" to "query",
        "find_references" to "symbol",
        "run_sql_readonly" to "query",
    )

    /** Truncates results longer than 6000 chars to their head plus a marker telling the agent how
     *  many chars were cut and how to fetch the rest. Results of mutating tools are returned as is. */
    fun truncateResult(name: String, result: String): String {
        // Results from mutating tools are never shortened, whatever their length.
        if (name in mutatingTools) return result
        if (result.length <= 6000) return result
        // A 9000-char result keeps its first 6000 chars, and the marker reports 3000 more.
        val head = result.substring(0, 6000)
        return "$head\n\n[…truncated ${result.length - 6000} more chars. " +
            "If you need the rest, call read_file with start_line/end_line for the specific range.]"
    }

    /** Walks `history` and returns a new list with redundant tool-results replaced by tiny
     *  placeholders, or `history` itself when nothing is superseded.
     *
     *  An older read is superseded if a later call with the same key exists OR if it comes before
     *  the first edit on the same path. Edits themselves are never superseded. */
    fun supersedeOldToolResults(history: List<AiAgentClient.TurnMessage>): List<AiAgentClient.TurnMessage> {
        // Map tool-call id → spec, so we can resolve (toolName, key arg) for each
        // assistant-emitted call.
        val callSpecById = HashMap<String, ToolKey>()
        // Only calls with a derivable key are recorded. Mutating tools and tools outside the run,
        // read and argument sets map to null, so this pass never folds them.
        for (m in history) {
            if (m.role != "assistant") continue
            for (call in m.toolCalls) {
                val key = toolKeyFor(call.name, call.argumentsJson) ?: continue
                callSpecById[call.id] = key
            }
        }

        // Walk newest → oldest, remembering keys we've already seen; older occurrences of those
        // keys are superseded.
        val keptKeys = HashSet<ToolKey>()
        val supersededIds = HashSet<String>()
        // Walks newest first so that the latest result for each key is the one kept, and every
        // older result with that key is superseded.
        for (m in history.asReversed()) {
            if (m.role != "tool") continue
            val key = callSpecById[m.toolCallId] ?: continue
            if (key.toolName in mutatingTools) continue // never supersede mutating results
            if (!keptKeys.add(key)) supersededIds.add(m.toolCallId) // add returns false → already seen
        }

        // Special case: an edit on a path makes older reads of that path stale regardless of
        // whether any newer read exists. Mark reads issued before the first edit on each path.
        val editedPaths = HashSet<String>()
        for (m in history) {
            if (m.role != "assistant") continue
            for (call in m.toolCalls) {
                if (call.name in setOf("apply_edit", "write_file", "delete_file")) {
                    val path = extractPath(call.argumentsJson)
                    if (path != null) editedPaths.add(path)
                }
            }
        }
        if (editedPaths.isNotEmpty()) {
            // Forward pass: record the index of the first edit on each path.
            val indexOfLastEdit = HashMap<String, Int>()
            // putIfAbsent keeps the earliest edit index per path. A read between two edits of the
            // same path therefore survives this pass.
            history.forEachIndexed { i, m ->
                if (m.role != "assistant") return@forEachIndexed
                for (call in m.toolCalls) {
                    if (call.name !in setOf("apply_edit", "write_file", "delete_file")) continue
                    val path = extractPath(call.argumentsJson) ?: continue
                    indexOfLastEdit.putIfAbsent(path, i)
                }
            }
            // Now walk again and supersede any read whose index is strictly less than the edit's.
            history.forEachIndexed { i, m ->
                if (m.role != "assistant") return@forEachIndexed
                for (call in m.toolCalls) {
                    if (call.name !in readTools) continue
                    val path = extractPath(call.argumentsJson) ?: continue
                    val editIdx = indexOfLastEdit[path] ?: continue
                    // Compares assistant message positions. A read in the same message as the
                    // first edit (i == editIdx) is kept. Only the call id is marked here; the
                    // matching tool message is replaced below.
                    if (i < editIdx) supersededIds.add(call.id)
                }
            }
        }

        // Returns the input list itself, not a copy, when nothing was superseded.
        if (supersededIds.isEmpty()) return history
        return history.map { m ->
            if (m.role != "tool" || m.toolCallId !in supersededIds) return@map m
            val placeholder = placeholderFor(callSpecById[m.toolCallId])
            m.copy(content = placeholder)
        }
    }

    /** Composite key for a call site: (tool name, key argument value). */
    data class ToolKey(val toolName: String, val value: String)

    /**
     * Run tools share an empty value, so any two calls of the same run tool collide. Reads key on
     * the trimmed path. Other tools, and calls whose key field is missing or blank, get null and
     * are never superseded by key.
     */
    fun toolKeyFor(toolName: String, argsJson: String): ToolKey? {
        // Run-style tools: key on just the name — any re-run replaces the prior call.
        if (toolName in runTools) return ToolKey(toolName, "")
        // read_file / file_outline: key on `path`.
        if (toolName in readTools) {
            val path = extractPath(argsJson) ?: return null
            return ToolKey(toolName, path)
        }
        // Argument-keyed tools: only fold exact-duplicate calls.
        if (toolName in argumentFields) {
            val field = argumentFields[toolName] ?: return null
            val v = extractJsonField(argsJson, field) ?: return null
            return ToolKey(toolName, v)
        }
        return null
    }

    fun extractPath(argsJson: String): String? = extractJsonField(argsJson, "path")

    /**
     * Yields null for unparsable JSON, a missing or non-primitive field, or a value that is empty
     * after trimming.
     */
    fun extractJsonField(argsJson: String, field: String): String? {
        return try {
            com.google.gson.JsonParser.parseString(argsJson).asJsonObject.get(field)
                ?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    fun placeholderFor(key: ToolKey?): String {
        if (key == null) return "[earlier tool result superseded — omitted to save tokens]"
        return when (key.toolName) {
            in readTools -> "[earlier ${key.toolName} of ${key.value} — superseded by a newer read or edit]"
            in runTools -> "[earlier ${key.toolName} — superseded by a newer call]"
            else -> "[earlier ${key.toolName} \"${key.value.take(40)}\" — superseded by a newer call]"
        }
    }
}
