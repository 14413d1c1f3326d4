/*
 * Extension functions on AppMintPushClient wrap each push-related backend call. Each one builds a
 * JSON body or a query path, runs on Dispatchers.IO through withContext, and passes the request to
 * postJson or fetchJson. Some responses are returned raw, and others are reduced to a single value
 * or a PushSend. Both stats calls share parseStatsReport. The credential upload first reads a
 * local file through the content resolver, checks its size and parses it, and only then posts it.
 */
package app.core

import android.content.Context
import android.net.Uri
import app.core.AppMintPushClient.PushException
import app.core.AppMintPushClient.PushSend
import app.core.AppMintPushClient.StatsReport
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Push endpoints of the backend: in-app messages, sends, updates, daily cap,
 * delivery stats and the Firebase service-account upload.
 */

internal suspend fun AppMintPushClient.unregister(context: Context, appPackage: String): JsonObject =
    withContext(Dispatchers.IO) {
        // The backend response is returned unchanged, so the caller interprets it.
        postJson(
            context,
            "/push/unregister",
            JsonObject().apply { addProperty("package", appPackage) },
        )
    }

internal suspend fun AppMintPushClient.getDailyCap(
    context: Context,
    appPackage: String,
    capPerDay: Int,
): Int = withContext(Dispatchers.IO) {
    val response = postJson(
        context,
        "/push/settings",
        JsonObject().apply {
            addProperty("package", appPackage)
            addProperty("capPerDay", capPerDay)
        },
    )
    // If the response has no capPerDay, or it is JSON null, the requested value is returned
    // instead. For example, asking for 5 with no field in the reply yields 5.
    response["capPerDay"]?.takeUnless { it.isJsonNull }?.asInt ?: capPerDay
}

// MARK: Push — compose / update / stats

internal suspend fun AppMintPushClient.saveInAppMessage(
    context: Context,
    appPackage: String,
    id: String?,
    name: String,
    title: String,
    body: String,
    imageUrl: String,
    link: String,
    design: JsonObject,
    trigger: JsonObject,
    audience: JsonObject?,
    frequency: JsonObject,
    startsAt: Long,
    endsAt: Long,
    priority: Int,
    enabled: Boolean,
    triggerEvent: String,
): String = withContext(Dispatchers.IO) {
    val payload = JsonObject().apply {
        addProperty("package", appPackage)
        // A null or empty id is left out of the payload rather than sent as an empty string.
        if (!id.isNullOrEmpty()) addProperty("id", id)
        addProperty("name", name)
        addProperty("title", title)
        addProperty("body", body)
        addProperty("imageUrl", imageUrl)
        addProperty("link", link)
        add("design", design)
        add("trigger", trigger)
        if (audience != null) add("audience", audience)
        add("frequency", frequency)
        addProperty("startsAt", startsAt)
        addProperty("endsAt", endsAt)
        addProperty("priority", priority)
        addProperty("enabled", enabled)
        // The triggerEvent parameter is sent under the key "template", and only when it is
        // non-empty.
        if (triggerEvent.isNotEmpty()) addProperty("template", triggerEvent)
    }
    val response = postJson(context, "/push/inapp/save", payload)
    val serverId = response.readString("id")
    // Fall back to the id that was sent when the server returns none.
    if (serverId.isEmpty()) id.orEmpty() else serverId
}

/** Returns a [PushSend] describing the dispatched (or queued) push. */
internal suspend fun AppMintPushClient.sendPush(
    context: Context,
    appPackage: String,
    title: String,
    body: String,
    imageUrl: String,
    link: String,
    surface: String,
    scheduleAtMs: Long,
    design: JsonObject?,
    audience: JsonObject?,
    localTime: String?,
    localDate: String?,
    ab: JsonObject?,
): PushSend = withContext(Dispatchers.IO) {
    val payload = JsonObject().apply {
        addProperty("package", appPackage)
        addProperty("title", title)
        addProperty("body", body)
        addProperty("imageUrl", imageUrl)
        addProperty("link", link)
        addProperty("surface", surface)
        // A scheduleAtMs of zero or below leaves scheduleAt out of the payload.
        if (scheduleAtMs > 0) addProperty("scheduleAt", scheduleAtMs)
        if (design != null) add("design", design)
        if (audience != null) add("audience", audience)
        // localDate is sent only together with a non-empty localTime, so a localDate given alone
        // never reaches the backend. The returned PushSend still carries it.
        if (!localTime.isNullOrEmpty()) {
            addProperty("localTime", localTime)
            if (!localDate.isNullOrEmpty()) addProperty("localDate", localDate)
        }
        if (ab != null) add("ab", ab)
    }
    val response = postJson(context, "/push/send", payload)
    // id and status are read without a null check, while scheduledAt falls back to 0 when it is
    // absent or JSON null.
    val id = response["id"].asString
    val status = response["status"].asString
    val scheduledAt = response["scheduledAt"]?.takeUnless { it.isJsonNull }?.asLong ?: 0L
    // The content fields echo the caller's arguments rather than server values. sentAt is 0, and
    // createdAt is the device clock at return time.
    PushSend(
        id = id,
        packageName = appPackage,
        title = title,
        body = body,
        imageUrl = imageUrl,
        link = link,
        surface = surface,
        status = status,
        scheduledAt = scheduledAt,
        sentAt = 0,
        createdAt = System.currentTimeMillis(),
        design = design,
        audience = audience,
        localTime = localTime.orEmpty(),
        localDate = localDate.orEmpty(),
    )
}

internal suspend fun AppMintPushClient.fetchStatsByDays(
    context: Context,
    days: Int,
    appPackage: String?,
): StatsReport = withContext(Dispatchers.IO) {
    // days is inserted as-is, while the package is URL-encoded and appended only when non-empty.
    // For example, 7 and "a b" give /push/stats?days=7&package=a+b.
    var path = "/push/stats?days=$days"
    if (!appPackage.isNullOrEmpty()) {
        path += "&package=" + URLEncoder.encode(appPackage, "UTF-8")
    }
    parseStatsReport(fetchJson(context, path))
}

internal suspend fun AppMintPushClient.fetchStatsById(context: Context, sendId: String): StatsReport =
    withContext(Dispatchers.IO) {
        // This uses the same parser as fetchStatsByDays, but the query is filtered by a single
        // send id.
        parseStatsReport(
            fetchJson(context, "/push/stats?sendId=" + URLEncoder.encode(sendId, "UTF-8")),
        )
    }

internal suspend fun AppMintPushClient.toggleInApp(
    context: Context,
    id: String,
    enabled: Boolean,
): JsonObject = withContext(Dispatchers.IO) {
    // The raw response is returned, so the caller interprets it.
    postJson(
        context,
        "/push/inapp/toggle",
        JsonObject().apply {
            addProperty("id", id)
            addProperty("enabled", enabled)
        },
    )
}

internal suspend fun AppMintPushClient.updatePush(
    context: Context,
    id: String,
    title: String,
    body: String,
    imageUrl: String,
    link: String,
    scheduleAt: Long?,
    surface: String?,
    design: JsonObject?,
    audience: JsonObject?,
): JsonObject = withContext(Dispatchers.IO) {
    postJson(
        context,
        "/push/update",
        JsonObject().apply {
            addProperty("id", id)
            addProperty("title", title)
            addProperty("body", body)
            addProperty("imageUrl", imageUrl)
            addProperty("link", link)
            // Optional fields that are null are omitted, while title, body, imageUrl and link are
            // always sent, even when empty.
            scheduleAt?.let { addProperty("scheduleAt", it) }
            surface?.let { addProperty("surface", it) }
            design?.let { add("design", it) }
            audience?.let { add("audience", it) }
        },
    )
}

// MARK: Firebase service account (FCM)

/**
 * Reads a Firebase service-account key (`*.json` from Firebase Console) from
 * [uri], uploads it to the backend and returns the client e-mail the backend
 * reports, or an empty string when none is given.
 */
internal suspend fun AppMintPushClient.readCredentials(
    context: Context,
    uri: Uri,
    appPackage: String,
): String = withContext(Dispatchers.IO) {
    // A null stream from openInputStream ends in the "Could not read that file" exception.
    val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
        // One byte over the limit so an oversized file can be detected.
        val buf = ByteArray(64 * 1024 + 1)
        var total = 0
        // read may return fewer bytes than requested, so the loop repeats until end of stream or
        // until all 65537 buffer bytes are filled.
        while (total < buf.size) {
            val read = stream.read(buf, total, buf.size - total)
            if (read < 0) break
            total += read
        }
        // Only a file longer than 65536 bytes fills the extra byte, so a file of exactly 64 KiB
        // still passes.
        if (total > 64 * 1024) {
            throw PushException(
                "That file is far larger than a Firebase service-account key \u2014 pick " +
                    "the ~2 KB JSON downloaded from Firebase Console."
            )
        }
        String(buf, 0, total, Charsets.UTF_8)
    } ?: throw PushException("Could not read that file")
    val sa = try {
        // A leading byte-order mark and surrounding whitespace are removed before parsing. Any
        // parse error, or a top-level value that is not an object, becomes the PushException
        // below.
        val trimmed = raw.removePrefix("\uFEFF").trim()
        JsonParser.parseString(trimmed).asJsonObject
    } catch (e: Exception) {
        throw PushException(
            "That file is not valid JSON. Upload the service-account key exactly " +
                "as Firebase Console downloaded it."
        )
    }
    val response = postJson(
        context,
        "/push/credentials",
        JsonObject().apply {
            addProperty("package", appPackage)
            // The parsed object is nested as JSON rather than sent as the raw file text.
            add("serviceAccount", sa)
        },
    )
    // An absent or null clientEmail yields an empty string.
    response["clientEmail"]?.takeUnless { it.isJsonNull }?.asString ?: ""
}
