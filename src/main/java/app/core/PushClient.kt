/*
 * Turns server JSON into app-side records for push apps, send history, in-app campaigns and their
 * daily stats, and registers projects and saves automations. Each suspend function switches to
 * Dispatchers.IO, builds a URL-encoded query path or a Gson body, and hands it to fetchJson or
 * postJson. It then maps the returned object field by field, with a default for each optional
 * field. No state is shared between calls, so they can be made in any order. A missing top-level
 * array yields an empty list rather than an error.
 */
package app.core

import android.content.Context
import app.core.AppMintPushClient.InAppCampaign
import app.core.AppMintPushClient.InAppDay
import app.core.AppMintPushClient.PushApp
import app.core.AppMintPushClient.PushException
import app.core.AppMintPushClient.fetchJson
import app.core.AppMintPushClient.postJson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Holds no fields. Every public function moves its own work onto the IO dispatcher, so callers can
 * await these functions from any coroutine context.
 */
object PushClient {
    suspend fun registerProject(
        projectJson: String,
        context: Context,
        packageName: String,
        appName: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // project_id is read from the google-services.json downloaded from Firebase Console.
        // A leading byte-order mark is stripped before parsing.
        val projectId = try {
            JSONObject(projectJson.removePrefix("\uFEFF").trim())
                .getJSONObject("project_info")
                .getString("project_id")
        } catch (e: Exception) {
            // Any failure here becomes this one PushException: unparsable JSON, a missing
            // project_info object or a missing project_id key.
            throw PushException("google-services.json has no project_info.project_id — download it again from Firebase Console.")
        }
        val body = JsonObject().apply {
            addProperty("package", packageName)
            addProperty("appName", appName)
            addProperty("projectId", projectId)
        }
        // The result is the server's hasCredentials flag, read as false when the key is absent or
        // JSON null. Any other fields in the response are not read.
        postJson(context, "/push/register", body).get("hasCredentials")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
    }

    /**
     * Maps each entry of the response's apps array to a PushApp. A response without that array
     * gives an empty list.
     */
    suspend fun fetchApps(context: Context): List<PushApp> = withContext(Dispatchers.IO) {
        val root = fetchJson(context, "/push/apps")
        val apps = root.getAsJsonArray("apps") ?: return@withContext emptyList()
        apps.map { element ->
            val o = element.asJsonObject
            PushApp(
                pkg = o.get("package").asString,
                appName = o.get("appName")?.asString ?: o.get("package").asString,
                projectId = o.get("projectId")?.takeUnless { it.isJsonNull }?.asString ?: "",
                hasCredentials = o.get("hasCredentials")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                reach = o.get("devices")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                    ReachInfo(
                        phones = it.readInt("phones"),
                        notificationsOff = it.readInt("notificationsOff"),
                        active30 = it.readInt("active30"),
                    )
                } ?: ReachInfo(0, 0, 0),
                capPerDay = o.readInt("capPerDay"),
            )
        }
    }

    suspend fun fetchPushHistory(packageName: String?, context: Context): List<ScheduledSend> = withContext(Dispatchers.IO) {
        // A null or empty package requests unfiltered history. A given package is URL-encoded
        // first, so "com.example.app" gives "/push/history?package=com.example.app" and a space
        // would become "+".
        val path = packageName?.takeIf { it.isNotEmpty() }?.let {
            "/push/history?package=${URLEncoder.encode(it, "UTF-8")}"
        } ?: "/push/history"
        val root = fetchJson(context, path)
        val sends = root.getAsJsonArray("sends") ?: return@withContext emptyList()
        sends.map { element ->
            val o = element.asJsonObject
            ScheduledSend(
                id = o.get("id").asString,
                pkg = o.get("package").asString,
                title = o.get("title")?.asString ?: "",
                body = o.get("body")?.asString ?: "",
                imageUrl = o.get("imageUrl")?.asString ?: "",
                link = o.get("link")?.asString ?: "",
                surface = o.get("surface")?.asString ?: "both",
                status = o.get("status")?.asString ?: "sent",
                scheduledAt = o.get("scheduledAt")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                sentAt = o.get("sentAt")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                createdAt = o.get("createdAt")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                design = o.get("design")?.takeIf { it.isJsonObject }?.asJsonObject,
                stats = parseSendStats(o.get("stats")?.takeIf { it.isJsonObject }?.asJsonObject),
                failReason = o.get("failReason")?.takeUnless { it.isJsonNull }?.asString ?: "",
                delivery = parseDelivery(o.getObject("delivery")),
                audience = o.getObject("audience"),
                audienceText = o.readString("audienceText"),
                localTime = o.readString("localTime"),
                localDate = o.readString("localDate"),
                ab = parseAbTest(o.getObject("ab")),
            )
        }
    }

    /** The app's in-app campaigns with their lifetime aggregates. */
    suspend fun fetchInAppCampaigns(packageName: String, context: Context): List<InAppCampaign> = withContext(Dispatchers.IO) {
        // The package is URL-encoded before it is put into the query string.
        val path = "/push/inapp/list?package=${URLEncoder.encode(packageName, "UTF-8")}"
        val root = fetchJson(context, path)
        val campaigns = root.getAsJsonArray("campaigns") ?: return@withContext emptyList()
        campaigns.map { element ->
            val o = element.asJsonObject
            val stats = o.getObject("stats") ?: JsonObject()
            InAppCampaign(
                id = o.readString("id"),
                pkg = o.readString("package"),
                name = o.readString("name"),
                enabled = o.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                title = o.readString("title"),
                body = o.readString("body"),
                imageUrl = o.readString("imageUrl"),
                link = o.readString("link"),
                design = o.getObject("design"),
                trigger = o.getObject("trigger") ?: JsonObject(),
                audience = o.getObject("audience"),
                audienceText = o.readString("audienceText"),
                frequency = o.getObject("frequency") ?: JsonObject().apply { addProperty("oncePerInstall", true) },
                startsAt = o.readLong("startsAt"),
                endsAt = o.readLong("endsAt"),
                priority = o.get("priority")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
                createdAt = o.readLong("createdAt"),
                updatedAt = o.readLong("updatedAt"),
                shown = stats.readInt("shown"),
                clicked = stats.readInt("clicked"),
                dismissed = stats.readInt("dismissed"),
                clickRate = stats.get("clickRate")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                template = o.readString("template"),
                answers = Answers.fromJson(o.getObject("answers")),
            )
        }
    }

    /** Per-day series for one campaign. */
    suspend fun fetchInAppStats(context: Context, id: String, days: Int): List<InAppDay> = withContext(Dispatchers.IO) {
        // The id is URL-encoded, but days goes into the query exactly as given. For example, id "a
        // b" with days 7 becomes "?id=a+b&days=7".
        val path = "/push/inapp/stats?id=${URLEncoder.encode(id, "UTF-8")}&days=$days"
        val root = fetchJson(context, path)
        val series = root.getAsJsonArray("series") ?: return@withContext emptyList()
        series.map { e ->
            val o = e.asJsonObject
            // Each series entry maps to one InAppDay, with its counts read as 0 when missing.
            InAppDay(
                day = o.readString("day"),
                shown = o.readInt("shown"),
                clicked = o.readInt("clicked"),
                dismissed = o.readInt("dismissed"),
                answered = o.readInt("answered"),
            )
        }
    }

    /**
     * Create or update an automation (a null or empty `savedId` creates a new one, else updates).
     * Returns the automation id from the response, falling back to `savedId` when it has none.
     */
    suspend fun saveAutomation(
        context: Context,
        packageName: String,
        savedId: String?,
        name: String,
        kind: String,
        trigger: JsonObject?,
        message: JsonObject?,
        audience: JsonObject?,
        enabled: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("package", packageName)
            // The id key appears in the body only for a non-empty savedId. An empty string is
            // treated like null.
            if (!savedId.isNullOrEmpty()) addProperty("id", savedId)
            addProperty("name", name)
            addProperty("kind", kind)
            // Gson stores a null JsonElement as JsonNull, so trigger and message are always sent,
            // as null when absent. Audience is instead replaced by an empty object.
            add("trigger", trigger)
            add("message", message)
            add("audience", audience ?: JsonObject())
            addProperty("enabled", enabled)
        }
        val resp = postJson(context, "/push/automations/save", body)
        // If the response has no id and savedId is null, the result is the empty string. With
        // savedId "x7" and no id in the response, the result is "x7".
        resp.readString("id").ifEmpty { savedId ?: "" }
    }

    // Missing or JSON-null values read as 0.
    private fun JsonObject.readInt(key: String): Int = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 0
}
