package app.core

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Confirms a Google Calendar can be reached with the service account: mint a
 * Calendar-scoped token, then `GET /calendars/{id}/events`. A 404/403 is reported
 * as the calendar not being shared with the service account, so the message
 * spells out the Share step.
 */
suspend fun checkGoogleCalendarAccess(
    calendarId: String,
    serviceAccount: ApiKeyValidator.ServiceAccount,
): ApiKeyValidator.ValidationResult = withContext(Dispatchers.IO) {
    // Checked before sign-in, so a blank id never costs a token request.
    if (calendarId.isBlank()) {
        return@withContext ApiKeyValidator.ValidationResult(
            false, null,
            "Paste the Calendar ID from Google Calendar → Settings → your calendar → Integrate calendar.",
        )
    }
    // The events scope alone is enough for the events list call below.
    val (token, signInError) = ApiKeyValidator.signInServiceAccount(serviceAccount, "https://www.googleapis.com/auth/calendar.events")
    // The sign-in error text is passed through unchanged as the failure reason.
    if (token == null) return@withContext ApiKeyValidator.ValidationResult(false, null, signInError)

    try {
        // Calendar ids often contain '@' or '#', which must be escaped to stay inside the path
        // segment.
        val enc = URLEncoder.encode(calendarId, "UTF-8")
        // maxResults=1 keeps the response small; only the list's top-level fields are used.
        val (status, body) = ApiKeyValidator.fetchGet(
            "https://www.googleapis.com/calendar/v3/calendars/$enc/events?maxResults=1",
            mapOf("Authorization" to "Bearer $token"),
        )
        when {
            status in 200..299 -> {
                // A 2xx only proves read access; a calendar shared read-only still
                // passes. Check the `accessRole` of the events list ('writer'/'owner'
                // can book); if the field is absent the check is skipped.
                val json = runCatching { JSONObject(body) }.getOrNull()
                val summary = json?.optString("summary")?.takeIf { it.isNotBlank() }
                val accessRole = json?.optString("accessRole")?.takeIf { it.isNotBlank() }
                when {
                    // A missing accessRole lets the check pass on the 2xx alone.
                    accessRole != null && accessRole != "writer" && accessRole != "owner" ->
                        ApiKeyValidator.ValidationResult(
                            false,
                            null,
                            "That calendar is shared with ${serviceAccount.email} as '$accessRole' — read-only, so bookings would fail. Change the permission to 'Make changes and see all event details'.",
                        )
                    else -> {
                        // Example: summary "Team" and role "owner" give "Team · access: owner";
                        // with both absent the text is "calendar reachable".
                        val detail = listOfNotNull(summary, accessRole?.let { "access: $it" })
                            .joinToString(" · ").ifBlank { "calendar reachable" }
                        ApiKeyValidator.ValidationResult(true, detail, null)
                    }
                }
            }
            status == 403 || status == 404 ->
                ApiKeyValidator.ValidationResult(
                    false,
                    null,
                    "The service account can't open that calendar. In Google Calendar → Settings → your calendar → 'Share with specific people or groups', add ${serviceAccount.email} and choose 'Make changes and see all event details', then try again.",
                )
            else -> {
                // Google errors carry their text under error.message; any other body shape falls
                // back to the HTTP status.
                val why = runCatching { JSONObject(body).getJSONObject("error").optString("message") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "Google Calendar rejected the request (HTTP $status)."
                ApiKeyValidator.ValidationResult(false, null, why)
            }
        }
    } catch (e: Exception) {
        ApiKeyValidator.ValidationResult(false, null, "Could not reach Google Calendar: ${e.message}")
    }
}
