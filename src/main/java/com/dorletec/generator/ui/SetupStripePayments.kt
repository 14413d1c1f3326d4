/*
 * Runs Stripe setup as a fixed sequence of steps whose results are collected into one list, then
 * shows a single success or failure toast on the main thread.
 */
package com.dorletec.generator.ui

import android.widget.Toast
import app.core.EdgeFunctionDeployer
import app.core.ResourceIds
import app.core.SupabaseDeployer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stripe setup: deploy the three Edge Functions, create the entitlements table, and
 * push the Stripe secrets, then report whether any step failed.
 */
suspend fun setupStripePayments(activity: AiAppCreationActivity) {
    try {
        val deployer = SupabaseDeployer(activity.keyStore)
        val results = mutableListOf<SupabaseDeployer.StepResult>()
        // The three functions are deployed in one call, and its results go into the same list as
        // the later steps.
        results += EdgeFunctionDeployer.deploy(
            activity,
            activity.keyStore,
            listOf(
                EdgeFunctionDeployer.Fn("create-checkout", "stripe_functions/create-checkout.ts", false),
                EdgeFunctionDeployer.Fn("stripe-webhook", "stripe_functions/stripe-webhook.ts", false),
                EdgeFunctionDeployer.Fn("verify-session", "stripe_functions/verify-session.ts", false)
            )
        )
        // With no active schema set, the entitlements table is created in the public schema.
        val schema = activity.keyStore.getActiveSchema() ?: "public"
        results += deployer.applyDdl(
            activity.stripeEntitlementsTableSql(schema),
            "table:entitlements"
        )
        results += deployer.stripeSecrets()

        val summary = results.joinToString("; ") { "${it.step}=${if (it.ok) "ok" else if (it.skipped) "skip" else "fail"}(${it.detail})" }
        withContext(Dispatchers.Main) {
            // Skipped steps do not count as failures, so results ok, skipped, ok still show the
            // done message.
            val firstFail = results.firstOrNull { !it.ok && !it.skipped }
            if (firstFail != null) {
                Toast.makeText(activity, activity.getString(ResourceIds.stripeSetupFailed), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, activity.getString(ResourceIds.stripeSetupDone), Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Any error is reported with the failure message.
        withContext(Dispatchers.Main) {
            // An exception thrown by any step ends the sequence, so the later steps are not run.
            Toast.makeText(activity, activity.getString(ResourceIds.stripeSetupFailed), Toast.LENGTH_LONG).show()
        }
    }
}
