package com.dorletec.generator.ui

import android.widget.Toast
import app.core.ResourceIds
import app.core.SupabaseDeployer

/** Reports a connector deploy: a failure toast if any step neither succeeded nor was skipped, else a success toast. */
class ConnectorDeployToast(
    private val results: List<SupabaseDeployer.StepResult>, private val activity: AiAppCreationActivity, private val connectorName: String,
) {

    fun run() {
        // A skipped step counts as success. An empty list also reports success, since any() is
        // then false.
        val hardFail = results.any { !(it.ok || it.skipped) }
        val msg =
            if (hardFail) activity.getString(ResourceIds.connector_deploy_failed, connectorName)
            else activity.getString(ResourceIds.connector_deploy_done, connectorName)
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
