package com.dorletec.generator.ui

import app.core.AuthErrors
import app.core.ResourceIds
import app.core.SupabaseDeployer
import app.core.SupabaseManifest

/**
 * Runs a [SupabaseDeployer] deploy for a manifest with the activity's wiring: logs the
 * manifest warnings, deploys it (streaming log lines to the console), stashes the fetched
 * TypeScript types onto the project and logs the summary.
 */
suspend fun AiAppCreationActivity.redeployWithConsole(console: AiAppCreationActivity.TerminalConsole, manifest: SupabaseManifest) {
        // Logged before any deploy work so the console shows the start even if the deploy stalls
        // or fails.
        console.addLog(getString(ResourceIds.redeployStartLog))
        for (w in manifest.warnings) console.addLog(getString(ResourceIds.manifestWarningLog, w))
        val deployer = SupabaseDeployer(keyStore)
        // Reset before each deploy so the flag reflects this run only.
        supabaseSignInExpiredShown = false
        // Each streamed line goes to the UI thread before touching the console. A line reporting
        // an expired sign-in shows the sign-in prompt instead of being logged.
        val result = deployer.deployManifest(manifest) { line ->
            runOnUiThread {
                if (AuthErrors.isSignInExpired(line)) showSupabaseSignInExpired(console)
                else console.addLog(line)
            }
        }
        // Stash the deployed-schema TS types onto the project files; only fetched when
        // the deploy succeeded and the manifest carries schema SQL.
        if (result.isSuccessful && manifest.schemaSql != null) {
            // Null or blank types leave the project untouched, and types are dropped when there is
            // no project.
            deployer.generateTypes()?.takeIf { it.isNotBlank() }?.let { types ->
                latestProject?.let { proj ->
                    val withTypes = proj.files.toMutableMap()
                    // Writes to a copied map, so any earlier database.types.ts is replaced without
                    // mutating the old project's files.
                    withTypes["src/database.types.ts"] = types
                    latestProject = proj.copy(files = withTypes)
                    runOnUiThread { console.addLog(getString(ResourceIds.typesSavedLog)) }
                }
            }
        }
        // The summary is logged on both success and failure.
        runOnUiThread {
            console.addLog(
                if (result.isSuccessful) getString(ResourceIds.deploySucceededLog, result.summarize())
                else getString(ResourceIds.deployFailedLog, result.summarize())
            )
        }
    }
