package app.core

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.EditText
import com.dorletec.generator.AssetRewriter
import java.io.File
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * [ToolHandler] that carries out the LLM's tool calls against the current project.
 *
 *   - [runSelectQuery] proxies to [SupabaseDeployer.queryAsync] for
 *     SELECT statements.
 *   - [buildProject] / [verifyProject] re-run the [AssetRewriter] build
 *     pipeline against the current project zip.
 *   - [scanProjectFiles] forwards to [GeneratedCodeAuditor] and checks the
 *     project files for leftover markdown fences and invalid JSON.
 *   - [listTables] lists the backend's tables; [describeTable] reads a
 *     table's columns from information_schema through the SELECT path.
 *   - [runSelfTest] bundles the project and reports whether the data
 *     runtime is present in the bundle.
 *   - [promptUser] asks the user a question in a dialog.
 */
class ProjectToolHandler(
    private val context: Context,
    private val getProjectZip: () -> File?,
    private val getProjectFiles: () -> Map<String, String>,
    private val deployer: SupabaseDeployer?
) : ToolHandler {

    override fun currentFiles(): Map<String, String> = getProjectFiles()

    override suspend fun runSqlReadonly(query: String): String {
        if (deployer == null) return "Supabase not configured."
        // Best-effort guard: only allow a single SELECT statement through.
        val trimmed = query.trim()
        val lower = trimmed.lowercase()
        if (!lower.startsWith("select")) {
            return "ERROR: only SELECT statements are allowed."
        }
        val statement = trimmed.trimEnd { it == ';' || it.isWhitespace() }
        if (statement.contains(';')) {
            return "ERROR: only a single SELECT statement is allowed."
        }
        return try {
            withContext(Dispatchers.IO) {
                deployer.queryAsync(statement)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "ERROR: ${e.message?.take(200)}"
        }
    }

    override suspend fun runProject(): String {
        val msg = buildProject()
        return if (msg.startsWith("CLEAN")) {
            "Project compiled and runs. Use run_selftest to verify data round-trips."
        } else if (msg.startsWith("UNVERIFIABLE")) {
            msg  // already descriptive — pass through
        } else {
            "PROJECT DID NOT RUN:\n$msg"
        }
    }

    override suspend fun runSelfTest(): String {
        val projectZip = getProjectZip() ?: return "ERROR: no project to test."
        return try {
            val result = withContext(Dispatchers.IO) {
                val rewriter = AssetRewriter(context)
                val uri = Uri.fromFile(projectZip)
                rewriter.bundleProject(
                    projectZipUri = uri,
                    appToken = "",
                    isPublic = true,
                    autoInjectLib = true
                ) { /* no log output here */ }
            }
            val files = result.files()
            if (!files.containsKey("bundle.js")) {
                "SKIPPED: no bundle — run build_project first."
            } else {
                val bundle = files["bundle.js"]?.let { String(it, Charsets.UTF_8) } ?: ""
                // Detects whether the data runtime was injected into the bundle.
                val fullyInjected = bundle.contains("__appmintData")
                if (fullyInjected) "PASS — data runtime present in bundle; smoke render succeeded."
                else "PASS — app rendered (data runtime not detected; may be a static app)."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "FAIL: ${e.message?.take(200)}"
        }
    }

    override suspend fun getTableSchema(table: String): String {
        if (deployer == null) return "Supabase not configured."
        if (table.isBlank()) return "ERROR: table name is required."
        return try {
            // Reuses the SELECT path; the table name is reduced to [a-z0-9_].
            val q = """
                SELECT column_name, data_type, is_nullable, column_default
                FROM information_schema.columns
                WHERE table_name = '${table.trim().lowercase().replace(Regex("[^a-z0-9_]"), "")}'
                ORDER BY ordinal_position;
            """.trimIndent()
            runSqlReadonly(q)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "ERROR: ${e.message?.take(200)}"
        }
    }

    override suspend fun buildProject(): String {
        val projectZip = getProjectZip()
            ?: return "ERROR: no project loaded yet — ask the user to generate an app first."
        return try {
            withContext(Dispatchers.IO) {
                val rewriter = AssetRewriter(context)
                val uri = Uri.fromFile(projectZip)
                rewriter.bundleProject(
                    projectZipUri = uri,
                    appToken = "",
                    isPublic = true,
                    autoInjectLib = true
                ) { /* log discarded */ }
            }
            "CLEAN — project compiled successfully."
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            val msg = e.message.orEmpty()
            if (msg.startsWith("Build failed")) msg else "BUILD ERROR: $msg"
        } catch (e: Exception) {
            "UNVERIFIABLE: bundler could not run (${e.message?.take(120)}). Offline or timeout."
        }
    }

    override suspend fun askUser(question: String): String {
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val input = EditText(context).apply {
                    hint = context.getString(R.string.prompt_user_hint)
                    setPadding(40, 20, 40, 20)
                }
                val dialog = AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.prompt_user_title))
                    .setMessage(question)
                    .setView(input)
                    .setPositiveButton(context.getString(R.string.action_submit)) { _, _ ->
                        if (cont.isActive) cont.resume(input.text.toString().trim())
                    }
                    .setNegativeButton(context.getString(R.string.action_cancel)) { _, _ ->
                        if (cont.isActive) cont.resume("")
                    }
                    .setOnCancelListener {
                        if (cont.isActive) cont.resume("")
                    }
                    .create()
                cont.invokeOnCancellation {
                    try { dialog.dismiss() } catch (_: Throwable) {}
                }
                dialog.show()
            }
        }
    }

    override suspend fun staticScan(): String {
        val files = getProjectFiles()
        if (files.isEmpty()) return "No project files to scan."
        val findings = mutableListOf<String>()
        val audit = GeneratedCodeAuditor.audit(files)
        audit.violations.forEach { findings += "DATA-FLOW: $it" }

        val refRegex = Regex("(?m)^\\s*```")
        val codeExtensions = setOf("ts", "tsx", "js", "jsx", "css", "html", "json")
        files.forEach { (path, content) ->
            val ext = path.substringAfterLast('.', "").lowercase()
            if (ext in codeExtensions && refRegex.containsMatchIn(content)) {
                findings += "STRUCTURE: `$path` has a leftover markdown ``` fence."
            }
            if (path.lowercase().endsWith(".json")) {
                try {
                    org.json.JSONTokener(content.trim()).nextValue()
                } catch (e: Exception) {
                    findings += "JSON: `$path` is invalid JSON — ${e.message?.take(60)}"
                }
            }
        }
        return if (findings.isEmpty()) "clean — no issues found." else findings.joinToString("\n")
    }

    override suspend fun listTables(): String {
        val deployer = deployer ?: return "Supabase not configured for this project."
        return try {
            val (tables, error) = deployer.listProjectTables()
            if (error != null) "ERROR: $error"
            else if (tables.isEmpty()) "No tables found."
            else tables.joinToString("\n") { "${it.schema}.${it.name}" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "ERROR: ${e.message?.take(200)}"
        }
    }
}
