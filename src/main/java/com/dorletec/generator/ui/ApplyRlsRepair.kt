package com.dorletec.generator.ui

import app.core.RlsPolicyRepair
import app.core.SupabaseDeployer

/** Apply an RLS auto-repair statement; any failure becomes a failed step result. */
internal suspend fun AiAppCreationActivity.applyRlsRepair(
    db: SupabaseDeployer, repair: RlsPolicyRepair.RepairStatement
): SupabaseDeployer.StepResult {
    // Any exception, including one from schema setup, becomes a failed step instead of
    // propagating; a null message gets a fallback text.
    return try {
        // Ensure the per-app schema exists before applying the repair.
        ensurePerAppSchema(null)
        db.applySql(repair.sql, "rls auto-repair")
    } catch (e: Exception) {
        SupabaseDeployer.StepResult("rls auto-repair", false, e.message ?: "unexpected failure")
    }
}
