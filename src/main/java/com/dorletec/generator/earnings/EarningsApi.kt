package com.dorletec.generator.earnings

import kotlinx.coroutines.withContext
import app.core.du3
import app.core.lx1
import app.core.mu3
import app.core.pu3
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

    class ApiError(val code: Int, message: String) : Exception(message)

    private suspend fun get(url: String, token: String): String =
        getBytes(url, token).decodeToString()

    private suspend fun getBytes(url: String, token: String): ByteArray = withContext(lx1.b()) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds: 20 s to connect and 60 s per read.
            c.connectTimeout = 20_000
            c.readTimeout = 60_000
            c.setRequestProperty("Authorization", "Bearer $token")
            read(c)
        } finally {
            // Disconnect runs even when read throws, so a failed call still releases the
            // connection.
            c.disconnect()
        }
    }

    private suspend fun post(url: String, token: String, json: String): String =
        withContext(lx1.b()) {
            val c = URL(url).openConnection() as HttpURLConnection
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
        val status = c.responseCode
        if (status !in 200..299) {
            // A failed response may have no error stream; the empty body then yields no Google
            // message, and the generic HTTP text is used.
            val body = c.errorStream?.use { it.readAll().decodeToString() } ?: ""
            throw ApiError(status, googleMessage(body) ?: "Google answered HTTP $status")
        }
        return c.inputStream.use { it.readAll() }
    }

    private fun InputStream.readAll(): ByteArray {
        val stream = ByteArrayOutputStream()
        copyTo(stream)
        return stream.toByteArray()
    }

    /** `https://admob.googleapis.com/v1/accounts`. */
    suspend fun adMobAccounts(token: String): List<AdMobAccount> =
        (pu3.c(get("$ADMOB/accounts", token)).f()
            .t("account") ?: du3()).map { account ->
                val m = account.f()
                // When publisherId is missing it comes from the resource name, e.g. "accounts/X"
                // gives "X". A missing currency or time zone gets a fixed default.
                AdMobAccount(
                    publisherId = m.s("publisherId")?.i() ?: m.s("name").i().removePrefix("accounts/"),
                    currency = m.s("currencyCode")?.i() ?: "USD",
                    timeZone = m.s("reportingTimeZone")?.i() ?: "America/Los_Angeles",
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
            val query = "pageSize=$PAGE_SIZE" +
                (pageToken?.let { "&pageToken=${URLEncoder.encode(it, "UTF-8")}" } ?: "")
            val root =
                pu3.c(get("$ADMOB/accounts/$publisherId/apps?$query", token)).f()
            for (app in root.t("apps") ?: du3()) {
                val m = app.f()
                val linked = m.u("linkedAppInfo")
                val manual = m.u("manualAppInfo")
                // Apps without an appId cannot be keyed and are skipped.
                val appId = m.s("appId")?.i() ?: continue
                // The linked name wins over the manual one, with an empty string when neither
                // exists. A repeated appId on a later page replaces the earlier entry.
                out[appId] = AdMobSnapshotBuilder.AppInfo(
                    displayName = linked?.s("displayName")?.i()
                        ?: manual?.s("displayName")?.i().orEmpty(),
                    storeAppId = linked?.s("appStoreId")?.i(),
                )
            }
            // A blank nextPageToken counts as the last page, the same as an absent one, so the
            // loop always ends once the server stops returning a usable token.
            pageToken = root.s("nextPageToken")?.i()?.takeIf { it.isNotBlank() }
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
            json = mu3().apply {
                n("reportSpec", mu3().apply {
                    n("dateRange", mu3().apply {
                        n("startDate", networkReportDate(startDate))
                        n("endDate", networkReportDate(endDate))
                    })
                    // Dimensions go out in the caller's order. An empty list sends an empty array.
                    n("dimensions", du3().apply { dimensions.forEach { n(it) } })
                    n("metrics", du3().apply {
                        listOf(
                            "ESTIMATED_EARNINGS",
                            "IMPRESSIONS",
                            "CLICKS",
                            "AD_REQUESTS",
                            "MATCHED_REQUESTS",
                        ).forEach { n(it) }
                    })
                    n("localizationSettings", mu3().apply {
                        q("currencyCode", currencyCode)
                        q("languageCode", "en-US")
                    })
                })
            }.toString(),
        )
        return AdMobReportParser.parse(response)
    }

    /** Revokes the token at Google and returns the HTTP status. */
    suspend fun revoke(token: String): Int = withContext(lx1.b()) {
        val c = URL(
            "https://oauth2.googleapis.com/revoke?token=" +
                URLEncoder.encode(token, "UTF-8"),
        ).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Opening and closing the output stream sends the POST with an empty body, because the
            // token travels in the query string.
            c.outputStream.use { }
            // Any status is returned as is, including non-2xx; unlike read, revoke never throws
            // ApiError.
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
        pu3.c(get("https://openidconnect.googleapis.com/v1/userinfo", token))
            .f()
            .s("email")?.i()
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
        val root = pu3.c(body)
        // Error bodies come either as one object or as an array; only the first array element is
        // looked at, and an empty array gives null.
        val first = (if (root.j()) root.e().firstOrNull()?.f() else root.f())
            ?.u("error")
        // A blank message counts as none, so the caller falls back to the HTTP status text.
        first?.s("message")?.i()?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /** A report date as the API's `{year, month, day}` object. */
    private fun networkReportDate(date: LocalDate) = mu3().apply {
        p("year", date.year)
        // monthValue runs 1 to 12, which matches the API's month field.
        p("month", date.monthValue)
        p("day", date.dayOfMonth)
    }

    private const val PAGE_SIZE = 500
}
