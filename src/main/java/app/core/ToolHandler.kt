package app.core

/** The project-side actions an agent's tools reach (ToolRegistry.execute and AgentLoop call these). */
interface ToolHandler {
    /** The project's files (path to text) the agent starts from. */
    fun currentFiles(): Map<String, String>
    suspend fun buildProject(): String
    suspend fun runProject(): String
    suspend fun runSelfTest(): String
    suspend fun staticScan(): String
    suspend fun askUser(question: String): String
    suspend fun listTables(): String
    suspend fun getTableSchema(table: String): String
    suspend fun runSqlReadonly(query: String): String
}
