package com.dorletec.generator.ui

import android.content.Context
import app.core.DatabaseStatusChecker
import app.core.DatabaseStatusChecker.Status
import app.core.ServiceAccountStore
import app.core.SupabaseDeployer.StepResult
import com.dorletec.generator.data.GeneratedAppData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Rules the backend pieces rest on: database states, deploy reports, saved service accounts, list order. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConnectorRulesTest {
    private val url = "https://abcdefghijklmnopqrst.supabase.co"

    @Test
    fun databaseStatusComesFromTheProbeThenTheProjectsStatus() = runBlocking {
        assertEquals(Status.AWAKE, DatabaseStatusChecker.check(url, { true }, { error("not asked") }))
        assertEquals(Status.ASLEEP, DatabaseStatusChecker.check(url, { false }, { "INACTIVE" }))
        assertEquals(Status.GONE, DatabaseStatusChecker.check(url, { false }, { null }))
        assertEquals(Status.UNREACHABLE, DatabaseStatusChecker.check(url, { false }, { "ACTIVE_HEALTHY" }))
        // Signed out: no status lookup, so a silent database is only "unreachable".
        assertEquals(Status.UNREACHABLE, DatabaseStatusChecker.check(url, { false }, null))
    }

    @Test
    fun aDeployReportFailsOnlyOnAStepThatNeitherRanNorWasSkipped() {
        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java).setup().get()
        ConnectorDeployToast(listOf(StepResult("function:a", true, "deployed"), StepResult("secrets", false, "no key", skipped = true)), studio, "Resend").run()
        assertEquals("Resend deployed to your backend.", ShadowToast.getTextOfLatestToast())
        ConnectorDeployToast(listOf(StepResult("function:a", false, "worker HTTP 500")), studio, "Resend").run()
        assertEquals("Resend: deploy failed. Check the backend and try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSavedServiceAccountLoadsBackAndAnUnreadableOneIsNone() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        ServiceAccountStore.save(ctx, """{"client_email":"pub@p.iam.gserviceaccount.com","private_key":"-----BEGIN PRIVATE KEY-----\nAAA\n-----END PRIVATE KEY-----\n"}""")
        assertEquals("pub@p.iam.gserviceaccount.com", ServiceAccountStore.load(ctx)?.email)
        ServiceAccountStore.save(ctx, "{}")
        assertNull(ServiceAccountStore.load(ctx))
    }

    @Test
    fun generatedAppsTieBreakOnSizeThenUriThenNewest() {
        val apps = listOf(
            GeneratedAppData(id = "empty", fileSize = 0, contentUri = "content://a", createdAt = 5),
            GeneratedAppData(id = "no-uri", fileSize = 10, contentUri = "", createdAt = 9),
            GeneratedAppData(id = "old", fileSize = 10, contentUri = "content://b", createdAt = 1),
            GeneratedAppData(id = "new", fileSize = 10, contentUri = "content://c", createdAt = 3),
        )
        val same = Comparator<GeneratedAppData> { _, _ -> 0 }
        val order = apps.sortedWith(ThenByDescendingCreatedAtComparator(ThenByBlankUriComparator(ThenByDescendingFileSizeComparator(same))))
        assertEquals(listOf("new", "old", "no-uri", "empty"), order.map { it.id })
        assertEquals(mapOf("a.kt" to 2, "b.kt" to 1), SingleHotFileGrouping(listOf("a.kt", "b.kt", "a.kt")).eachCount())
    }
}
