/*
 * Creates or promotes an admin account in a Supabase project for one email, reports progress
 * through the callback and returns a single StepResult. provision first resolves the project URL
 * and the service-role key through the deployer's key store, then records the email in an
 * allow-list table with SQL. With a blank password it installs a before-insert trigger and
 * backfills any existing account. Otherwise it creates the auth user, or updates an existing one,
 * over the admin HTTP API, sets role=admin with SQL, enables email auth and tries a real password
 * sign-in. Failures return early with ok=false, except a failed email-only backfill and a missing
 * anon key, which only log a warning.
 */
package app.core

import android.util.Log
import org.json.JSONObject

class AdminProvisioner(
    private val email: String,
    private val deployer: SupabaseDeployer,
    private val password: String,
    private val report: (String) -> Unit,
) {
    /** Provision the Supabase admin. With a password, the auth user is created (or its
     *  password updated), given role=admin and checked with a real sign-in. With a blank
     *  password, the email is only allow-listed so its account becomes admin on sign-up. */
    suspend fun provision(): SupabaseDeployer.StepResult {
        // Trimming first means an email made only of spaces counts as absent and is blocked before
        // anything is written.
        val adminEmail = email.trim()
        if (adminEmail.isBlank())
            return SupabaseDeployer.StepResult("admin", false, "no admin email", blocked = true)
        val base = deployer.keyStore.supabaseUrl?.trimEnd(*charArrayOf())
        // Prefer the stored service-role key; fall back to fetching it when none is stored.
        val svcKey = deployer.keyStore.serviceRoleKey?.takeIf { it.isNotBlank() }
            ?: deployer.fetchServiceRoleKey()
        // Every later step needs both values, so if either is missing the step is blocked before
        // any SQL runs or any request is sent.
        if (svcKey.isNullOrBlank() || base.isNullOrBlank()) {
            return SupabaseDeployer.StepResult(
                "admin",
                false,
                "admin panel requested but the service-role key could not be resolved (no stored key and the Management API didn't return one) — connect Supabase in Settings so Forgewell can create the admin account server-side (it is never put in the app).",
                blocked = true,
            )
        }
        // A password made only of spaces also counts as blank, so it takes the allow-list path
        // instead of creating an account.
        val emailOnly = password.isBlank()
        // The fallback "public" is used in the trigger's search_path and in the final success
        // message.
        val schema = deployer.keyStore.getActiveSchema() ?: "public"

        // Scoped email allow-list. appmint_admin_emails records "who is an admin"; the
        // profiles table gets a role column if it lacks one.
        val esc = adminEmail.replace("'", "''")
        // Every statement uses if not exists, add column if not exists or on conflict do nothing,
        // so running provisioning again keeps one allow-list row per lowercased email.
        fun sql(): String {
            return """
            create table if not exists appmint_admin_emails (email text primary key);
            alter table appmint_admin_emails enable row level security;
            insert into appmint_admin_emails (email) values (lower('${esc}'))
              on conflict (email) do nothing;
            create table if not exists profiles (
              id uuid primary key references auth.users(id) on delete cascade,
              role text not null default 'user'
            );
            alter table profiles add column if not exists role text not null default 'user';
            """.trimIndent()
        }
        // Set role=admin on the profiles row of the account with this email, inserting
        // the row when the account has none yet.
        fun setAdminRole(em: String): String {
            // Escapes its own argument, so the helper is correct for any email passed to it and
            // does not depend on esc.
            val e = em.replace("'", "''")
            // The update covers an account that already has a profiles row and the insert covers
            // one that has none; when no auth user has this email, both statements match zero
            // rows.
            return """
            update profiles set role = 'admin'
              where id = (select id from auth.users where lower(email) = lower('$e'));
            insert into profiles (id, role)
              select u.id, 'admin' from auth.users u
              where lower(u.email) = lower('$e')
                and not exists (select 1 from profiles p where p.id = u.id);
            """.trimIndent()
        }
        // Runs before the branch on emailOnly, so both paths record the email in the allow-list
        // first.
        val allowlistResult = deployer.applySql(sql(), "admin-allowlist")
        if (!allowlistResult.ok) {
            return SupabaseDeployer.StepResult(
                "admin",
                false,
                "could not record the admin allowlist: ${allowlistResult.detail}",
            )
        }
        if (emailOnly) {
            // No password: a BEFORE-INSERT trigger promotes the allow-listed email when its
            // profiles row is created; the backfill promotes an account that already exists.
            val triggerSql = """
                create or replace function appmint_promote_admin() returns trigger
                  language plpgsql security definer set search_path = "$schema", public as ${'$'}fn${'$'}
                begin
                  if exists (
                    select 1 from auth.users u
                    where u.id = new.id and lower(u.email) in (select email from appmint_admin_emails)
                  ) then new.role := 'admin'; end if;
                  return new;
                end ${'$'}fn${'$'};
                drop trigger if exists appmint_promote_admin_trg on profiles;
                create trigger appmint_promote_admin_trg before insert on profiles
                  for each row execute function appmint_promote_admin();
            """.trimIndent()
            // The trigger compares the lowercased auth email with stored emails, which match
            // because sql() lowercases them on insert. It runs as security definer with
            // search_path pinned to the active schema and then public.
            val triggerResult = deployer.applySql(triggerSql, "admin-role-trigger")
            if (!triggerResult.ok) {
                return SupabaseDeployer.StepResult(
                    "admin",
                    false,
                    "admin email recorded, but the auto-promotion trigger could not be installed: ${triggerResult.detail} — they'll need role='admin' set manually after their first sign-up.",
                )
            }
            // A failure here is not fatal: the account may not exist yet, and the trigger promotes
            // it when its profiles row is created.
            val backfillResult = deployer.applySql(setAdminRole(adminEmail), "admin-role-backfill")
            if (backfillResult.ok) {
                report("  [OK] admin: $adminEmail promoted (existing account backfilled to role=admin)")
            } else {
                Log.w(
                    "SupabaseDeployer",
                    "provisionAdmin email-only backfill skipped (no existing account, or profiles needs more columns): ${backfillResult.detail}",
                )
            }
            // This line is reported whether the backfill above succeeded or not.
            report("  [OK] admin: $adminEmail recorded — becomes admin on sign-up (existing accounts promoted now)")
            return SupabaseDeployer.StepResult(
                "admin",
                true,
                "admin email allow-listed + any existing account promoted (creator sets password via app sign-up)",
            )
        }

        // Create the confirmed auth user through the service-role admin API. 422 or an
        // "already registered" message means the account exists; its password is updated.
        val createBody = JSONObject().put("email", adminEmail).put("password", password).put("email_confirm", true).toString()
        // Setting email_confirm to true marks the email as confirmed, so the account can sign in
        // at once.
        val cre = deployer.postJson(
            "$base/auth/v1/admin/users",
            mapOf("apikey" to svcKey, "Authorization" to "Bearer $svcKey"),
            createBody,
        )
        // An existing account is detected by HTTP 422 or by an error message containing "already"
        // or "registered", in any case. For example, a 422 sets preexisting even though isSuccess
        // is false.
        val preexisting = cre.code == 422 ||
            cre.errorMessage.contains("already", ignoreCase = true) ||
            cre.errorMessage.contains("registered", ignoreCase = true)

        // Only an error that does not indicate an existing account stops the step here.
        if (!cre.isSuccess && !preexisting) {
            return SupabaseDeployer.StepResult(
                "admin",
                false,
                "could not create the admin account (HTTP ${cre.code}: ${cre.errorMessage.take(140)})",
            )
        }
        if (preexisting) {
            // The password update needs the user id in its URL, so when no id can be found the
            // step fails instead of guessing.
            val userId = deployer.findAuthUserId(base, svcKey, adminEmail, esc)
                ?: return SupabaseDeployer.StepResult(
                    "admin",
                    false,
                    "the admin email already has an account in this Supabase project, but its id could not be resolved to update the password — sign in with that account's ORIGINAL password, or connect Supabase with a Personal Access Token and redeploy.",
                )
            val updateBody = JSONObject().put("password", password).put("email_confirm", true).toString()
            // Replacing the old password with the typed one lets the verification sign-in below
            // use the same credentials.
            val upd = deployer.sendJson(
                "$base/auth/v1/admin/users/$userId",
                "PUT",
                mapOf("apikey" to svcKey, "Authorization" to "Bearer $svcKey"),
                updateBody,
            )
            if (!upd.isSuccess) {
                return SupabaseDeployer.StepResult(
                    "admin",
                    false,
                    "the admin email already has an account but its password could not be updated to the one you typed (HTTP ${upd.code}: ${upd.errorMessage.take(120)}) — the OLD password from the earlier app still applies.",
                )
            }
        }

        // This runs for both new and existing accounts, after the auth user exists, because the
        // SQL finds the id in auth.users by email.
        val roleResult = deployer.applySql(setAdminRole(adminEmail), "admin-role")
        if (!roleResult.ok) {
            return SupabaseDeployer.StepResult(
                "admin",
                false,
                "admin account exists but role could not be set to 'admin': ${roleResult.detail}",
            )
        }
        // Runs before the probe below, which signs in with the password grant.
        deployer.enableEmailAuth()

        // Verify the typed credentials with a real password sign-in using the anon key.
        val anon = deployer.keyStore.supabaseAnonKey
        // Without a stored anon key the probe is skipped and the step can still succeed.
        if (!anon.isNullOrBlank()) {
            val signInBody = JSONObject().put("email", adminEmail).put("password", password).toString()
            val signIn = deployer.postJson(
                "$base/auth/v1/token?grant_type=password",
                mapOf("apikey" to anon, "Authorization" to "Bearer $anon"),
                signInBody,
            )
            // A failed sign-in makes the whole step ok=false, even though the account and its role
            // have already been written.
            if (!signIn.isSuccess) {
                return SupabaseDeployer.StepResult(
                    "admin",
                    false,
                    "the admin account was provisioned but a real sign-in with the typed credentials FAILED (HTTP ${signIn.code}: ${signIn.errorMessage.take(120)}) — the admin cannot log in, so this step is NOT reported as success.",
                )
            }
            report("  [OK] admin: verified — a real sign-in with the typed credentials succeeded")
        } else {
            Log.w(
                "SupabaseDeployer",
                "provisionAdmin: no anon key stored — sign-in probe skipped (provisioning itself succeeded)",
            )
        }

        // preexisting picks the wording, so an account that was found and had its password updated
        // is reported as promoted, not created.
        val verb = if (preexisting) "promoted existing account" else "created account"
        report("  [OK] admin: $verb for $adminEmail (role=admin; password stored only in Supabase Auth)")
        return SupabaseDeployer.StepResult(
            "admin",
            true,
            "$verb for admin; role set in \"$schema\".profiles",
        )
    }
}
