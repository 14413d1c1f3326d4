package app.core

/** Row-level-security helpers: live policy listing and table definitions in schema SQL. */
object RlsPolicyRepair {
    /** A repair statement to apply to the live database. */
    data class RepairStatement(val table: String, val sql: String)

    /** Lists the live policies of [table] (pg_policies) plus whether RLS is on. */
    fun policiesSql(table: String): String {
        val t = table.substringAfterLast('.').replace("\"", "").replace("'", "''")
        return "select p.policyname, p.cmd, p.roles::text as roles, p.qual, p.with_check, c.relrowsecurity as rls_enabled " +
            "from pg_class c join pg_namespace n on n.oid = c.relnamespace " +
            "left join pg_policies p on p.schemaname = n.nspname and p.tablename = c.relname " +
            "where c.relname = '$t' and n.nspname = current_schema();"
    }

    object TableDefinitionFinder {
        /** The lower-cased column list of [table]'s `create table` in [sql], or null. */
        fun find(sql: String, table: String): String? =
            AlterTableRepair.extractCreateTableBody(sql, table.substringAfterLast('.').replace("\"", ""))?.lowercase()
    }
}
