/*
 * Talks to the crash reports service to register an app, list its grouped crashes and resolve a
 * group. Each public call builds a path and a JsonObject body, then httpGet or httpPost attaches the
 * device user id and sends the request. parseResponse then reads the reply, throws
 * CrashReportException for unparseable or non-2xx replies, and disconnects. fetchReports maps the
 * reply into Report and Group values.
 */
package app.core

import android.content.Context
import com.dorletec.generator.data.LocalStorageManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.withContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers

/**
 * Client for the crash reports service (register, list and resolve). Every request
 * carries the per-device user id stored by [LocalStorageManager].
 */
object CrashReportClient {
    /**
     * One crash group as listed by the service. fp is the key that resolveReport sends back, and
     * versions, models and sdks are label-to-count pairs built by getCounts.
     */
    data class Group(
        val fp: String,
        val kind: String,
        val message: String,
        val stack: String,
        val url: String,
        val count: Int,
        val firstSeen: Long,
        val lastSeen: Long,
        val versions: List<Pair<String, Int>>,
        val models: List<Pair<String, Int>>,
        val sdks: List<Pair<String, Int>>,
        val users: Int,
    )

    data class Report(
        val appName: String,
        val since: Long,
        val total: Int,
        val groups: List<Group>,
    )

    /**
     * Carries a user-facing message built by parseResponse or errorMessage.
     */
    class CrashReportException(message: String) : Exception(message)

    private val BASE_URL: String get() = ApiConfig.crashReportsUrl

    private fun getUserId(context: Context): String =
        LocalStorageManager(context).getAppMintUserId()

    /**
     * Prefers the server's detail text and otherwise maps the known error codes. Any other code
     * gives a generic text, so HTTP 503 yields "Crash reports request failed (503)".
     */
    fun errorMessage(body: JsonObject, code: Int): String {
        val detail = body.getString("detail")
        if (detail.isNotBlank()) return detail
        return when (body.getString("error")) {
            "app_not_registered" -> "Crash reports were not turned on when this app was built."
            "not_your_app" -> "This app belongs to another Brightleaf account."
            "package_taken" -> "This package name already sends its crash reports to another Brightleaf account."
            else -> "Crash reports request failed ($code)"
        }
    }

    private fun httpGet(context: Context, pathAndQuery: String): JsonObject {
        // userId is appended after an ampersand, so pathAndQuery must already carry a query
        // string, as the path from fetchReports does.
        val url = URL(BASE_URL + pathAndQuery + "&userId=" + URLEncoder.encode(getUserId(context), "UTF-8"))
        return (url.openConnection() as HttpURLConnection).run {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            parseResponse(this)
        }
    }

    private fun httpPost(context: Context, path: String, body: JsonObject): JsonObject {
        // Writes userId into the caller's body object itself before it is serialised.
        body.addProperty("userId", getUserId(context))
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return parseResponse(conn)
    }

    private fun parseResponse(conn: HttpURLConnection): JsonObject {
        try {
            // A null error stream leaves text null, which is then parsed as an empty string.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            // Any parse failure, even on an error status, replaces the server's message with this
            // generic one, so errorMessage only ever sees parsed bodies.
            val json = try {
                JsonParser.parseString(text.orEmpty()).asJsonObject
            } catch (e: Exception) {
                throw CrashReportException(
                    "The crash reports service is unavailable right now " +
                        "(HTTP ${conn.responseCode}). Please try again in a few minutes."
                )
            }
            if (conn.responseCode !in 200..299) {
                throw CrashReportException(errorMessage(json, conn.responseCode))
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike the suspend calls, this does not switch context, so the request blocks the calling
     * thread. The response body is discarded.
     */
    fun registerApp(context: Context, packageName: String, appName: String) {
        httpPost(
            context,
            "/crash/register",
            JsonObject().apply {
                addProperty("package", packageName)
                addProperty("appName", appName)
            },
        )
    }

    suspend fun fetchReports(context: Context, packageName: String): Report =
        withContext(Dispatchers.IO) {
            val body = httpGet(
                context,
                "/crash/list?package=${URLEncoder.encode(packageName, "UTF-8")}",
            )
            Report(
                appName = body.getString("appName").ifEmpty { packageName },
                since = body.getLong("since"),
                total = body.getInt("total"),
                groups = body.getAsJsonArray("groups")?.mapNotNull { value ->
                    val g = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    Group(
                        fp = g.getString("fp"),
                        kind = g.getString("kind"),
                        message = g.getString("message"),
                        stack = g.getString("stack"),
                        url = g.getString("url"),
                        count = g.getInt("count"),
                        firstSeen = g.getLong("firstSeen"),
                        lastSeen = g.getLong("lastSeen"),
                        versions = g.getCounts("versions", "version"),
                        models = g.getCounts("models", "model"),
                        sdks = g.getCounts("sdks", "sdk"),
                        users = g.getInt("users"),
                    )
                } ?: emptyList(),
            )
        }

    suspend fun resolveReport(context: Context, packageName: String, fp: String) {
        withContext(Dispatchers.IO) {
            httpPost(
                context,
                "/crash/resolve",
                JsonObject().apply {
                    addProperty("package", packageName)
                    addProperty("fp", fp)
                },
            )
        }
    }

    /**
     * An absent entry, or one for which k() holds, reads as an empty string. getLong and getInt
     * below fall back to zero the same way, so a missing value and zero look alike.
     */
    private fun JsonObject.getString(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun JsonObject.getLong(key: String): Long =
        get(key)?.takeUnless { it.isJsonNull }?.asLong ?: 0L

    private fun JsonObject.getInt(key: String): Int =
        get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 0

    /**
     * Each entry gives its label field and its count n, so {"version":"2.1","n":4} becomes ("2.1",
     * 4). A missing array gives an empty list.
     */
    private fun JsonObject.getCounts(key: String, label: String): List<Pair<String, Int>> =
        getAsJsonArray(key)?.mapNotNull { value ->
            val e = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            e.getString(label) to e.getInt("n")
        } ?: emptyList()
}
