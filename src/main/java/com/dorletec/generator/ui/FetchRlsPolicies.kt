package com.dorletec.generator.ui

import app.core.RlsPolicyRepair
import app.core.SupabaseDeployer

/** Fetch a table's current RLS policies. */
private fun AiAppCreationActivity.fetchRlsPolicies(db: SupabaseDeployer, table: String): SupabaseDeployer.StepResult {
    // Same query and step label as logLivePolicies, but the result is returned, not logged.
    return db.runSqlQuery(RlsPolicyRepair.policiesSql(table), "rls policies")
}
