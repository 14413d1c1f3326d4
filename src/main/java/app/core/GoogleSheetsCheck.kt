/*
 * Checks that a spreadsheet can be reached with a service account and returns a ValidationResult
 * rather than throwing. The steps run in a fixed order: reject a blank ID, sign in for a
 * Sheets-scoped token, then make one GET. Its HTTP status is sorted into success with the title,
 * sharing advice, or Google's own error message.
 */
package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Confirms a spreadsheet can be read with the service account: mint a
 * Sheets-scoped token, then a minimal `GET ?fields=properties.title`. As with the
 * calendar, a 403/404 is reported as the sheet not being shared with the service
 * account as an Editor.
 */
suspend fun checkGoogleSheetsAccess(
    spreadsheetId: String,
    serviceAccount: ApiKeyValidator.ServiceAccount,
): ApiKeyValidator.ValidationResult = withContext(Dispatchers.IO) {
    if (spreadsheetId.isBlank()) {
        return@withContext ApiKeyValidator.ValidationResult(
            false, null,
            "Paste the spreadsheet ID (the long part of its URL between /d/ and /edit).",
        )
    }
    // A sign-in failure stops here and passes its error text through unchanged, so no request is
    // made without a token.
    val (token, signInError) = ApiKeyValidator.signInServiceAccount(serviceAccount, "https://www.googleapis.com/auth/spreadsheets")
    if (token == null) return@withContext ApiKeyValidator.ValidationResult(false, null, signInError)

    try {
        // The fields mask asks only for properties.title, so a successful reply is small and
        // carries just the title used as the success detail.
        val (status, body) = ApiKeyValidator.fetchGet(
            "https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId?fields=properties.title",
            mapOf("Authorization" to "Bearer $token"),
        )
        when {
            status in 200..299 -> {
                // If the body is not JSON or lacks properties, runCatching yields null; that case
                // and a blank title both fall back to "spreadsheet reachable".
                val title = runCatching { JSONObject(body).getJSONObject("properties").optString("title") }.getOrNull()
                ApiKeyValidator.ValidationResult(true, title?.takeIf { it.isNotBlank() } ?: "spreadsheet reachable", null)
            }
            // 403 and 404 both get the same sharing advice, naming the service account's email to
            // add as Editor.
            status == 403 || status == 404 ->
                ApiKeyValidator.ValidationResult(
                    false,
                    null,
                    "The service account can't open that spreadsheet. Open the sheet → Share → add ${serviceAccount.email} as Editor, then try again.",
                )
            else -> {
                // Other statuses read error.message from the JSON body; a missing or blank message
                // falls back to a text with the status, for example "HTTP 500".
                val why = runCatching { JSONObject(body).getJSONObject("error").optString("message") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "Google Sheets rejected the request (HTTP $status)."
                ApiKeyValidator.ValidationResult(false, null, why)
            }
        }
    } catch (e: Exception) {
        // Any exception from the request, such as a network failure, becomes a failed result
        // instead of reaching the caller.
        ApiKeyValidator.ValidationResult(false, null, "Could not reach Google Sheets: ${e.message}")
    }
}
