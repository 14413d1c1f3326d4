/*
 * Describes a fixed set of agent tools as JSON function schemas, and routes each named tool call
 * to the code that runs it. toolSpecs and backendToolSpecs build schema arrays through defineTool.
 * defineTool fills a ParamsBuilder through small per-tool extension functions, then wraps the
 * result as an object of type "function" holding a name, a description and parameters. At call
 * time, describeCall turns a name and argument object into a short label. execute reads the same
 * arguments with the lenient strArg, boolArg and intArg helpers, and hands them to ProjectFiles
 * for file work or to ToolHandler for build, run, user and backend actions. Tool names are
 * repeated as plain strings in the schemas and in both when blocks, so a name present on only one
 * side falls to the else branch.
 */
package app.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Tool surface for the agent: the tool schemas, their argument parsing, and
 * their execution live in one place.
 */
object ToolRegistry {

// ── JSON-schema assembly helpers ─────────────────────────────────────────────

    private class ParamsBuilder {
        /**
         * Holds one schema object per parameter name; defineTool reads it only after the build
         * lambda has run.
         */
        val properties = JsonObject()
        /**
         * Lists required names in the order they were added; optional parameters appear only in
         * properties.
         */
        val required = JsonArray()

        /**
         * Unlike int and bool, str has no default for req, so every string parameter states
         * explicitly whether it is required.
         */
        fun str(name: String, description: String, req: Boolean) {
            addParam(name, "string", description, req)
        }

        fun int(name: String, description: String, req: Boolean = false) {
            addParam(name, "integer", description, req)
        }

        fun bool(name: String, description: String, req: Boolean = false) {
            addParam(name, "boolean", description, req)
        }

        /**
         * JsonObject.add replaces an existing key, so adding the same name twice keeps only the
         * last type and description.
         */
        private fun addParam(name: String, type: String, description: String, req: Boolean) {
            properties.add(name, JsonObject().apply {
                addProperty("type", type)
                addProperty("description", description)
            })
            // With req false, the parameter exists in properties but is left out of required,
            // which marks it optional in the schema.
            if (req) required.add(name)
        }
    }

    /**
     * Tools without a build lambda still get a full parameters object, e.g. list_files yields
     * {"type":"object","properties":{},"required":[]}.
     */
    private fun defineTool(
        tools: JsonArray,
        name: String,
        description: String,
        build: (ParamsBuilder.() -> Unit)? = null,
    ) {
        val params = ParamsBuilder()
        // The builder is applied only when a lambda was passed; otherwise both collections stay
        // empty.
        build?.invoke(params)

        val parameters = JsonObject().apply {
            addProperty("type", "object")
            add("properties", params.properties)
            add("required", params.required)
        }
        val fn = JsonObject().apply {
            addProperty("name", name)
            addProperty("description", description)
            add("parameters", parameters)
        }
        // Each call appends one entry, so the array order follows the order of defineTool calls.
        tools.add(JsonObject().apply {
            addProperty("type", "function")
            add("function", fn)
        })
    }

    // Parameter schemas of the individual tools.
    private fun ParamsBuilder.addSymbolParam() {
        str("symbol", "Symbol name.", req = true)
    }
    private fun ParamsBuilder.addPathParam() {
        str("path", "Project-relative path.", req = true)
    }
    private fun ParamsBuilder.addSearchParams() {
        str("query", "Text or regex to find.", req = true)
        bool("regex", "Treat query as a regular expression.")
    }
    private fun ParamsBuilder.addReadFileParams() {
        str("path", "Project-relative path, e.g. src/App.tsx", req = true)
        int("start_line", "Optional first line to read (1-based).")
        int("end_line", "Optional last line to read (inclusive).")
    }
    private fun ParamsBuilder.addEditParams() {
        str("path", "Project-relative path.", req = true)
        str("old_text", "Exact existing text to replace (must occur exactly once).", req = true)
        str("new_text", "Replacement text.", req = true)
    }
    private fun ParamsBuilder.addWriteFileParams() {
        str("path", "Project-relative path.", req = true)
        str("content", "Full file contents.", req = true)
    }
    private fun ParamsBuilder.addDeletePathParam() {
        str("path", "Project-relative path.", req = true)
    }
    private fun ParamsBuilder.addQuestionParam() {
        str("question", "The question to ask.", req = true)
    }
    private fun ParamsBuilder.addSummaryParam() {
        str("summary", "What you changed, in one line.", req = true)
    }
    private fun ParamsBuilder.addTableParam() {
        str("table", "Table name.", req = true)
    }
    private fun ParamsBuilder.addSelectQueryParam() {
        str("query", "A single SELECT statement.", req = true)
    }

    /**
     * Returns "" when the key is absent or holds an object or array, so handlers receive an empty
     * path or query instead of null; a number primitive such as 5 comes back as its text "5".
     */
    private fun JsonObject.strArg(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    /**
     * For a non-boolean primitive, Gson parses its text, so the string "true" gives true while
     * "yes" or the number 1 gives false.
     */
    private fun JsonObject.boolArg(key: String): Boolean =
        get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    // null when the key is absent, not a primitive, or JSON null.
    private fun JsonObject.intArg(key: String): Int? {
        // A string like "12" converts to 12, but "abc" makes asInt throw NumberFormatException,
        // which execute's catch turns into an "ERROR running read_file" string.
        val el = get(key)?.takeIf { it.isJsonPrimitive && !it.isJsonNull } ?: return null
        return el.asInt
    }

    // ── TOOL SCHEMAS ─────────────────────────────────────────────────────────
    // `includeBackend` gates the Supabase tools.

    fun toolSpecs(includeBackend: Boolean): JsonArray {
        // Tools are listed in groups (navigation, files, verification, backend, meta), and the
        // emitted array keeps that order.
        val tools = JsonArray()

        // ── Navigation: cheap "find it" tools — use these BEFORE reading whole files ──
        defineTool(tools, "search", "Search every project file for a string or regex; returns matching lines with path + line number. Use this FIRST to locate the code responsible — far cheaper than reading files by guess.") {
            addSearchParams()
        }
        defineTool(tools, "find_references", "Find where a symbol (function/component/variable) is defined and used across the project.") {
            addSymbolParam()
        }
        defineTool(tools, "file_outline", "Structural outline of one file (imports, functions, components) — much cheaper than read_file.") {
            addPathParam()
        }
        // Takes no arguments, so it has no builder lambda.
        defineTool(tools, "list_files", "List all project files. Cheap orientation call when the file map is unclear.")

        // ── Files ──
        defineTool(tools, "read_file", "Read a file's contents. For large files pass start_line/end_line (1-based, inclusive). Use sparingly — prefer file_outline/search to locate, then read only the region you need.") {
            addReadFileParams()
        }
        defineTool(tools, "apply_edit", "Surgically replace an exact, UNIQUE snippet in a file (preferred over rewriting). Copy old_text verbatim from a prior read.") {
            addEditParams()
        }
        defineTool(tools, "write_file", "Create a new file or fully replace an existing one. Use only when apply_edit cannot work, or when a file is missing/truncated.") {
            addWriteFileParams()
        }
        defineTool(tools, "delete_file", "Delete a file from the project.") {
            addDeletePathParam()
        }

        // ── Verification ──
        defineTool(tools, "build_project", "Compile the current project with the on-device bundler. Returns CLEAN or the compile errors. Call after each edit to confirm.")
        defineTool(tools, "run_project", "Build AND smoke-run the app; returns success or the build/runtime failure. Call before done whenever you changed code — a fix is not done until this is green.")
        defineTool(tools, "run_selftest", "Run the data round-trip self-test on the built bundle; returns PASS or the failures. Use when the task involves saving/loading data.")
        defineTool(tools, "static_scan", "Deterministic static checks (data-flow guard, leftover ``` fences, invalid JSON). Cheap; run when the build is green but behavior is wrong.")

        // ── Backend (Supabase) — only registered when includeBackend is set ──
        if (includeBackend) {
            defineTool(tools, "list_tables", "List the project's Supabase tables (public + acmeapps_* schemas).")
            defineTool(tools, "get_table_schema", "Get a table's columns, types, and RLS policies. Use to diagnose data/permission bugs.") {
                addTableParam()
            }
            defineTool(tools, "run_sql_readonly", "Run a read-only SELECT against the backend to inspect real rows. Non-SELECT is refused.") {
                addSelectQueryParam()
            }
        }

        // ── Meta ──
        defineTool(tools, "ask_user", "Ask the user a short question when the request is genuinely ambiguous. Returns their answer.") {
            addQuestionParam()
        }
        defineTool(tools, "done", "Call when the task is complete and the build/run/self-test are green. Provide a one-line summary.") {
            addSummaryParam()
        }

        return tools
    }

    // Only the backend (Supabase) tools.
    fun backendToolSpecs(): JsonArray {
        // Repeats the three backend definitions with slightly different descriptions; the table
        // and query parameters come from the same helpers, so parameter changes apply to both
        // lists.
        val tools = JsonArray()
        defineTool(tools, "list_tables", "List the project's Supabase tables (public + acmeapps_* schemas).")
        defineTool(tools, "get_table_schema", "Get a table's columns, types, and RLS policies.") {
            addTableParam()
        }
        defineTool(tools, "run_sql_readonly", "Run a read-only SELECT against the backend to count/inspect rows. Non-SELECT is refused.") {
            addSelectQueryParam()
        }
        return tools
    }

    // ── One-line human description of a tool call. ──
    fun describeCall(name: String, args: JsonObject): String = when (name) {
        "read_file", "apply_edit", "write_file", "delete_file", "file_outline" -> "$name ${args.strArg("path")}"
        "find_references" -> "find_references ${args.strArg("symbol")}"
        "search" -> "search \"${args.strArg("query").take(40)}\""
        "run_sql_readonly" -> "run_sql_readonly ${args.strArg("query").take(50)}"
        "get_table_schema" -> "get_table_schema ${args.strArg("table")}"
        "done" -> "done: ${args.strArg("summary").take(60)}"
        "ask_user" -> "ask_user"
        else -> name
    }

    // ── Dispatch a tool call; any exception becomes an error string ──
    suspend fun execute(name: String, args: JsonObject, engine: ProjectFiles, actions: ToolHandler): String = try {
        // Every branch yields a String, and failures are reported as text rather than thrown, so
        // the caller can pass the result straight back to the agent.
        when (name) {
            "list_files" -> engine.listFiles()
            "read_file" -> {
                // start and end stay null when omitted, and are passed through unchanged, so
                // readFile decides the default range.
                val start = args.intArg("start_line")
                val end = args.intArg("end_line")
                val raw = engine.readFile(args.strArg("path"), start, end)
                // ProjectFiles signals failure with an "ERROR:" prefix; such text is returned
                // verbatim and only successful reads go through CodeFormatter.formatSource with
                // the same path.
                if (raw.startsWith("ERROR:")) raw
                else CodeFormatter.formatSource(args.strArg("path"), raw)
            }
            "file_outline" -> engine.outline(args.strArg("path"))
            "search" -> engine.search(args.strArg("query"), args.boolArg("regex"))
            "find_references" -> engine.findReferences(args.strArg("symbol"))
            "apply_edit" -> engine.replaceText(args.strArg("path"), args.strArg("old_text"), args.strArg("new_text"))
            "write_file" -> engine.writeFile(args.strArg("path"), args.strArg("content"))
            "delete_file" -> engine.deleteFile(args.strArg("path"))
            "build_project" -> actions.buildProject()
            "run_project" -> actions.runProject()
            "run_selftest" -> actions.runSelfTest()
            "static_scan" -> actions.staticScan()
            "ask_user" -> actions.askUser(args.strArg("question"))
            "list_tables" -> actions.listTables()
            "get_table_schema" -> actions.getTableSchema(args.strArg("table"))
            "run_sql_readonly" -> actions.runSqlReadonly(args.strArg("query"))
            "done" -> args.strArg("summary").ifBlank { "done" }
            else -> "ERROR: unknown tool '$name'"
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception subclass, so without this rethrow the next catch
        // would turn coroutine cancellation into an ordinary error string and the agent would keep
        // running.
        throw e
    } catch (e: Exception) {
        "ERROR running $name: ${e.message}"
    }
}
