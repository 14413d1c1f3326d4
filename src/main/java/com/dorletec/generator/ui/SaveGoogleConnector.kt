/*
 * Checks a Google service account against a project through the supplied validator. On success it
 * stores the account's credentials, hands the project id to the caller's persist callback and
 * shows a confirmation toast. When autoDeploy is set, it then deploys the connector functions for
 * the given kind.
 */
package com.dorletec.generator.ui

import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

/** Validate + persist a Google connector; optionally deploy its connector functions. */
suspend fun AiAppCreationActivity.saveGoogleConnector(
    validate: suspend (ApiKeyValidator.ServiceAccount, projectId: String) -> ApiKeyValidator.ValidationResult,
    sa: ApiKeyValidator.ServiceAccount,
    projectId: String,
    persist: (String) -> Unit,
    kind: String,
    autoDeploy: Boolean,
) {
        val result = validate(sa, projectId)
        if (!result.isOk) {
            Toast.makeText(this, result.error ?: getString(ResourceIds.connectorValidationFailed),
                Toast.LENGTH_LONG).show()
            // On failure nothing is stored and no deploy runs.
            return
        }
        keyStore.setGoogleServiceAccount(sa.email, sa.privateKey)
        persist(projectId)
        // A non-null detail from the validator is added to the message; otherwise the plain saved
        // text is used.
        val okMsg = result.detail?.let { detail ->
            getString(ResourceIds.connectorSavedWithDetail, kind, detail)
                ?: getString(ResourceIds.connectorSaved, kind)
        } ?: getString(ResourceIds.connectorSaved, kind)
        Toast.makeText(this, okMsg, Toast.LENGTH_SHORT).show()
        if (autoDeploy) deployConnectorFunctions(kind)
    }
