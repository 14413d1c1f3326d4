/*
 * Wraps Google's AdMob v1 REST endpoints and two account endpoints in suspend functions that run
 * blocking HttpURLConnection work on Dispatchers.IO. The GET and POST helpers set timeouts and a
 * bearer token, then pass every response through read, which returns the body bytes for a 2xx
 * status or throws ApiError with the message taken from Google's error JSON. The public calls
 * build URLs from the ADMOB base, parse the replies with Gson, and map them to AdMobAccount
 * values, app-info maps or report rows. Every request URL goes through at, so origin must be set
 * before a call for that call to be redirected.
 */
package com.dorletec.generator.earnings

import kotlinx.coroutines.withContext
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate

/**
 * AdMob REST layer plus the Google account calls it relies on
 * (user info and token revocation).
 */
object EarningsApi {
    private const val ADMOB = "https://admob.googleapis.com/v1"

    /** Origin that takes the place of Google's `*.googleapis.com` hosts (a local stand-in); null: Google's own. */
    @Volatile var origin: String? = null
    /**
     * Keeps the part of the URL after ".googleapis.com" and puts origin in front of it, so the
     * ".../v1/accounts" tail becomes origin + "/v1/accounts"; a URL without that host text gets
     * origin prefixed to the whole string.
     */
    private fun at(url: String) = origin?.let { it + url.substringAfter(".googleapis.com") } ?: url

    /**
     * code is the HTTP status, or 0 when email finds no address in the reply.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    private suspend fun get(url: String, token: String): String =
        getBytes(url, token).decodeToString()

    /**
     * Connect timeout is 20 s and read timeout 60 s; disconnect in finally releases the connection
     * even when read throws.
     */
    private suspend fun getBytes(url: String, token: String): ByteArray = withContext(Dispatchers.IO) {
        val c = URL(at(url)).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 20_000
            c.readTimeout = 60_000
            c.setRequestProperty("Authorization", "Bearer $token")
            read(c)
        } finally {
            c.disconnect()
        }
    }

    /**
     * The JSON body is written as UTF-8 and its stream closed before read asks for the status,
     * because HttpURLConnection accepts no more output once the response has been requested.
     */
    private suspend fun post(url: String, token: String, json: String): String =
        withContext(Dispatchers.IO) {
            val c = URL(at(url)).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 20_000
                c.readTimeout = 60_000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Authorization", "Bearer $token")
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(json.encodeToByteArray()) }
                read(c).decodeToString()
            } finally {
                c.disconnect()
            }
        }

    /**
     * The bytes of a successful response; otherwise an [ApiError]
     * carrying Google's own message when the error body has one.
     */
    @Throws(ApiError::class, IOException::class)
    private fun read(c: HttpURLConnection): ByteArray {
        // Reading responseCode sends the request if it has not gone out yet and blocks until the
        // status line arrives.
        val status = c.responseCode
        if (status !in 200..299) {
            // With no error stream the text falls back to "Google answered HTTP <status>" through
            // googleMessage returning null.
            val body = c.errorStream?.use { it.readAll().decodeToString() } ?: ""
            throw ApiError(status, googleMessage(body) ?: "Google answered HTTP $status")
        }
        return c.inputStream.use { it.readAll() }
    }

    /**
     * copyTo reads until end of stream, so the whole body is held in memory.
     */
    private fun InputStream.readAll(): ByteArray {
        val stream = ByteArrayOutputStream()
        copyTo(stream)
        return stream.toByteArray()
    }

    /** `https://admob.googleapis.com/v1/accounts`. */
    suspend fun adMobAccounts(token: String): List<AdMobAccount> =
        (JsonParser.parseString(get("$ADMOB/accounts", token)).asJsonObject
            .getAsJsonArray("account") ?: JsonArray()).map { account ->
                val m = account.asJsonObject
                // A missing publisherId falls back to name without "accounts/", e.g.
                // "accounts/pub-123" gives "pub-123"; a missing currency or time zone defaults to
                // USD and America/Los_Angeles, and a reply with no "account" array gives an empty
                // list.
                AdMobAccount(
                    publisherId = m.get("publisherId")?.asString ?: m.get("name").asString.removePrefix("accounts/"),
                    currency = m.get("currencyCode")?.asString ?: "USD",
                    timeZone = m.get("reportingTimeZone")?.asString ?: "America/Los_Angeles",
                )
            }

    /**
     * `https://admob.googleapis.com/v1/{parent}/apps`: every app
     * of the account, keyed by app id, following all result pages.
     */
    suspend fun adMobApps(
        token: String,
        publisherId: String,
    ): Map<String, AdMobSnapshotBuilder.AppInfo> {
        val out = HashMap<String, AdMobSnapshotBuilder.AppInfo>()
        var pageToken: String? = null
        do {
            // The page token is opaque and may contain reserved characters, so it is URL-encoded
            // before it goes into the query.
            val query = "pageSize=$PAGE_SIZE" +
                (pageToken?.let { "&pageToken=${URLEncoder.encode(it, "UTF-8")}" } ?: "")
            val root =
                JsonParser.parseString(get("$ADMOB/accounts/$publisherId/apps?$query", token)).asJsonObject
            for (app in root.getAsJsonArray("apps") ?: JsonArray()) {
                val m = app.asJsonObject
                val linked = m.getAsJsonObject("linkedAppInfo")
                val manual = m.getAsJsonObject("manualAppInfo")
                // Apps without an appId are skipped rather than keyed by a placeholder.
                val appId = m.get("appId")?.asString ?: continue
                // A repeated appId on a later page overwrites the earlier entry; the name prefers
                // the linked display name, then the manual one, then empty, while packageName
                // comes only from linkedAppInfo.
                out[appId] = AdMobSnapshotBuilder.AppInfo(
                    name = linked?.get("displayName")?.asString
                        ?: manual?.get("displayName")?.asString.orEmpty(),
                    packageName = linked?.get("appStoreId")?.asString,
                )
            }
            // A missing or blank nextPageToken ends the loop; e.g. 1200 apps at 500 per page take
            // three requests.
            pageToken = root.get("nextPageToken")?.asString?.takeIf { it.isNotBlank() }
        } while (pageToken != null)
        return out
    }

    /**
     * One `networkReport:generate` POST for the given dimensions and
     * date range, returning earnings, impressions, clicks, ad requests
     * and matched requests in the given currency.
     */
    suspend fun networkReport(
        token: String,
        publisherId: String,
        currencyCode: String,
        startDate: LocalDate,
        endDate: LocalDate,
        dimensions: List<String>,
    ): List<AdMobReportParser.Row> {
        val response = post(
            url = "$ADMOB/accounts/$publisherId/networkReport:generate",
            token = token,
            json = JsonObject().apply {
                add("reportSpec", JsonObject().apply {
                    add("dateRange", JsonObject().apply {
                        add("startDate", networkReportDate(startDate))
                        add("endDate", networkReportDate(endDate))
                    })
                    // Dimensions are sent in the caller's order, unchecked; the five metrics are
                    // always requested in this fixed order.
                    add("dimensions", JsonArray().apply { dimensions.forEach { add(it) } })
                    add("metrics", JsonArray().apply {
                        listOf(
                            "ESTIMATED_EARNINGS",
                            "IMPRESSIONS",
                            "CLICKS",
                            "AD_REQUESTS",
                            "MATCHED_REQUESTS",
                        ).forEach { add(it) }
                    })
                    // Earnings come back in currencyCode, with the language fixed to en-US.
                    add("localizationSettings", JsonObject().apply {
                        addProperty("currencyCode", currencyCode)
                        addProperty("languageCode", "en-US")
                    })
                })
            }.toString(),
        )
        // Turning the response text into rows is left entirely to AdMobReportParser.
        return AdMobReportParser.parse(response)
    }

    /** Revokes the token at Google and returns the HTTP status. */
    suspend fun revoke(token: String): Int = withContext(Dispatchers.IO) {
        // The token travels URL-encoded in the query string, not in the body.
        val c = URL(at(
            "https://oauth2.googleapis.com/revoke?token=" +
                URLEncoder.encode(token, "UTF-8"),
        )).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Opening and closing the output stream without writing sends the POST with an empty
            // body.
            c.outputStream.use { }
            // Unlike read, the status is returned as-is: an error status does not throw and no
            // body is read.
            c.responseCode
        } finally {
            c.disconnect()
        }
    }

    /**
     * `https://openidconnect.googleapis.com/v1/userinfo`: the
     * signed-in account's email address.
     */
    @Throws(ApiError::class)
    suspend fun email(token: String): String =
        JsonParser.parseString(get("https://openidconnect.googleapis.com/v1/userinfo", token))
            .asJsonObject
            .get("email")?.asString
            ?: throw ApiError(0, "Google did not share the account email")

    /** An AdMob account: its publisher id plus reporting currency and time zone. */
    data class AdMobAccount(
        val publisherId: String,
        val currency: String,
        val timeZone: String,
    )

    /**
     * The message of a Google error body (`{"error":{"message":...}}`,
     * or an array whose first element has that shape), or null when
     * the body says nothing.
     */
    @Suppress("SwallowedException") // a body without the error shape is simply no message
    internal fun googleMessage(body: String): String? = try {
        val root = JsonParser.parseString(body)
        // For an array body only the first element is looked at, and an empty array yields null;
        // malformed JSON or a non-object root throws and is caught below as null.
        val first = (if (root.isJsonArray) root.asJsonArray.firstOrNull()?.asJsonObject else root.asJsonObject)
            ?.getAsJsonObject("error")
        // A blank message counts as no message, so read uses its generic HTTP text instead.
        first?.get("message")?.asString?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /** A report date as the API's `{year, month, day}` object. */
    private fun networkReportDate(date: LocalDate) = JsonObject().apply {
        addProperty("year", date.year)
        // monthValue is 1 to 12, matching the API's month numbering.
        addProperty("month", date.monthValue)
        addProperty("day", date.dayOfMonth)
    }

    /**
     * Page size for adMobApps; fewer, larger pages mean fewer requests per account.
     */
    private const val PAGE_SIZE = 500
}
