package com.dorletec.generator.ui

import app.core.ApiKeyValidator

/** Checks the given account's access to [spreadsheetId] and returns the
 *  [ApiKeyValidator.ValidationResult]. */
suspend fun checkSheetsAccess(account: ApiKeyValidator.ServiceAccount, spreadsheetId: String): ApiKeyValidator.ValidationResult =
    app.core.checkGoogleSheetsAccess(spreadsheetId, account)
