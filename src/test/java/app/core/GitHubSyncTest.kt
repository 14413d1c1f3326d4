/*
 * Exercises GitHub sign-in and project syncing from HomeActivity against a local GitHub-like
 * server. connectWithToken drives the real token dialog. RepoPublisher then creates or updates a
 * repository, and the tests read the resulting branch, files and commits from the server's
 * in-memory repos. Network work runs in the background, so each step waits on dialog text or
 * toasts through HostTestSupport.waitFor before asserting. route() redirects every GitHub URL to
 * the server and clears the cached AiKeyStore, so a token saved in one test cannot leak into the
 * next.
 */
package app.core

import android.widget.EditText
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.dialogTexts
import app.core.HostTestSupport.latestDialog
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.GitHubStandIn

@RunWith(RobolectricTestRunner::class)
class GitHubSyncTest {

    /**
     * The server accepts only the token it was built with, for the login "octo", and uses the
     * given client id for the device flow.
     */
    private val github = GitHubStandIn(login = "octo", token = "ghp_secret123", clientId = "Iv1.test").apply { start() }

    @Before fun route() {
        AndroidLikeHttp.install()
        ApiConfig.githubApiUrl = github.url
        ApiConfig.githubWebUrl = github.url
        // The client id starts blank. Only the device-flow test sets one, and stop() blanks it
        // again afterwards.
        ApiConfig.githubClientId = ""
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
    }

    @After fun stop() {
        github.close()
        ApiConfig.githubClientId = ""
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** The user pastes a token in the GitHub dialog and saves it. */
    private fun connectWithToken(home: HomeActivity, token: String): android.app.Dialog {
        TokenLoginUi.showTokenDialog(home)
        val sheet = latestDialog()!!
        // single() fails the test unless the dialog has exactly one text field.
        val input = allViews(sheet.window!!.decorView).filterIsInstance<EditText>().single()
        input.setText(token)
        viewWithText(sheet.window!!.decorView, "Save token").performClick()
        // The dialog is returned so callers can watch it change to the connected state.
        return sheet
    }

    @Test
    fun projectIsSentToANewRepoThatHoldsItsFiles() {
        val home = home()
        val sheet = connectWithToken(home, "ghp_secret123")
        waitFor("connected") { "Connected as octo" in HostTestSupport.texts(sheet.window!!.decorView) }

        var resolved: String? = null
        val files = mapOf("index.html" to "<h1>Shop</h1>", "/src/app.js" to "console.log('hi')")
        // A null repository means a new one is created. "My Shop" becomes the lower-case,
        // hyphenated slug in octo/appmint-my-shop.
        RepoPublisher.publishToRepo(home, "My Shop", null, files, "First sync") { resolved = it }
        waitFor("result dialog") { "Sent to GitHub" in dialogTexts() }

        assertEquals("octo/appmint-my-shop", resolved)
        assertTrue(dialogTexts().contains("Your project is now in octo/appmint-my-shop."))
        val onMain = github.filesOnMain("octo/appmint-my-shop")
        // The leading slash of "/src/app.js" is dropped, and a README.md the test did not send is
        // added to main.
        assertEquals(setOf("index.html", "src/app.js", "README.md"), onMain.keys)
        assertEquals("<h1>Shop</h1>", onMain["index.html"])
        assertTrue(github.repos.getValue("octo/appmint-my-shop").private)
    }

    @Test
    fun aSecondSyncMirrorsTheDeviceAndDropsRemovedFiles() {
        val home = home()
        val sheet = connectWithToken(home, "ghp_secret123")
        waitFor("connected") { "Connected as octo" in HostTestSupport.texts(sheet.window!!.decorView) }
        RepoPublisher.publishToRepo(home, "Shop", null, mapOf("a.txt" to "1", "b.txt" to "2"), "one") {}
        waitFor("first sync") { "Sent to GitHub" in dialogTexts() }

        // Dismissing the first result dialog makes the next wait react to the second sync's
        // dialog, not the old one.
        latestDialog()!!.dismiss()
        RepoPublisher.publishToRepo(home, "Shop", "octo/appmint-shop", mapOf("a.txt" to "1 changed"), "two") {}
        waitFor("second sync") { "Sent to GitHub" in dialogTexts() }

        // README.md is set aside, so only the device's files are compared: b.txt is gone and a.txt
        // holds its new text.
        assertEquals(mapOf("a.txt" to "1 changed"), github.filesOnMain("octo/appmint-shop") - "README.md")
        val repo = github.repos.getValue("octo/appmint-shop")
        val tip = repo.refs.getValue("refs/heads/main")
        // The new tip commit has exactly one parent, so history continues from the first sync
        // instead of being replaced.
        assertEquals("the second commit is parented on the first", 1, repo.commits.getValue(tip).second.size)
    }

    @Test
    fun aRejectedTokenIsNotStoredAndSendingAsksToConnect() {
        val home = home()
        connectWithToken(home, "ghp_wrong")
        // The 401 from the server is shown in a toast, and the rejected token is then checked not
        // to have been saved.
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.contains("401") == true }
        assertNull(AiKeyStore.getInstance(home).githubToken)

        RepoPublisher.publishToRepo(home, "Shop", null, mapOf("a.txt" to "1"), "x") {}
        // A single idle is enough here because, with no token, publishing prompts locally instead
        // of making a network call.
        HostTestSupport.idle()
        assertTrue(dialogTexts().contains("Connect GitHub"))
        assertFalse(github.log.any { it.startsWith("POST /user/repos") })
    }

    @Test
    fun deviceFlowSignsInOnceTheCodeIsApprovedOnGitHub() {
        ApiConfig.githubClientId = "Iv1.test"
        val home = home()
        TokenLoginUi.showTokenDialog(home)
        viewWithText(latestDialog()!!.window!!.decorView, "Sign in with GitHub").performClick()
        waitFor("code dialog") { "Enter this code on GitHub: WDJB-MJHT" in dialogTexts() }

        // Marks the pending device code as approved on the server. The app's polling then receives
        // the server's token and stores it.
        github.approvePendingCode()
        waitFor("connected") { "Connected as octo" in dialogTexts() }
        assertEquals("ghp_secret123", AiKeyStore.getInstance(home).githubToken)
    }
}
