/*
 * Queries a table's live RLS policies and logs the result under the RlsAutoRepair tag.
 */
package com.dorletec.generator.ui

import android.util.Log
import app.core.RlsPolicyRepair
import app.core.SupabaseDeployer

/** Log the table's live RLS policies. */
internal fun AiAppCreationActivity.logLivePolicies(db: SupabaseDeployer, tableName: String): Int {
    val pol = db.queryLiveDb(RlsPolicyRepair.policiesSql(tableName), "rls policies")
    // Only the first 1500 characters of the detail are logged.
    return Log.i("RlsAutoRepair", "live policies($tableName): ok=${pol.ok} ${pol.detail.take(1500)}")
}
