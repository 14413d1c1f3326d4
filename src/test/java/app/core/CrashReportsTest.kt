/*
 * Tests the crash-report client against a local crash service, with a helper that plays the part
 * of a built app on a user's phone. That helper posts one JSON crash straight to the service's
 * ingest endpoint. The client is then used to register, fetch, group and resolve reports, and
 * ownership errors are checked by seeding the service's app map with another account's entry. Each
 * test instance starts its own service, and route() points ApiConfig at it before every test.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CrashReportsStandIn
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {

    private val server = CrashReportsStandIn().apply { start() }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun route() { ApiConfig.crashReportsUrl = server.url }
    @After fun stop() = server.close()

    /** A generated app on a user's phone sends one crash to the service. */
    private fun appCrashes(pkg: String, message: String, version: String, model: String) {
        // Posts over plain HttpURLConnection, not through CrashReportClient, so ingestion is
        // tested the way an outside app would send.
        val conn = URL("${server.url}/crash/ingest").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use {
            it.write(JSONObject().put("package", pkg).put("kind", "error").put("message", message)
                .put("stack", "at checkout (app.js:12)").put("url", "/cart").put("version", version)
                .put("model", model).put("sdk", "34").put("user", model).toString().toByteArray())
        }
        // Reading responseCode completes the request, and 200 confirms the crash was accepted.
        assertEquals(200, conn.responseCode)
    }

    @Test
    fun aCrashFromABuiltAppReachesTheServiceAndIsListedThenResolved() {
        CrashReportClient.registerApp(ctx, "com.shop.app", "Shop")
        appCrashes("com.shop.app", "Cannot read properties of undefined", "1.2", "Pixel 8")
        appCrashes("com.shop.app", "Cannot read properties of undefined", "1.2", "Galaxy S23")
        appCrashes("com.shop.app", "Network down", "1.1", "Pixel 8")

        val report = runBlocking { CrashReportClient.fetchReports(ctx, "com.shop.app") }
        assertEquals("Shop", report.appName)
        // total counts every crash, while groups merges crashes that share a message. Two of the
        // three share a message here.
        assertEquals(3, report.total)
        val top = report.groups.first()
        assertEquals("Cannot read properties of undefined", top.message)
        assertEquals(2, top.count)
        // Versions are paired with counts, and both grouped crashes came from 1.2, which gives a
        // single pair ("1.2", 2).
        assertEquals(listOf("1.2" to 2), top.versions)
        // The two grouped crashes came from "Pixel 8" and "Galaxy S23", so there are 2 distinct
        // users.
        assertEquals(2, top.users)

        // Resolving by the group's fp removes that whole group from later fetches, leaving only
        // the other message.
        runBlocking { CrashReportClient.resolveReport(ctx, "com.shop.app", top.fp) }
        val after = runBlocking { CrashReportClient.fetchReports(ctx, "com.shop.app") }
        assertEquals(listOf("Network down"), after.groups.map { it.message })
    }

    @Test
    fun theServiceOnlyAnswersForTheAccountThatRegisteredTheApp() {
        val unregistered = runCatching { runBlocking { CrashReportClient.fetchReports(ctx, "com.none.app") } }.exceptionOrNull()
        assertEquals("Crash reports were not turned on when this app was built.", unregistered?.message)

        // Seeds an app owned by a different account id straight into the service's map, without
        // going through registerApp.
        server.apps["com.other.app"] = CrashReportsStandIn.App("someone-else", "Other", 0L)
        val foreign = runCatching { runBlocking { CrashReportClient.fetchReports(ctx, "com.other.app") } }.exceptionOrNull()
        assertTrue(foreign is CrashReportClient.CrashReportException)
        assertEquals("This app belongs to another Brightleaf account.", foreign?.message)
        // registerApp is called outside runBlocking, and its failure for a package another account
        // holds is caught by runCatching.
        val taken = runCatching { CrashReportClient.registerApp(ctx, "com.other.app", "Mine") }.exceptionOrNull()
        assertEquals("This package name already sends its crash reports to another Brightleaf account.", taken?.message)
    }
}
