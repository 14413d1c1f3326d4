/*
 * Drives the Supabase connection flow under Robolectric against the local server `sb`. The server
 * is started when the class is built and closed after each test. Before each test, ApiConfig is
 * pointed at that server and the AiKeyStore singleton is rebuilt, and each test ends by reading
 * what the store holds. signInInBrowser fetches the authorize URL that OAuthClient builds and
 * takes the redirect from the server's JSON reply. launchCallback feeds that redirect to
 * SupabaseOAuthCallbackActivity as a VIEW intent. The last test skips the callback and drives the
 * in-app chooser: pasted keys and the browser sign-in.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.core.AiKeyStore
import app.core.AndroidLikeHttp
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.OAuthClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.SupabaseStandIn
import java.net.URL

/** Connecting a Supabase project through the OAuth redirect: code exchange → project list → pick. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SupabaseConnectTest {
    /**
     * The initializer starts the server when the class is built, and JUnit builds a fresh instance
     * for each test method, so every test gets its own server with an empty project list.
     */
    private val sb = SupabaseStandIn().apply { start() }
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the current test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var keys: AiKeyStore

    @Before fun setUp() {
        AndroidLikeHttp.install()
        ApiConfig.supabaseApiUrl = sb.url
        ApiConfig.baseUrl = sb.url
        // Clearing the cached "instance" field makes getInstance build a new store, so keys saved
        // by an earlier test cannot make a later one pass.
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
        keys = AiKeyStore.getInstance(ctx)
    }

    /**
     * Both URLs go back to null so nothing after this test keeps calling a server that is already
     * closed.
     */
    @After fun stop() {
        sb.close(); ApiConfig.supabaseApiUrl = null; ApiConfig.baseUrl = null
    }

    /** Opens the authorize page as the browser would and returns the redirect it ends on. */
    private fun signInInBrowser(): Uri {
        // Only the intent's data URI is used: instead of starting a browser, the authorize URL is
        // read directly, and the server answers with JSON whose "redirect" field holds the
        // callback URI.
        val authorize = OAuthClient(ctx).buildIntent().data!!
        val answer = JSONObject(URL(authorize.toString()).readText())
        return Uri.parse(answer.getString("redirect"))
    }

    /**
     * setup() runs create, start and resume, so the callback starts handling the URI at once; its
     * network work finishes later, which is why the tests poll with waitFor.
     */
    private fun launchCallback(data: Uri): SupabaseOAuthCallbackActivity {
        val activity = Robolectric.buildActivity(SupabaseOAuthCallbackActivity::class.java,
            Intent(Intent.ACTION_VIEW, data)).setup().get()
        return activity
    }

    @Test
    fun singleProjectIsConnectedAfterTheCodeExchange() {
        val project = sb.addProject("shop")
        val activity = launchCallback(signInInBrowser())
        // nextStartedActivity hands each started intent out once, so the assertions run inside the
        // also block on the intent that ended the wait.
        HostTestSupport.waitFor("return") { shadowOf(activity).nextStartedActivity?.also { next ->
            assertEquals("com.dorletec.generator.ui.AiAppCreationActivity", next.component!!.className)
            assertTrue(next.getBooleanExtra(SupabaseOAuthCallbackActivity.EXTRA_FROM_OAUTH, false))
        } != null }
        // The stored URL is built from the project ref with the supabase.co host, not copied from
        // the server's answer.
        assertEquals("https://${project.ref}.supabase.co", keys.supabaseUrl)
        assertEquals(project.anonKey, keys.supabaseAnonKey)
        assertEquals(project.serviceKey, keys.serviceRoleKey)
        assertTrue(keys.isSupabaseReady())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("shop"))
    }

    @Test
    fun severalProjectsArePickedFromAList() {
        sb.addProject("blog")
        val shop = sb.addProject("shop")
        val activity = launchCallback(signInInBrowser())
        // With two projects no project is applied straight away; a picker dialog appears instead.
        HostTestSupport.waitFor("picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val items = shadowOf(picker).items.map { it.toString() }
        // The create entry always comes first, then the projects in the order they were added, so
        // index 2 picks "shop".
        assertEquals(listOf("+ Create a new project", "blog", "shop"), items)
        shadowOf(picker).clickOnItem(2)
        // The keys are applied in the background after the click, so the test waits for the anon
        // key before checking the URL.
        HostTestSupport.waitFor("applied") { keys.supabaseAnonKey == shop.anonKey }
        assertEquals("https://${shop.ref}.supabase.co", keys.supabaseUrl)
    }

    @Test
    fun aForeignStateOrAProviderErrorIsRefused() {
        sb.addProject("shop")
        // Called only to start a sign-in; its redirect is dropped, and a URI with a forged state
        // is delivered instead.
        signInInBrowser()
        launchCallback(Uri.parse("freewebtoapk://supabase-oauth?state=forged"))
        HostTestSupport.waitFor("error") { HostTestSupport.dialogTexts().any { it.startsWith("Could not finish the Supabase sign-in") } }
        // A provider error carries error and error_description. The description is
        // percent-decoded, and the dialog joins the two with a blank line: "access_denied", then
        // "User denied".
        launchCallback(Uri.parse("freewebtoapk://supabase-oauth?error=access_denied&error_description=User%20denied"))
        // Draining the main looper is enough here, because this error is shown without any network
        // round trip.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HostTestSupport.dialogTexts().toString(), "Supabase sign-in failed: access_denied\n\nUser denied" in HostTestSupport.dialogTexts())
        // Neither refused callback stored a project URL.
        assertNull(keys.supabaseUrl)
    }
    @Test
    fun chooserSavesPastedKeysOrStartsTheBrowserSignIn() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        SupabaseConnectFlow.show(home)
        // card finds the title text in the latest dialog and clicks its parent, so the click goes
        // to the view that contains the title.
        fun card(title: String) = (HostTestSupport.viewWithText(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, title).parent as android.view.View)
        card("Paste keys").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val fields = HostTestSupport.allViews(form.window!!.decorView).filterIsInstance<android.widget.EditText>()
        // A URL without a scheme is rejected: the form stays open and shows the error inline.
        fields[0].setText("xyz.supabase.co")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(form.isShowing)
        assertTrue("The project URL must start with https://" in HostTestSupport.texts(form.window!!.decorView))
        // The trailing slash is stripped when the URL is saved, as the next assertion shows.
        fields[0].setText("https://abcdefghijklmnopqrst.supabase.co/")
        // Fields are URL, service key and anon key, in that order. Saving without an anon key
        // stores the URL but leaves the status "Not connected".
        fields[1].setText("service-key")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("https://abcdefghijklmnopqrst.supabase.co", keys.supabaseUrl)
        assertEquals("Not connected", SupabaseConnectFlow.status(home).label)
        fields[2].setText("anon-key")
        SupabaseConnectFlow.show(home)
        card("Paste keys").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Only the anon field is filled in the reopened form, yet the save ends "Connected", so
        // the URL and service key saved before carry over.
        HostTestSupport.allViews(again.window!!.decorView).filterIsInstance<android.widget.EditText>()[2].setText("anon-key")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The label is "Connected" followed by the ref taken from the project host.
        assertEquals("Connected · abcdefghijklmnopqrst", SupabaseConnectFlow.status(home).label)

        SupabaseConnectFlow.show(home)
        card("Sign in with Supabase").performClick()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser is sent to the server's authorize path. The query is cut off because it
        // holds per-run values such as the state.
        assertEquals(sb.url + "/supabase/oauth/authorize", browser.data.toString().substringBefore('?'))
        // The state sent to the browser is the pending state kept in the store, which a later
        // callback has to match.
        assertEquals(keys.pendingOauthState, browser.data!!.getQueryParameter("state"))
    }
}
