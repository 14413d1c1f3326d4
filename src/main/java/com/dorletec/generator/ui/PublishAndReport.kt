package com.dorletec.generator.ui

import com.dorletec.generator.R
import app.core.AppRegistry
import app.core.DiamondCounter
import app.core.SupabaseRemote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the publish request for a mutation and reports it. A failure refunds
 * the transaction and does NOT reload the list, leaving the last successfully
 * loaded state on screen; a success resets the package's cached state, runs
 * onSuccess and reloads the manifest.
 *
 * The network work goes through runPublishAction so an escaped exception
 * surfaces as a regular failed PublishResult instead of propagating out of
 * the caller.
 */
internal suspend fun RemoteUpdateEditorActivity.publishAndReport(
    txId: String,
    onSuccess: (() -> Unit)? = null,
    action: suspend () -> SupabaseRemote.Result,
) {
    val r = withContext(Dispatchers.IO) { runPublishAction(action) }
    // Only a failed publish refunds; refundOnce is keyed by txId.
    if (!r.ok) {
        DiamondCounter.refundOnce(
            this@publishAndReport,
            txId,
            "remote_update",
            "remote_update: ${r.detail}"
        )
    }
    // On success, detail is formatted into the published message. On failure it is shown as is,
    // and the !! throws if it is null.
    toast(
        (if (r.ok) getString(R.string.remote_publish_published, r.detail) else r.detail)!!,
    )
    if (r.ok) {
        // Reset this package's cached state now that a new version is published.
        AppRegistry.invalidate(this@publishAndReport, pkg)
        onSuccess?.invoke()
        // The reload runs last, after invalidation and onSuccess, so the list shows the new
        // publish.
        loadManifest()
    }
}
