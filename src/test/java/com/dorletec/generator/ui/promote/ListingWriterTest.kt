/*
 * Robolectric tests of the listing writer screen. Each test runs against a local server from
 * AiStandIn. setUp points ApiConfig at it, chooses the APPMINT provider and saves an app profile,
 * and stop closes the server and clears both URLs. Tests find fields by hint, type into them, and
 * check both the screen and what PromoteStore holds. They cover the AI fill, the .txt export and
 * the lint flags.
 */
package com.dorletec.generator.ui.promote

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.AiKeyStore
import app.core.AiProvider
import app.core.ApiConfig
import app.core.ListingLint
import app.core.PromoteProfile
import app.core.PromoteStore
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.ui.promote.PromoteTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.AiStandIn

@RunWith(RobolectricTestRunner::class)
class ListingWriterTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, started before
     * setUp runs.
     */
    private val server = AiStandIn().apply { start() }
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val pkg = "com.bloom.diary"

    @Before fun setUp() {
        // The base URL and the providers URL both point at this server.
        ApiConfig.baseUrl = server.url; ApiConfig.aiProvidersUrl = server.url
        AiKeyStore.of(ctx).setActiveProvider(AiProvider.APPMINT)
        PromoteStore(ctx).saveProfile(PromoteProfile.createNew("Bloom Diary", pkg, "A calm journal for plants."))
    }
    /**
     * Both URLs go back to null so later tests do not reach a closed server.
     */
    @After fun stop() { server.close(); ApiConfig.baseUrl = null; ApiConfig.aiProvidersUrl = null }

    /**
     * PromoteBaseActivity.intent carries the package the screen edits.
     */
    private fun open(): ListingWriterActivity = Robolectric.buildActivity(ListingWriterActivity::class.java,
        PromoteBaseActivity.intent(ctx, ListingWriterActivity::class.java, pkg)).setup().get()

    /**
     * first throws if no EditText has this hint, failing the test.
     */
    private fun field(a: ListingWriterActivity, hint: String) =
        allViews(a.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }

    private fun shownTexts(root: android.view.View) = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun writeAListingWithTheAi() {
        val a = open()
        field(a, "Features, audience, what makes it different…").setText("Water reminders\nGrowth photos")
        // Tapping opens a cost confirmation; no request is sent yet.
        viewWithText(a.window.decorView, "Write with AI").performClick()
        // The cost is confirmed first.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button accepts the cost and starts the request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The reply arrives later, so the test waits until Title is filled.
        waitFor { field(a, "Title").text.isNotEmpty() }
        // The stand-in answers with the request's own text, whose reply form carries the app name.
        assertEquals("Bloom Diary", field(a, "Title").text.toString())
        // The server holds one balance, at 99 after this one paid request.
        assertEquals(99, server.balances.values.single())
        // The AI result is also saved to the store, not only shown.
        assertEquals("Bloom Diary", PromoteStore(ctx).getListing(pkg)!!.title)

        // Typing alone saves the field; there is no save tap.
        field(a, "Short description").setText("Log watering and watch your plants grow.")
        // Every edit is kept, with the checklist's copy.
        assertEquals("Log watering and watch your plants grow.", PromoteStore(ctx).getChecklist(pkg).shortDescription)
    }

    @Test
    fun exportTheListingAsTxt() {
        val a = open()
        field(a, "Title").setText("Bloom Diary")
        field(a, "Short description").setText("Log watering and watch your plants grow.")
        // The export writes the text file first and then fails at the shared-storage copy.
        viewWithText(a.window.decorView, "Export .txt").performClick()
        // The text is written to the app's promote folder; the MediaStore copy then stops under
        // Robolectric (FileDescriptorInterceptor) and ends in the generic error dialog.
        val txt = PromoteStore(ctx).getPackageFile(pkg, "store-listing.txt")
        // getLatestDialog is null until a dialog appears; the ?. chain and orEmpty make the check
        // false instead of throwing.
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.let { shownTexts(it) }.orEmpty()
            .contains("Something went wrong. Please try again.") }
        // The file opens with a "== name — locale ==" header, then one "Label: value" line per
        // field.
        assertTrue(txt.readText().startsWith("== Bloom Diary — en-US ==\nTitle: Bloom Diary\n" +
            "Short description: Log watering and watch your plants grow.\n"))
    }

    @Test
    fun aListingOverTheLimitsIsFlagged() {
        val a = open()
        // The title is 35 characters, over the 30 limit, hence "35/30".
        field(a, "Title").setText("Bloom Diary: The Best Plant Journal")
        field(a, "Short description").setText("FREE plant care!!! Download now")
        val shown = shownTexts(a.window.decorView)
        assertTrue(shown.contains("35/30"))
        assertTrue(shown.contains("Check before publishing"))
        assertTrue(shown.contains("• Title is over 30 characters"))
        assertTrue(shown.contains("• Title: no ranking claims (\"Best\")"))
        assertTrue(shown.contains("• Short description: no calls to action (\"Download now\")"))
        // The flagged fields are stored with the listing in TITLE, SHORT order.
        assertEquals(listOf(ListingLint.Field.TITLE, ListingLint.Field.SHORT),
            PromoteStore(ctx).getListing(pkg)!!.flaggedFields)
        // A clean listing passes.
        assertEquals(emptyList<ListingLint.Issue>(), ListingLint.lint("Bloom Diary", "Log watering and watch plants grow.",
            "Bloom Diary keeps a calm record of every plant."))
    }
}
