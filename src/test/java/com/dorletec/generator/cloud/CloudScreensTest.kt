package com.dorletec.generator.cloud

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.HomeActivity
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CloudStandIn
import standin.GoogleSignInStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CloudScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp; tests use it both to seed server data and to check what the screens sent.
     */
    private lateinit var cloud: CloudStandIn

    @Before fun setUp() {
        // Points CloudGate at this test's server and gives CloudSession a plain preference file,
        // since encrypted preferences cannot be built under Robolectric.
        cloud = CloudTestSupport.start(ctx)
        // Clears the WorkManager the process already holds, so that initialize on the next line
        // can install a new one for this test.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        // The executor drops every runnable, so work the screens enqueue stays queued and never
        // runs during these tests.
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executor { }).build())
    }
    /**
     * Closes this test's server and drops the preference object CloudSession was handed in setUp.
     */
    @After fun tearDown() { cloud.close(); CloudSession.cachedPrefs = null }

    // ---- helpers ------------------------------------------------------------------------------

    private fun call(method: String, path: String, token: String, body: ByteArray? = null): Int {
        // Opens a raw connection rather than going through CloudApi, so seeding the server does
        // not depend on the client code under test.
        val c = URL(cloud.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        // A body is written only when one is given; calls without one send no content.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        // Reading responseCode sends the request; only the status is kept, and the response body
        // is never read.
        return c.responseCode.also { c.disconnect() }
    }

    /** Another phone of the account backs up an app: its file blob, then the commit. */
    private fun backedUpElsewhere(token: String, localId: String, name: String, text: String) {
        val bytes = text.toByteArray()
        // The blob address is the lowercase hex SHA-256 of the content: 32 digest bytes become 64
        // characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The blob is stored before the commit, so the manifest below refers to content the server
        // already holds.
        assertEquals(200, call("PUT", "/v1/blobs/$sha", token, bytes))
        // The manifest lists a single index.html with its hash and size; "<p>shop</p>" is 11
        // bytes, which is the "11 B" the app list shows later.
        val manifest = JSONObject().put("files", JSONObject().put("index.html", JSONObject().put("sha256", sha).put("size", bytes.size)))
        val commit = JSONObject().put("name", name).put("kind", "web").put("manifest", manifest)
        // Each commit under the same local id adds a version of that app, which the restore test
        // relies on.
        assertEquals(200, call("POST", "/v1/apps/$localId/commit", token, commit.toString().toByteArray()))
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist before the
     * test looks for them.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** Taps the control (or the row holding it) labelled [text]. */
    private fun tapText(a: Activity, text: String) {
        // Takes the first shown TextView whose text matches exactly and that is clickable itself
        // or sits in a clickable parent; the parent is read only when the label itself is not
        // clickable.
        val label = allViews(a.window.decorView).firstOrNull {
            it is TextView && it.text.toString() == text && it.isShown && (it.isClickable || (it.parent as View).isClickable)
        } ?: throw AssertionError("no \"$text\" to tap in ${texts(a.window.decorView)}")
        (if (label.isClickable) label else label.parent as View).performClick()
        HostTestSupport.idle()
    }

    /**
     * Matches an input by its exact hint and takes the first one; a missing field fails with all
     * screen texts in the message.
     */
    private fun field(a: Activity, hint: String): EditText =
        allViews(a.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field \"$hint\" in ${texts(a.window.decorView)}")

    /**
     * Acts on the most recently shown dialog, which must be an AlertDialog or the cast throws;
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private fun dialogButton(which: Int) {
        (HostTestSupport.latestDialog() as AlertDialog).getButton(which).performClick()
        HostTestSupport.idle()
    }

    /**
     * An exact match on one whole text; checks on partial texts use startsWith on texts(...)
     * instead.
     */
    private fun shows(a: Activity, text: String) = texts(a.window.decorView).contains(text)

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    fun homeOpensTheCloudAndMyCloudListsTheBackedUpApps() {
        val acct = CloudTestSupport.signIn(ctx)
        backedUpElsewhere(acct.token, "web:w1", "Shop", "<p>shop</p>")

        val home = open(HomeActivity::class.java)
        // single() fails unless exactly one view carries the "cloud" tag.
        allViews(home.window.decorView).single { it.tag == "cloud" }.performClick()
        // Robolectric only records the started intent, so the cloud screen is built separately on
        // the next line.
        assertEquals(CloudActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        val screen = open(CloudActivity::class.java)
        // The first visit of this account says what the cloud keeps.
        assertTrue(HostTestSupport.dialogTexts().contains("Welcome to the cloud"))
        // Dismisses the welcome dialog; the plan line is then checked against the account's free
        // plan.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the plan line") { shows(screen, "Plan: Free") }
        tapText(screen, "My cloud")
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MyCloudActivity::class.java.name, next.component!!.className)

        // Built from the recorded intent, so MyCloudActivity receives whatever CloudActivity put
        // into it.
        val myCloud = Robolectric.buildActivity(MyCloudActivity::class.java, next).setup().get()
        waitFor("the app list") { shows(myCloud, "Shop") }
        // The update time varies between runs, so only the size part is matched exactly.
        assertTrue(texts(myCloud.window.decorView).any { it.startsWith("11 B · updated ") })

        // Bringing the cloud copy onto the phone stops at the blanked record key in
        // CloudProjectImporter.importCloudProject (hidden text): the copy is refused as unreadable.
        tapText(myCloud, "Open on phone")
        waitFor("the import answer") { HostTestSupport.dialogTexts().any { it.startsWith("Could not bring Shop to your phone") } }
    }

    @Test
    fun restoreAnOlderVersionFromMyCloud() {
        val acct = CloudTestSupport.signIn(ctx)
        backedUpElsewhere(acct.token, "web:w1", "Shop", "<p>shop v1</p>")
        // A second commit for the same local id gives the app two versions.
        backedUpElsewhere(acct.token, "web:w1", "Shop", "<p>shop v2</p>")
        val myCloud = open(MyCloudActivity::class.java)
        waitFor("the app list") { shows(myCloud, "Shop") }
        tapText(myCloud, "Versions")
        waitFor("the versions list") { HostTestSupport.dialogTexts().contains("Versions") }
        // The newest version is left out; the older one is offered.
        val list = (HostTestSupport.latestDialog() as AlertDialog).listView
        assertEquals(1, list.adapter.count)
        // Picks the only entry, the older version, and the positive button confirms the restore.
        list.performItemClick(null, 0, 0L)
        HostTestSupport.idle()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // The restored copy goes through CloudProjectImporter, which stops at the blanked record key
        // (hidden text): the copy is refused as unreadable.
        waitFor("the restore answer") { HostTestSupport.dialogTexts().any { it.startsWith("Could not bring Shop to your phone") } }
        // The server log proves the restore request reached a versions path ending in /restore.
        assertTrue(cloud.log.any { it.contains("/versions/") && it.endsWith("/restore") })
    }

    @Test
    fun removingAnAppFromTheCloudAsksFirst() {
        val acct = CloudTestSupport.signIn(ctx)
        backedUpElsewhere(acct.token, "web:w1", "Shop", "<p>shop</p>")
        val myCloud = open(MyCloudActivity::class.java)
        waitFor("the app list") { shows(myCloud, "Shop") }

        tapText(myCloud, "Remove from cloud")
        assertTrue(HostTestSupport.dialogTexts().contains("Remove Shop from the cloud?"))
        // Cancelling leaves the server copy in place, as the count on the next line shows.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, cloud.appsOf(acct.userId).size)

        // The question is asked again on each tap; this time it is confirmed.
        tapText(myCloud, "Remove from cloud")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the empty list") { shows(myCloud, "No apps in your cloud yet.") }
        assertTrue(cloud.appsOf(acct.userId).isEmpty())
        // The app is unlinked from the cloud; CloudProjects keeps no state that holds only phone
        // defaults, so the phone-copy-removed mark is not stored with it.
        val state = CloudProjects.getState(ctx, "web:w1")
        assertEquals(CloudRules.Location.PHONE, state.location)
        assertNull(state.cloudId)
    }

    @Test
    fun createATeamInviteShareAnAppAndChangeAMembersRole() {
        // Signing this account in first creates it on the server, so the invite below can reach
        // it; the next sign-in makes the other account the phone's session.
        val bob = CloudSession.signIn(ctx, GoogleSignInStandIn.idTokenFor("bob@example.com", "Bob"))
        val ada = CloudTestSupport.signIn(ctx)
        // Teams come with paid plans; only test code gives Ada one.
        cloud.accountByEmail("ada@example.com")!!.plan = "starter"
        backedUpElsewhere(ada.token, "web:w1", "Shop", "<p>shop</p>")

        val teams = open(TeamsActivity::class.java)
        waitFor("the create form") { shows(teams, "Create a team") }
        field(teams, "Team name").setText("Studio A")
        tapText(teams, "Create")
        // A new team lists only its creator, so the count is 1.
        waitFor("the team card") { shows(teams, "Members (1)") }
        assertEquals(listOf("Studio A"), cloud.teams.values.map { it.name })

        field(teams, "Email address").setText("bob@example.com")
        tapText(teams, "Send invite")
        waitFor("the pending invite") { texts(teams.window.decorView).any { it.startsWith("Invited: bob@example.com") } }
        val team = cloud.teams.values.single()
        // An invite sent without picking a role is stored with the editor role.
        assertEquals("editor", team.invites.single().getString("role"))
        // Ada shares her cloud app into the team.
        tapText(teams, "Share an app")
        (HostTestSupport.latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        waitFor("the shared app") { shows(teams, "Apps (1)") && shows(teams, "Shop") }

        // Bob accepts on his phone and sees the team's shared app.
        CloudTestSupport.signIn(ctx, "bob@example.com", "Bob")
        val bobs = open(TeamsActivity::class.java)
        waitFor("Bob's invite") { shows(bobs, "Accept") }
        tapText(bobs, "Accept")
        // Waits for both the server membership and the shared app on this account's screen.
        waitFor("the joined team") { team.members[bob.userId] == "editor" && shows(bobs, "Shop") }

        // The default arguments sign the team owner back in.
        CloudTestSupport.signIn(ctx)
        // A new activity is built so the team loads as the owner sees it.
        val again = Robolectric.buildActivity(TeamsActivity::class.java).setup().get()
        waitFor("Bob's row") { allViews(again.window.decorView).any { it.contentDescription == "Options for Bob" } }
        allViews(again.window.decorView).single { it.contentDescription == "Options for Bob" }.performClick()
        HostTestSupport.idle()
        val menu = HostTestSupport.latestDialog() as AlertDialog
        // Owner on an editor: admin, viewer, then remove.
        assertEquals(3, menu.listView.adapter.count)
        // Position 1 is viewer in the admin, viewer, remove order.
        menu.listView.performItemClick(null, 1, 1L)
        waitFor("the new role") { team.members[bob.userId] == "viewer" }
        // Changing a member's role leaves the owner's role as it was.
        assertEquals("owner", team.members[ada.userId])
    }

    @Test
    fun cloudPlansStayUnpaidWithNoStore() {
        CloudTestSupport.signIn(ctx)
        val plans = open(CloudPlansActivity::class.java)
        waitFor("the plan cards") { shows(plans, "Studio") }
        assertTrue(shows(plans, "Google Play billing is not available on this device."))
        listOf("Free", "Starter", "Pro", "Storage pack: 50 MB").forEach { assertTrue(it, shows(plans, it)) }
        // With no store there is no offer to buy, and the account keeps the free plan.
        assertFalse(texts(plans.window.decorView).any { it.startsWith("Subscribe") })
        // The plan stored on the server is still free after opening the plans screen.
        assertEquals("free", cloud.accountByEmail("ada@example.com")!!.plan)
        assertTrue(shows(plans, "Current"))
        tapText(plans, "See how we compare")
        assertEquals(CloudCompareActivity::class.java.name, shadowOf(plans).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingTheCloudAccountNeedsTheTypedWord() {
        CloudTestSupport.signIn(ctx)
        // Marking the account as welcomed keeps the welcome dialog away, so the latest dialog
        // below is the delete dialog.
        CloudProjects.addWelcomedUser(ctx, CloudSession.loadAccount(ctx)!!.userId)
        val screen = open(CloudActivity::class.java)
        tapText(screen, "Delete cloud account")
        val dialog = HostTestSupport.latestDialog() as AlertDialog
        val delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val field = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        assertFalse(delete.isEnabled)
        field.setText("delete")
        // The lowercase word leaves the button off.
        assertFalse(delete.isEnabled)
        field.setText(" DELETE ")
        // The word with spaces around it turns the button on, so the check ignores surrounding
        // spaces but not letter case.
        assertTrue(delete.isEnabled)
        delete.performClick()
        waitFor("the signed-out screen") { shows(screen, "Sign in with Google") }
        // The server has no accounts left, and the phone is signed out.
        assertTrue(cloud.accounts.isEmpty())
        assertFalse(CloudSession.isSignedIn(ctx))
    }

    @Test
    fun backUpWalletMovesThePhonesCreditsIntoTheAccountsWallet() {
        val acct = CloudTestSupport.signIn(ctx)
        // Marking the account as welcomed keeps the welcome dialog away, so the latest dialog is
        // the backup question.
        CloudProjects.addWelcomedUser(ctx, acct.userId)
        cloud.balances[CloudWallet.deviceId(ctx)] = 30   // credits this phone's own wallet holds
        val screen = open(CloudActivity::class.java)
        tapText(screen, "Back up wallet")
        assertTrue(HostTestSupport.dialogTexts().contains("Back up this phone's wallet to your cloud account?"))
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the backup answer") { HostTestSupport.dialogTexts().contains("30 credits were added to your wallet.") }
        val wallet = cloud.accountByEmail("ada@example.com")!!.walletId
        // The whole phone balance moves: the phone's wallet goes to 0 and the account's wallet
        // goes from nothing to 30.
        assertEquals(mapOf(CloudWallet.deviceId(ctx) to 0, wallet to 30), cloud.balances)
        // The phone's cached credit count now shows the account wallet's 30.
        assertEquals(30, LocalStorageManager(ctx).getCachedAiCredits())
    }

    // ---- rules and error paths ----------------------------------------------------------------

    @Test
    fun signedOutTheCloudScreensShowSignInOrClose() {
        val screen = open(CloudActivity::class.java)
        assertTrue(shows(screen, "Sign in with Google"))
        // With no account, My cloud and Teams finish as soon as they are set up.
        assertTrue(open(MyCloudActivity::class.java).isFinishing)
        assertTrue(open(TeamsActivity::class.java).isFinishing)
        val plans = open(CloudPlansActivity::class.java)
        assertTrue(plans.isFinishing)
        // The plans screen finishes and sends the user to the cloud screen to sign in.
        assertEquals(CloudActivity::class.java.name, shadowOf(plans).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineMyCloudShowsTheCachedAppsUnderTheError() {
        val acct = CloudTestSupport.signIn(ctx)
        backedUpElsewhere(acct.token, "web:w1", "Shop", "<p>shop</p>")
        CloudApi(ctx).getMe(acct.token) // cached, as an earlier visit leaves it
        // With the server closed, every request the screen makes fails.
        cloud.close()
        val myCloud = open(MyCloudActivity::class.java)
        waitFor("the error card") { shows(myCloud, "Try again") }
        // The app list kept from before still shows under the error card.
        assertTrue(shows(myCloud, "Shop"))
    }

    @Test
    fun playPurchasesBindOnlyToThisAccountOnce() {
        val owned = listOf(
            CloudRules.OwnedPurchase(listOf("appmint_cloud_pro"), "t1", purchased = true, accountId = "u1", acknowledged = false),
            CloudRules.OwnedPurchase(listOf("appmint_cloud_pro"), "t2", purchased = true, accountId = "u2", acknowledged = false),
            CloudRules.OwnedPurchase(listOf("appmint_cloud_starter"), "t3", purchased = false, accountId = "u1", acknowledged = false),
            CloudRules.OwnedPurchase(listOf("coins_100"), "t4", purchased = true, accountId = "u1", acknowledged = false),
            CloudRules.OwnedPurchase(listOf("appmint_cloud_studio"), "t5", purchased = true, accountId = "u1", acknowledged = true),
        )
        // Only t1 is bound: t2 belongs to u2, t3 is not purchased, t4's product is left out, and
        // t5 is acknowledged and its token already verified.
        assertEquals(listOf("t1" to "appmint_cloud_pro"), CloudRules.pendingBindings(owned, "u1", verifiedTokens = setOf("t5")))
        // Verifying needs a signed-in account; signed out it fails without a call.
        val result = BillingManager.PurchaseRestorer.verifyPurchase(ctx, "t1", "appmint_cloud_pro")
        assertTrue(result is BillingManager.PurchaseResult.Failure)
        // The empty log shows the failure happened before any request was sent.
        assertTrue(cloud.log.isEmpty())
    }
}
