/*
 * Runs the table's RLS policy query on the live database and returns the step result unchanged.
 */
package com.dorletec.generator.ui

import app.core.RlsPolicyRepair
import app.core.SupabaseDeployer

/** Fetch a table's current RLS policies. */
internal fun AiAppCreationActivity.fetchRlsPolicies(db: SupabaseDeployer, table: String): SupabaseDeployer.StepResult {
    return db.queryLiveDb(RlsPolicyRepair.policiesSql(table), "rls policies")
}
