package app.core

/** Reads table definitions out of schema SQL for column repairs. */
object AlterTableRepair {
    /** The text between the parentheses of `create table [schema.]table ( ... )`, or null. */
    fun extractCreateTableBody(sql: String, table: String): String? {
        val re = Regex("""create\s+table\s+(?:if\s+not\s+exists\s+)?(?:"?\w+"?\.)?"?${Regex.escape(table)}"?\s*\(""",
            RegexOption.IGNORE_CASE)
        val m = re.find(sql) ?: return null
        var depth = 1
        var i = m.range.last + 1
        val start = i
        while (i < sql.length) {
            when (sql[i]) {
                '(' -> depth++
                ')' -> if (--depth == 0) return sql.substring(start, i)
            }
            i++
        }
        return null
    }
}
