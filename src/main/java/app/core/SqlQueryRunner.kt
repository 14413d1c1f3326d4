package app.core

class SqlQueryRunner(
    private val query: String,
    private val deployer: SupabaseDeployer,
) {
    /** Run a SELECT against the connected project through the Management API
     *  (`/database/query`). Needs a management token plus a connected project;
     *  only statements starting with SELECT are accepted. */
    suspend fun run(): String {
        val q = query.trim().trimEnd(*charArrayOf()).trim()
        if (!q.lowercase().startsWith("select"))
            return "ERROR: only SELECT statements are allowed."
        val statement = q.trimEnd { it == ';' || it.isWhitespace() }
        if (statement.contains(';'))
            return "ERROR: only a single SELECT statement is allowed."
        val pat = deployer.managementToken()
        val ref = SupabaseDeployer.extractProjectRef(deployer.keyStore.supabaseUrl)
        if (pat.isNullOrBlank() || ref == null)
            return "ERROR: reading data needs OAuth or a Personal Access Token (Settings → Advanced) plus a connected project."
        val url = "https://api.supabase.com/v1/projects/$ref/database/query"
        val res = deployer.postJson(
            url,
            mapOf("Authorization" to "Bearer $pat"),
            org.json.JSONObject().put("query", statement).toString(),
        )
        if (!res.isSuccess) return "ERROR: HTTP ${res.code}: ${res.errorMessage}"
        return res.body
    }
}
