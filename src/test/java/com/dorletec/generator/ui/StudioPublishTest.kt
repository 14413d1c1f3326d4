package com.dorletec.generator.ui

import android.content.Context
import android.widget.EditText
import app.core.AndroidLikeHttp
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.waitFor
import app.core.HostTestSupport.shownDialogTexts
import app.core.HostTestSupport.tapInDialog
import com.dorletec.generator.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.GitHubStandIn
import standin.SiteHostingStandIn

/** The studio publishes its project as a new site, and the publish sheet's GitHub sync keeps the repo on the session. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StudioPublishTest : AiStudioTestBase() {
    private val host = SiteHostingStandIn().apply { start() }
    private val github = GitHubStandIn(login = "octo", token = "ghp_secret123").apply { start() }

    @Before fun route() {
        AndroidLikeHttp.install()
        ApiConfig.sitesBaseUrl = host.url
        ApiConfig.githubApiUrl = github.url
        ApiConfig.githubWebUrl = github.url
        app.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", "dev-studio-1").commit()
    }

    @After fun stopHosts() { host.close(); github.close() }

    private fun tap(text: String) { tapInDialog(text); HostTestSupport.idle() }
    private fun closeDialogs() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    /** Home → AI studio, where the stand-in AI builds a one-page shop. */
    private fun builtShop(): AiAppCreationActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        allViews(home.window.decorView).single { it.tag == "ai_studio" }.performClick()
        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        send(studio, "Make a shop\ntool:write_file {\"path\":\"index.html\",\"content\":\"<h1>Shop</h1>\"}\ntool:done {\"summary\":\"Built\"}")
        idleStudio(studio)
        return studio
    }

    private fun backend(studio: AiAppCreationActivity, action: String) {
        studio.findViewById<android.view.View>(R.id.ai_backend).performClick()
        tap(action)
    }

    private fun publishSheet(studio: AiAppCreationActivity) {
        backend(studio, "Publish as a web site")
        waitFor("publish form") { "Publish" in shownDialogTexts() }
    }

    private fun siteName(name: String) {
        val sheet = ShadowDialog.getShownDialogs().last { it.isShowing && "Publish" in texts(it.window!!.decorView) }
        allViews(sheet.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
    }

    @Test
    fun publishingPutsTheProjectOnTheHostAndListsItUnderHostedSites() {
        val studio = builtShop()
        publishSheet(studio)
        siteName("shop")
        tap("Publish")
        waitFor("published") { "Published" in shownDialogTexts() }

        val site = host.sites.getValue(store.getSessions().single().id)
        assertEquals("Make a shop", site.appName)
        assertTrue(String(site.files.getValue("index.html")).contains("<h1>Shop</h1>"))

        closeDialogs()
        backend(studio, "Hosted sites")
        waitFor("site list") { "Open ${host.host(site)}" in shownDialogTexts() }
        assertTrue(shownDialogTexts().contains("Make a shop"))
    }

    @Test
    fun githubSyncAsksForATokenThenKeepsTheRepoOnTheSessionAndASecondSyncUpdatesIt() {
        val studio = builtShop()
        publishSheet(studio)
        tap("Send to GitHub")
        // No token yet: the sync asks for one, and the token dialog stores it.
        waitFor("connect prompt") { "Connect GitHub" in shownDialogTexts() }
        tap("Connect")
        val tokenDialog = ShadowDialog.getShownDialogs().last { it.isShowing && "Save token" in texts(it.window!!.decorView) }
        allViews(tokenDialog.window!!.decorView).filterIsInstance<EditText>().single().setText("ghp_secret123")
        tap("Save token")
        waitFor("connected") { "Connected as octo" in shownDialogTexts() }
        tokenDialog.dismiss()

        tap("Send to GitHub")
        waitFor("sent") { "Sent to GitHub" in shownDialogTexts() }
        val repo = store.getSessions().single().githubRepo!!
        assertEquals(setOf(repo), github.repos.keys)
        assertEquals(mapOf("index.html" to "<h1>Shop</h1>"), github.filesOnMain(repo) - "README.md")

        closeDialogs()
        send(studio, "Say hello\ntool:apply_edit {\"path\":\"index.html\",\"old_text\":\"Shop\",\"new_text\":\"Hello\"}\ntool:done {\"summary\":\"Edited\"}")
        idleStudio(studio)
        publishSheet(studio)
        tap("Send to GitHub")
        waitFor("sent again") { "Sent to GitHub" in shownDialogTexts() }
        assertEquals(setOf(repo), github.repos.keys)
        assertEquals("<h1>Hello</h1>", github.filesOnMain(repo)["index.html"])
        assertEquals(repo, store.getSessions().single().githubRepo)
    }
}
