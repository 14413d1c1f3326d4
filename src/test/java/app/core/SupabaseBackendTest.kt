/*
 * Runs SupabaseDeployer and the connector key checks against the servers that SupabaseTestBase
 * starts. sb executes SQL for the shop project and records its functions and secrets. providers
 * answers key checks only for keys a test has accepted. The deploy tests parse a file map into a
 * SupabaseManifest, run the deploy job, then read the database back with sb.query. The other tests
 * cover the RLS security gate and a policy repair, row counts after an insert, auth settings when
 * the current config cannot be read, table drops, Stripe secrets and function deploys, and refusal
 * of empty or unknown keys.
 */
package app.core

import com.dorletec.generator.ui.TableDropper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** Deploys to a stand-in Supabase project whose SQL runs on a local PostgreSQL. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SupabaseBackendTest : SupabaseTestBase("dev-sb-1") {

    /**
     * Reads pg_class.relrowsecurity for the table. The name is spliced into the SQL, and
     * getJSONObject(0) throws if no such table exists.
     */
    private fun rlsOn(table: String) =
        sb.query(project, "select relrowsecurity from pg_class where relname = '$table'").getJSONObject(0).getBoolean("relrowsecurity")

    @Test
    fun deployJobAppliesTheProjectsSchemaSeedAndFunctions() {
        val deployer = SupabaseDeployer(keys)
        // Files are recognized by path: the schema file, the seed file, and a function folder
        // holding index.ts.
        val manifest = SupabaseManifest.parse(mapOf(
            "supabase_schema.sql" to "create table notes (id bigint primary key, body text)",
            "supabase_seed.sql" to "insert into notes (id, body) values (1, 'hello');",
            "supabase_functions/notify/index.ts" to "Deno.serve(() => new Response('ok'))",
        ))
        val log = mutableListOf<String>()
        // The progress callback collects log lines so that a failing assertion prints them.
        val report = runBlocking { SupabaseDeployJob.run(deployer, manifest) { log += it } }
        // single() also fails if the schema step ran twice or not at all.
        assertTrue(log.joinToString("\n"), report.steps.single { it.step == "schema (management api)" }.ok)
        assertEquals(1, sb.query(project, "select 1 from information_schema.tables where table_name = 'notes'").length())
        assertEquals("hello", sb.query(project, "select body from notes").getJSONObject(0).getString("body"))
        // The guard turns RLS on for every table the schema creates.
        assertTrue(rlsOn("notes"))
        assertTrue(log.joinToString("\n"), "notify" in project.functions)
        // The app's Data API sees the table (RLS with no policy still answers, with no rows).
        assertEquals(emptyList<String>(), runBlocking { SchemaTableChecker(listOf("notes"), deployer).check() })
    }

    @Test
    fun functionsInANestedFolderAreFoundByTheirOwnEntrypoint() {
        val manifest = SupabaseManifest.parse(mapOf(
            "app/supabase_functions/notify/index.ts" to "Deno.serve(() => new Response('ok'))",
            "app/supabase_functions/notify/lib/index.ts" to "export const helper = 1",
        ))
        // Only the folder's own top-level index.ts is an entrypoint. lib/index.ts inside notify is
        // not a second function, and the app/ prefix in front of supabase_functions does not stop
        // the match.
        assertEquals(listOf("notify" to "Deno.serve(() => new Response('ok'))"), manifest.functions.map { it.name to it.source })
    }

    @Test
    fun securityGateFindsOpenTablesAndARepairClearsThem() {
        val deployer = SupabaseDeployer(keys)
        // A table created through applyDdl starts with RLS off, so the gate reports rls_disabled.
        assertTrue(deployer.applyDdl("create table orders (id bigint primary key, total int);", "ddl").ok)
        assertFalse(rlsOn("orders"))
        assertTrue(deployer.securityGate {}.detail.contains("rls_disabled(orders)"))

        assertTrue(deployer.applyDdl("alter table orders enable row level security;", "rls").ok)
        // Enabling RLS alone changes the finding to rls_enabled_no_policy.
        assertTrue(deployer.securityGate {}.detail.contains("rls_enabled_no_policy(orders)"))

        // One select policy for anon is enough to clear the gate for the public schema.
        val repair = RlsPolicyRepair.RepairStatement("orders", "create policy orders_read on orders for select to anon using (id > 0);")
        assertTrue(deployer.applySql(repair.sql, "rls auto-repair").ok)
        assertEquals("clean — no security findings in \"public\"", deployer.securityGate {}.detail)
        // policiesSql lists the table's live policies, which must now include orders_read.
        val live = deployer.queryLiveDb(RlsPolicyRepair.policiesSql("orders"), "rls policies")
        assertTrue(live.detail, live.ok && live.detail.contains("orders_read"))
    }

    @Test
    fun populatedTablesSeesRowsAddedAfterAnEmptyCount() {
        val deployer = SupabaseDeployer(keys)
        assertTrue(deployer.applyDdl("create table items (id int);", "ddl").ok)
        // The first count sees no rows. The call after the insert must see the new row, so the
        // empty result is not reused.
        assertEquals(emptyList<String>(), runBlocking { deployer.populatedTables(listOf("items")) })
        assertTrue(deployer.applyDdl("insert into items values (1);", "ddl").ok)
        assertEquals(listOf("items"), runBlocking { deployer.populatedTables(listOf("items")) })
    }

    @Test
    fun authConfigLeavesTheRedirectListAloneWhenItCannotBeRead() {
        val patches = mutableListOf<JSONObject>()
        // Answers every GET with 503 so the current auth config cannot be read, and records the
        // JSON body of every other call.
        val api = object : StandInServer() {
            override fun handle(call: Call) =
                if (call.method == "GET") Reply(503, "{}") else Reply(200, "{}").also { patches += call.json }
        }.apply { start() }
        ApiConfig.supabaseApiUrl = api.url
        // Email sign-in plus one redirect URL that would belong in uri_allow_list.
        val r = SupabaseDeployer(keys).configureAuth(AuthConfig(listOf("email"), redirectUrls = listOf("https://shop.example/cb")))
        api.close()
        // The step still reports success, with the other settings patched.
        assertTrue(r.detail, r.ok)
        // The PATCH replaces the whole allow list, so one built without the current entries would drop them.
        assertFalse(patches.single().toString(), patches.single().has("uri_allow_list"))
    }

    @Test
    fun droppingATableIsRefusedWhileItsIdentifierCheckIsBlank() {
        val deployer = SupabaseDeployer(keys)
        assertTrue(deployer.applyDdl("create table old_stuff (id int);", "ddl").ok)
        // listProjectTables returns the tables paired with an error, which is null on success.
        val (tables, err) = runBlocking { deployer.listProjectTables() }
        assertEquals(null, err)
        val target = tables.single { it.name == "old_stuff" }
        // dropTable checks schema and name against a blanked Regex(""), so every real name reads as unsafe.
        val steps = TableDropper(listOf(target), deployer).run()
        assertEquals("refused: unsafe identifier", steps.single().detail)
        // The refusal leaves the table in place.
        assertEquals(1, sb.query(project, "select 1 from information_schema.tables where table_name = 'old_stuff'").length())
    }

    @Test
    fun stripeKeyIsCheckedThenItsSecretsAndFunctionsDeploy() {
        // The key server accepts only this Stripe key, so the unknown one fails.
        providers.accept("stripe", "sk_test_good1")
        assertFalse(runBlocking { StripeKeyValidator.validateSecretKey("sk_test_unknown") }.ok)
        val good = runBlocking { StripeKeyValidator.validateSecretKey("sk_test_good1") }
        assertTrue(good.ok)
        // A valid key also returns its account id.
        assertEquals("acct_standin", good.accountId)

        keys.setStripeEnabled(true)
        keys.setStripeSecretKey("sk_test_good1")
        keys.setStripeMode("test")
        // stripeSecrets stores the secret key and a webhook secret as project secrets.
        val steps = SupabaseDeployer(keys).stripeSecrets()
        assertTrue(steps.toString(), steps.first { it.step == "stripe-secrets" }.ok)
        assertEquals("sk_test_good1", project.secrets["STRIPE_SECRET_KEY"])
        assertEquals("whsec_standin", project.secrets["STRIPE_WEBHOOK_SECRET"])

        // Each Fn pairs a function name with its source asset path; the false flag is passed as it
        // is.
        val fns = listOf("create-checkout", "stripe-webhook", "verify-session").map { EdgeFunctionDeployer.Fn(it, "connectors/stripe/$it.ts", false) }
        val deployed = EdgeFunctionDeployer.deploy(ctx, keys, fns)
        assertTrue(deployed.toString(), deployed.all { it.ok })
        // The project ends up with exactly these three functions.
        assertEquals(setOf("create-checkout", "stripe-webhook", "verify-session"), project.functions.keys)
    }

    @Test
    fun connectorChecksRefuseEmptyAndUnknownKeys() = runBlocking {
        providers.accept("flutterwave", "FLWSECK-good")
        // The bot token is a numeric id, a colon and 35 characters. Chat 42 is queued for it so
        // detection has a chat to find.
        providers.accept("telegram", "123456:" + "a".repeat(35))
        providers.telegramChats["123456:" + "a".repeat(35)] = mutableListOf(42L)
        // Both the empty string and an unknown value must fail every check.
        for (bad in listOf("", "unknown")) {
            assertFalse(checkFlutterwaveKey(bad).ok)
            assertFalse(checkMercadoPagoKey(bad).ok)
            assertFalse(detectTelegramChatId(bad).ok)
            assertFalse(ApiKeyValidator.verifyBotTokenOnline(bad).ok)
            assertFalse(ApiKeyValidator.verifyResendKeyOnline(bad).ok)
            assertFalse(ApiKeyValidator.verifyWhatsAppCredentialsOnline("123", bad).ok)
            assertFalse(StripeKeyValidator.validateSecretKey(bad).ok)
            assertFalse(ApiKeyValidator.verifyApiKeyOnline(bad).ok)
            assertFalse(ApiKeyValidator.verifyRazorpayOnline(bad, bad).ok)
            assertFalse(ApiKeyValidator.verifyOAuthClientOnline(bad, bad, false).ok)
            assertFalse(ApiKeyValidator.verifyPayFastOnline(bad, bad, false).ok)
        }
        // Known ids pass only with their own secret.
        providers.acceptPair("paypal", "client-1", "s3cret")
        assertTrue(ApiKeyValidator.verifyOAuthClientOnline("client-1", "s3cret", false).ok)
        assertFalse(ApiKeyValidator.verifyOAuthClientOnline("client-1", "other", false).ok)
        providers.accept("payfast", "10000100")
        assertTrue(ApiKeyValidator.verifyPayFastOnline("10000100", "pass", false).ok)
        // Merchant ids are matched exactly, so 10000199 fails where 10000100 passes.
        assertFalse(ApiKeyValidator.verifyPayFastOnline("10000199", "pass", false).ok)
        // The provider's refusal text comes back as message.
        assertEquals("Invalid authorization key", checkFlutterwaveKey("FLWSECK-other").message)
        assertTrue(checkFlutterwaveKey("FLWSECK-good").ok)
        assertTrue(detectTelegramChatId("123456:" + "a".repeat(35)).detail.orEmpty().contains("42"))
        assertFalse(ApiKeyValidator.sendWebhookTest("http://hooks.example/x", "").ok)
        // Neither Google check passes with a service account whose key text is not a key; the
        // Calendar check also gets an empty id.
        val sa = ApiKeyValidator.ServiceAccount("bot@proj.iam.gserviceaccount.com", "not a key")
        assertFalse(checkGoogleSheetsAccess("sheet-1", sa).ok)
        assertFalse(checkGoogleCalendarAccess("", sa).ok)
    }
}
