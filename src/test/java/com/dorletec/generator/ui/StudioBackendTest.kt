package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.Switch
import app.core.AiProvider
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.allViews
import app.core.HostTestSupport.texts
import app.core.HostTestSupport.viewWithText
import app.core.HostTestSupport.waitFor
import app.core.SupabaseDeployer
import app.core.SupabaseTestBase
import com.dorletec.generator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The studio's Backend panel: connector forms, project switch, database check and RLS repair. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StudioBackendTest : SupabaseTestBase("dev-conn-1") {

    private fun studio(): AiAppCreationActivity =
        Robolectric.buildActivity(AiAppCreationActivity::class.java, Intent(ctx, AiAppCreationActivity::class.java)).setup().get()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun clickInDialog(text: String) { viewWithText(dialog().window!!.decorView, text).performClick(); HostTestSupport.idle() }

    /** Backend → "Payments and connectors" → [name]: the connector's form. */
    private fun openConnector(s: AiAppCreationActivity, name: String): AlertDialog {
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        clickInDialog("Payments and connectors")
        val list = dialog()
        shadowOf(list).clickOnItem((0 until list.listView.adapter.count).first { list.listView.adapter.getItem(it) == name })
        HostTestSupport.idle()
        return dialog()
    }

    private fun fields(d: AlertDialog) = allViews(d.window!!.decorView).filterIsInstance<EditText>()

    @Test
    fun razorpaySavedFromItsFormIsStoredAndItsFunctionsDeploy() {
        providers.acceptPair("razorpay", "rzp_test_good", "secret-1")
        val s = studio()
        val form = openConnector(s, "Razorpay")
        fields(form)[0].setText("rzp_test_good")
        fields(form)[1].setText("secret-1")
        allViews(form.window!!.decorView).filterIsInstance<Switch>().single().isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deploy") { ShadowToast.getTextOfLatestToast().orEmpty().contains("deploy") }
        assertEquals("Razorpay deployed to your backend.", ShadowToast.getTextOfLatestToast())
        assertEquals("rzp_test_good", keys.getRazorpayKeyId())
        assertTrue(keys.isRazorpayEnabled())
        assertEquals(setOf("razorpay-create-order", "razorpay-verify"), project.functions.keys)
        assertEquals("rzp_test_good", project.secrets["RAZORPAY_KEY_ID"])
    }

    @Test
    fun unknownKeysAreRefusedAndTheEarlierSettingsStay() {
        keys.setPaystackSecretKey("sk_test_old")
        val s = studio()
        val form = openConnector(s, "Paystack")
        fields(form)[1].setText("sk_test_unknown")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Invalid key" }
        assertEquals("sk_test_old", keys.getPaystackSecretKey())

        // A webhook whose endpoint refuses the test event is saved only through "Save anyway".
        val hook = openConnector(s, "Webhooks")
        fields(hook)[1].setText("https://hooks.zapier.com/hooks/catch/1/abc")
        hook.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("save anyway") { dialog().isShowing && HostTestSupport.dialogTexts().contains("Webhook test failed") }
        assertTrue(keys.getWebhookTargets().isEmpty())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostTestSupport.idle()
        assertEquals("https://hooks.zapier.com/hooks/catch/1/abc", keys.getWebhookTargets()["default"])
        assertEquals("\"default\" saved without a successful test.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stripeKeySavesAndSetsUpFunctionsSecretsAndTheEntitlementsTable() {
        providers.accept("stripe", "sk_test_good1")
        val s = studio()
        val form = openConnector(s, "Stripe")
        fields(form)[0].setText("pk_test_1")
        fields(form)[1].setText("sk_test_good1")
        allViews(form.window!!.decorView).filterIsInstance<Switch>().single().isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("stripe setup") { ShadowToast.getTextOfLatestToast() == "Stripe payments are set up on your backend." }
        assertEquals("acct_standin", keys.stripeAccountId)
        assertEquals(setOf("create-checkout", "stripe-webhook", "verify-session"), project.functions.keys)
        assertEquals("sk_test_good1", project.secrets["STRIPE_SECRET_KEY"])
        assertEquals(1, sb.query(project, "select 1 from information_schema.tables where table_name = 'entitlements'").length())
    }

    @Test
    fun googleSheetsSavesTheServiceAccountAfterTheSheetCheckAndDeploys() {
        val pair = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(pair.private.encoded) + "\n-----END PRIVATE KEY-----\n"
        val email = "bot@proj.iam.gserviceaccount.com"
        providers.accept("google", email)
        val s = studio()
        val form = openConnector(s, "Google Sheets")
        fields(form)[0].setText("{}")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("json refused") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("No client_email") }

        val again = openConnector(s, "Google Sheets")
        fields(again)[0].setText(org.json.JSONObject().put("client_email", email).put("private_key", pem).toString())
        fields(again)[1].setText("sheet-123")
        allViews(again.window!!.decorView).filterIsInstance<Switch>().single().isChecked = true
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deploy") { ShadowToast.getTextOfLatestToast().orEmpty().contains("deploy") }
        assertEquals("Google Sheets deployed to your backend.", ShadowToast.getTextOfLatestToast())
        assertEquals("sheet-123", keys.googleSheetId)
        assertEquals(email, keys.getGoogleSaEmail())
        assertEquals(setOf("sheets-append", "sheets-read", "sheets-update", "sheets-delete"), project.functions.keys)
    }

    @Test
    fun telegramDetectFillsTheChatIdFromTheBotsMessages() {
        val token = "123456:" + "b".repeat(35)
        providers.accept("telegram", token)
        providers.telegramChats[token] = mutableListOf(7L, 99L)
        val s = studio()
        val form = openConnector(s, "Telegram")
        fields(form)[0].setText(token)
        viewWithText(form.window!!.decorView, "Detect chat id").performClick()
        waitFor("chat id") { fields(form)[1].text.toString() == "99" }
        assertEquals("Chat found: 99", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rlsCheckRepairsATableWithoutPoliciesAndRefusesOneOutsideTheSchemaFile() {
        val s = studio()
        SupabaseDeployer(keys).applyDdl("create table notes (id bigint primary key, user_id uuid, body text); alter table notes enable row level security;", "ddl")
        val files = AiAppCreationActivity::class.java.getDeclaredField("files").apply { isAccessible = true }
        files.set(s, mapOf("supabase_schema.sql" to "create table notes (id bigint primary key, user_id uuid, body text);"))
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        clickInDialog("Check table security (RLS)")
        allViews(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("notes")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("repair") { texts(s.chatContainer).any { it.startsWith("notes: row level security repaired") } }
        val policies = sb.query(project, "select policyname from pg_policies where tablename = 'notes'")
        assertEquals("notes_owner_all", policies.getJSONObject(0).getString("policyname"))

        val missing = kotlinx.coroutines.runBlocking { s.runRlsCheck("orders") }
        assertEquals("table not found in supabase_schema.sql", missing.detail)
    }

    @Test
    fun deployBackendCreatesTheSchemaAndKeepsTheDatabaseTypes() {
        val s = studio()
        s.latestProject = app.core.ProjectParser.ParsedProject(mapOf(
            "index.html" to "<html></html>",
            "supabase_schema.sql" to "create table todos (id bigint primary key, title text);"), false)
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        clickInDialog("Deploy backend")
        waitFor("deployed") { texts(s.chatContainer).any { "Backend deploy" in it } }
        assertTrue(texts(s.chatContainer).joinToString("\n"), texts(s.chatContainer).any { it.contains("Backend deployed") })
        assertEquals(1, sb.query(project, "select 1 from information_schema.tables where table_name = 'todos'").length())
        assertTrue(s.projectFiles()["src/database.types.ts"].orEmpty().contains("todos"))
        // The deploy job's console lines, and its security gate's RlsLinter findings: the job's profiles
        // table has RLS off, todos has RLS but no policy.
        val console = texts(s.chatContainer).joinToString("\n")
        assertTrue(console, console.contains("\n> SUPABASE: applying schema (55 bytes)...\n"))
        assertTrue(console.contains("\n  [SEC] [ERROR] rls_disabled profiles — "))
        assertTrue(console.contains("\n  [SEC] [ERROR] rls_enabled_no_policy todos — "))
    }

    @Test
    fun agentsReadOnlySqlAnswersFromTheProjectsDatabase() {
        val ai = standin.AiStandIn().apply { start(); this.keys += "sk-1" }
        ApiConfig.aiProvidersUrl = ai.url
        keys.setProviderKey(AiProvider.OPENAI, "sk-1"); keys.setProviderValidated(AiProvider.OPENAI, true); keys.setActiveProvider(AiProvider.OPENAI)
        SupabaseDeployer(keys).applyDdl("create table items (id int); insert into items values (7);", "ddl")
        val s = studio()
        s.latestProject = app.core.ProjectParser.ParsedProject(mapOf("index.html" to "<html></html>"), false)
        s.findViewById<EditText>(R.id.ai_prompt).setText("Check the data\ntool:run_sql_readonly {\"query\":\"select id from items\"}\n" +
            "tool:run_sql_readonly {\"query\":\"update items set id = 8\"}\ntool:done {\"summary\":\"Checked\"}")
        s.findViewById<android.view.View>(R.id.ai_send).performClick()
        waitFor("agent") { texts(s.chatContainer).contains("Checked") }
        ai.close(); ApiConfig.aiProvidersUrl = null
        val shown = texts(s.chatContainer)
        assertTrue(shown.toString(), shown.contains("  run_sql_readonly → [{\"id\":7}]"))
        assertTrue(shown.contains("  run_sql_readonly → ERROR: only SELECT statements are allowed."))
        // Signed out of Supabase, the query runner says what it needs.
        keys.clearOauth()
        assertEquals("ERROR: reading data needs OAuth or a Personal Access Token (Settings → Advanced) plus a connected project.",
            kotlinx.coroutines.runBlocking { SupabaseDeployer(keys).queryAsync("select 1") })
    }

    @Test
    fun switchingProjectAppliesAndRemembersThePickedOne() {
        val blog = sb.addProject("blog")
        val s = studio()
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        clickInDialog("Switch project")
        waitFor("projects") { HostTestSupport.dialogTexts().any { it.startsWith("blog") } }
        assertTrue(HostTestSupport.dialogTexts().contains("shop · CURRENT"))
        (viewWithText(dialog().window!!.decorView, "blog").parent as android.view.View).performClick()
        waitFor("applied") { keys.getAppProject("default")?.first == blog.ref }
        assertEquals("https://${blog.ref}.supabase.co", keys.supabaseUrl)
        assertEquals(blog.anonKey, keys.supabaseAnonKey)
    }

    @Test
    fun aPausedDatabaseIsOfferedAWakeUp() {
        project.status = "INACTIVE"
        val s = studio()
        s.findViewById<android.view.View>(R.id.ai_backend).performClick()
        clickInDialog("Check database")
        waitFor("asleep dialog") { HostTestSupport.dialogTexts().contains("Database is asleep") }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("woken") { project.status == "ACTIVE_HEALTHY" }
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Waking the database. Check again in a minute." }
    }

    @Test
    fun backendSyncResultsShowInTheChatAndAnExpiredSignInAsksToSignInAgain() {
        val s = studio()
        s.syncBackendForPreviewResult(listOf(SupabaseDeployer.StepResult("schema", false, "syntax error at \"tabel\"")))
        assertTrue(texts(s.chatContainer).last().contains("• schema: syntax error"))
        s.syncBackendForPreviewResult(listOf(SupabaseDeployer.StepResult("secrets", false, "HTTP 401 Unauthorized")))
        assertTrue(HostTestSupport.dialogTexts().contains("Supabase sign-in expired"))
        s.syncBackendForPreviewResult(emptyList())
        assertEquals("Backend is in sync with the preview.", ShadowToast.getTextOfLatestToast())
        assertTrue(s.supabaseSignInExpiredShown)
    }
}
