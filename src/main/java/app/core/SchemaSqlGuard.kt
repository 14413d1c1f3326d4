package app.core

/**
 * Safety pass over generated schema / seed SQL before it reaches the live database:
 * normalizes statement endings, turns RLS on for every table the schema creates, and
 * refuses statements that would damage the project outside the app's own tables.
 */
object SchemaSqlGuard {
    data class Verdict(val allowed: Boolean, val reasons: List<String>)

    private val CREATE_TABLE_RE = Regex(
        """create\s+table\s+(?:if\s+not\s+exists\s+)?((?:"?[\w]+"?\.)?"?[\w]+"?)""", RegexOption.IGNORE_CASE)

    private val FORBIDDEN = listOf(
        Regex("""drop\s+schema\s+(?:if\s+exists\s+)?"?(public|auth|storage|extensions)"?""", RegexOption.IGNORE_CASE) to "drops a system schema",
        Regex("""drop\s+database\b""", RegexOption.IGNORE_CASE) to "drops the database",
        Regex("""\b(?:alter|drop|create)\s+role\b""", RegexOption.IGNORE_CASE) to "changes database roles",
        Regex("""\b(?:drop|truncate|delete\s+from|alter)\s+(?:table\s+)?(?:if\s+exists\s+)?"?(auth|storage)"?\.""", RegexOption.IGNORE_CASE) to "changes Supabase's own auth/storage tables",
        Regex("""\bgrant\s+[^;]*\bto\s+public\b""", RegexOption.IGNORE_CASE) to "grants to PUBLIC",
    )

    /** Trims the SQL and makes sure its last statement ends with `;`. Returns the SQL and the notes. */
    fun normalizeSchema(sql: String): Pair<String, List<String>> = normalize(sql)

    fun normalizeSeed(sql: String): Pair<String, List<String>> = normalize(sql)

    private fun normalize(sql: String): Pair<String, List<String>> {
        val notes = mutableListOf<String>()
        var s = sql.replace("\r\n", "\n").trim()
        if (s.isNotEmpty() && !s.endsWith(";")) {
            s += ";"
            notes += "added the missing final semicolon"
        }
        return s to notes
    }

    /** Appends `enable row level security` for each created table whose RLS the SQL never enables. */
    fun hardenSchema(sql: String): Pair<String, List<String>> {
        val notes = mutableListOf<String>()
        val sb = StringBuilder(sql)
        for (table in CREATE_TABLE_RE.findAll(sql).map { it.groupValues[1] }.distinct()) {
            val bare = table.replace("\"", "").split(".").joinToString("\"?\\.\"?") { Regex.escape(it) }
            val enabled = Regex("""alter\s+table\s+(?:if\s+exists\s+)?(?:only\s+)?"?${bare}"?\s+enable\s+row\s+level\s+security""",
                RegexOption.IGNORE_CASE).containsMatchIn(sql)
            if (!enabled) {
                sb.append("\nalter table ").append(table).append(" enable row level security;")
                notes += "enabled RLS on $table"
            }
        }
        return sb.toString() to notes
    }

    fun check(sql: String): Verdict {
        val reasons = FORBIDDEN.filter { (re, _) -> re.containsMatchIn(sql) }.map { it.second }
        return Verdict(reasons.isEmpty(), reasons)
    }
}
