package com.dorletec.generator.ui

import app.core.SupabaseDeployer

/** Run the RLS verification probe query, if there is one. */
internal fun AiAppCreationActivity.probeRlsTable(probeSql: String?, db: SupabaseDeployer): SupabaseDeployer.StepResult {
    // No probe SQL: fail the verify step without touching the database.
    if (probeSql == null) return SupabaseDeployer.StepResult(
        "rls verify", false, "table not found in supabase_schema.sql"
    )
    return db.queryLiveDb(probeSql, "rls verify")
}
