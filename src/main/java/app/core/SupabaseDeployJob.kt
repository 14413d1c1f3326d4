/*
 * Runs one deploy of a SupabaseManifest through the given SupabaseDeployer as a fixed sequence of
 * steps, logging each outcome through onLog and collecting StepResults into a DeployReport. An
 * empty manifest or an unconfigured backend returns a one-step report at once. Otherwise the steps
 * are: OAuth refresh and auth-trigger repair, migration gate, pre-seeds, schema, cache reload and
 * realtime, seed, ownership bridge, buckets, auth, edge functions, payment and connector secrets,
 * and the security gate. The local schemaOk flag carries the schema outcome forward and gates the
 * seed, the bridge and the security gate. Other failures are recorded, and later steps still run.
 */
package app.core

// Orchestrates a full deploy of one SupabaseManifest.
object SupabaseDeployJob {

    /**
     * Nothing here catches exceptions, so anything thrown by the deployer's methods propagates out
     * of run and no report is returned.
     */
    suspend fun run(
        outer: SupabaseDeployer,
        manifest: SupabaseManifest,
        onLog: (String) -> Unit
    ): SupabaseDeployer.DeployReport {
        // This check comes before the config gate, so an unconfigured backend with an empty
        // manifest still gets an ok, skipped report rather than a config failure.
        if (manifest.isEmpty) {
            onLog("> SUPABASE: no manifest files in this build — nothing to deploy.")
            return SupabaseDeployer.DeployReport(
                listOf(
                    SupabaseDeployer.StepResult(
                        "manifest",
                        ok = true,
                        detail = "empty",
                        skipped = true
                    )
                )
            )
        }
        // Config gate: without a URL / anon key the project can't be addressed.
        if (!outer.keyStore.isSupabaseReady()) {
            // This report holds one step with ok=false, and nothing else runs, not even the OAuth
            // refresh.
            onLog("> SUPABASE: backend not configured — skipping deploy.")
            return SupabaseDeployer.DeployReport(
                listOf(
                    SupabaseDeployer.StepResult(
                        "config", ok = false,
                        detail = "Supabase URL / anon key not configured"
                    )
                )
            )
        }
        // Its return value is ignored, and it runs before any SQL is sent.
        outer.refreshOAuth()
        // Repair auth triggers before anything below writes.
        outer.healAuthTriggers(onLog)
        // Only the path below fills this list; the two early returns build their own single-step
        // reports.
        val steps = mutableListOf<SupabaseDeployer.StepResult>()

        // Surface manifest-level notes.
        manifest.warnings.forEach { onLog("> SUPABASE WARNING: $it") }

        // A null schema skips this whole block, including the pre-seeds and realtime, and leaves
        // schemaOk true, so a seed-only manifest still seeds.
        val schema = manifest.schemaSql
        // Track whether schema applied — seed depends on it.
        var schemaOk = true
        // A null gate result adds no step and leaves schemaOk true.
        if (schema != null) {
            // Migration gate: a failure is reported and stops the schema apply.
            outer.checkDestructiveMigration(schema, onLog)?.let { gate ->
                steps.add(gate)
                // A failed gate is recorded and logged, and clears schemaOk so the schema is not
                // applied below.
                if (!gate.ok) {
                    schemaOk = false
                    onLog("  [FAIL] migration gate: ${gate.detail}")
                } else {
                    // A passing gate marked skipped is logged as a NOTE instead of OK.
                    onLog(
                        if (gate.skipped) "  [NOTE] migration gate: ${gate.detail}"
                        else "  [OK] migration gate: ${gate.detail}"
                    )
                }
            }

            // Role-model pre-seed: create `profiles` with a `role` column and
            // a `current_user_role()` helper that reads it via auth.uid().
            run {
                // A null active schema falls back to "public", which is then quoted into the
                // function's search_path.
                val sch = outer.keyStore.getActiveSchema() ?: "public"
                // The ${'$'} escapes emit literal dollar-quote tags, because a Kotlin raw string
                // would otherwise treat $ as a template. This block runs whatever the gate
                // decided, and its result is only logged, never added to steps, so a failure here
                // never fails the deploy.
                val r = outer.applySql(
                    """
                create table if not exists profiles (
                  id uuid primary key references auth.users(id) on delete cascade,
                  role text not null default 'user'
                );
                alter table profiles add column if not exists role text not null default 'user';
                create or replace function current_user_role()
                  returns text language sql stable security definer
                  set search_path = "$sch", public as ${'$'}fn${'$'}
                  select role from profiles where id = auth.uid()
                ${'$'}fn${'$'};
            """.trimIndent(), "role-helper pre-seed"
                )
                onLog(
                    if (r.ok) "  [OK] role helper ready (current_user_role/profiles)"
                    else "  [NOTE] role-helper pre-seed: ${r.detail}"
                )
            }

            // Reconcile profiles with the columns the schema declares.
            val profilesPreSeed = SupabaseDeployer.buildProfilesAddColumnSql(schema)
            // A blank result means no columns to add, and the apply is skipped.
            if (profilesPreSeed.isNotBlank()) {
                val r = outer.applySql(profilesPreSeed, "profiles reconcile")
                onLog(
                    if (r.ok) "  [OK] profiles reconciled with the app's own columns"
                    else "  [NOTE] profiles reconcile: ${r.detail}"
                )
            }

            // elevated_emails pre-seed, only when the schema or seed references it.
            val allSql = listOfNotNull(manifest.schemaSql, manifest.seedSql)
            // This is a case-insensitive substring test over both files, so any mention of the
            // name, even inside SQL comments, triggers the pre-seed.
            if (allSql.any { it.contains("elevated_emails", ignoreCase = true) }) {
                val r = outer.applySql(
                    """
                create table if not exists elevated_emails (email text primary key);
                alter table elevated_emails enable row level security;
            """.trimIndent(), "elevated_emails pre-seed"
                )
                // As with the profiles pre-seed, this outcome and the reconcile below only reach
                // the log and never the report.
                onLog(
                    if (r.ok) "  [OK] elevated_emails ready (RLS on, deny-all — server-side reads only)"
                    else "  [NOTE] elevated_emails pre-seed: ${r.detail}"
                )

                // Reconcile elevated_emails with the columns the schema declares.
                val emailPreSeed =
                    SupabaseDeployer.buildAddColumnSql(manifest.schemaSql ?: "", "elevated_emails", "email")
                if (emailPreSeed.isNotBlank()) {
                    val rEm = outer.applySql(emailPreSeed, "elevated_emails reconcile")
                    onLog(
                        if (rEm.ok) "  [OK] elevated_emails reconciled with the app's own columns"
                        else "  [NOTE] elevated_emails reconcile: ${rEm.detail}"
                    )
                }
            }

            // When the gate failed, the schema step is ok=false and skipped, and the schema SQL is
            // never sent.
            val res = if (!schemaOk) {
                SupabaseDeployer.StepResult("schema", false,
                    "skipped — migration gate failed", skipped = true)
            } else {
                onLog("> SUPABASE: applying schema (${schema.length} bytes)...")
                outer.applySql(schema)
            }
            steps.add(res)
            // Only the gate and the schema apply set this. Pre-seed and realtime outcomes never
            // change it.
            schemaOk = res.ok
            // From here on, schemaOk equals res.ok, so a passing gate followed by a failed apply
            // still blocks the seed.
            onLog(if (res.ok) "  [OK] schema ${res.detail}" else "  [FAIL] schema: ${res.detail}")
            // Reload the PostgREST schema cache after the DDL.
            if (res.ok) {
                // A null return logs nothing; any message is logged with a bullet prefix.
                outer.reloadSchemaCache()?.let { onLog("  · $it") }
            }
            // Add the tables to the realtime publication.
            if (res.ok) {
                val sch = outer.keyStore.getActiveSchema() ?: "public"
                // A failed publication is appended as ok=false but only warned about, and it does
                // not touch schemaOk.
                val rt = outer.applySql(
                    outer.buildRealtimeSqlText(sch),
                    "realtime-publication"
                )
                steps.add(rt)
                onLog(
                    if (rt.ok) "  [OK] realtime publication ${rt.detail}"
                    else "  [WARN] realtime publication: ${rt.detail} (lists fall back to manual refresh)"
                )
            }
        }

        val seed = manifest.seedSql
        if (seed != null) {
            // For example, a failed gate sets schemaOk false, and the seed is recorded as ok=false
            // and skipped without being checked or sent.
            if (!schemaOk) {
                steps.add(
                    SupabaseDeployer.StepResult("seed", false,
                        "skipped — schema failed to apply first", skipped = true)
                )
                onLog("  [SKIP] seed: schema failed to apply — fix the schema first")
            } else {
                // Seed-integrity guard: seeding a table the schema never
                // creates would fail the apply. Checked against the authored DDL.
                val missing = manifest.schemaSql
                    ?.let { SchemaPolicyLinter.findUncreatedSeedTables(it, seed) }
                    ?: emptyList()
                // elevated_emails is created by the pre-seed above, so it is
                // never reported as missing.
                val realMissing = missing.filterNot { it.equals("elevated_emails", ignoreCase = true) }
                // Example: the schema creates items, and the seed inserts into items, orders and
                // elevated_emails. That gives missing = [orders, elevated_emails] and realMissing
                // = [orders], so the guard fails and the seed is not applied. With no schemaSql,
                // missing is empty and the guard passes.
                if (realMissing.isNotEmpty()) {
                    val detail = "supabase_seed.sql inserts into table(s) " +
                            "supabase_schema.sql never creates: ${realMissing.joinToString(", ")} — " +
                            "add `create table if not exists <t> (...)` (with RLS + policy) to " +
                            "supabase_schema.sql for each, or remove those inserts from the seed"
                    steps.add(SupabaseDeployer.StepResult("seed (guard)", false, detail))
                    onLog("  [FAIL] seed (guard): inserts into missing table(s): ${realMissing.joinToString(", ")}")
                } else {
                    // Migration gate on the seed too; a failing gate skips the seed.
                    val seedGate = outer.checkDestructiveMigration(seed, onLog)
                    if (seedGate != null) steps.add(seedGate)
                    // A null gate result counts as passing; a failing gate leaves the gate result
                    // as the only seed-related step.
                    if (seedGate != null && !seedGate.ok) {
                        onLog("  [FAIL] seed (migration gate): ${seedGate.detail}")
                    } else {
                        onLog("> SUPABASE: applying seed data (${seed.length} bytes)...")
                        // A failed seed is recorded, but it does not change schemaOk, so the
                        // bridge and the security gate still run.
                        val res = outer.applySql(seed, "seed")
                        steps.add(res)
                        onLog(if (res.ok) "  [OK] seed ${res.detail}" else "  [FAIL] seed: ${res.detail}")
                    }
                }
            }
        }

        // Ownership bridge from the payment ledger to the client's ownership
        // table; runs after the schema and seed.
        manifest.ownershipBridge?.let { plans ->
            if (schemaOk || manifest.schemaSql == null) {
                // The bridge runs when the schema applied or there was no schema at all; a failed
                // seed does not block it.
                val sch = outer.keyStore.getActiveSchema() ?: "public"
                // A null mirror SQL means nothing to install, and no step is added and nothing is
                // logged.
                DeadTableMigrator.buildMirrorSql(plans, sch)?.let { mirrorSql ->
                    onLog("> SUPABASE: installing ownership bridge (ledger → client's ownership table)...")
                    val bridgeResult = outer.applySql(mirrorSql, "ownership-bridge")
                    steps.add(bridgeResult)
                    onLog(
                        if (bridgeResult.ok) "  [OK] ownership bridge: ${DeadTableMigrator.describePlan(plans)}"
                        else "  [WARN] ownership bridge: ${bridgeResult.detail} — paid buyers may not see purchases"
                    )
                    // Reload the schema cache so the bridge is visible.
                    if (bridgeResult.ok) {
                        outer.reloadSchemaCache()?.let { onLog("  · $it") }
                    }
                }
            } else {
                onLog("  [SKIP] ownership bridge: schema failed to apply first")
            }
        }

        // Storage buckets, each followed by its policies.
        if (manifest.buckets.isNotEmpty()) {
            onLog("> SUPABASE: ensuring ${manifest.buckets.size} storage bucket(s)...")
            // A failed create adds one step and skips its policies; a successful create adds two
            // steps.
            for (b in manifest.buckets) {
                val r = outer.createBucket(b)
                steps.add(r)
                onLog(if (r.ok) "  [OK] bucket ${b.name}: ${r.detail}"
                      else "  [FAIL] bucket ${b.name}: ${r.detail}")
                if (r.ok) {
                    val pol = outer.installBucketPolicies(b)
                    steps.add(pol)
                    onLog(if (pol.ok) "  [OK] bucket ${b.name} policies: ${pol.detail}"
                          else "  [FAIL] bucket ${b.name} policies: ${pol.detail}")
                }
            }
        }

        manifest.auth?.let { auth ->
            onLog("> SUPABASE: applying auth config (${auth.providers.size} provider(s))...")
            // An ok result is logged as OK even if it is also marked skipped, because ok is tested
            // first.
            val r = outer.configureAuth(auth)
            steps.add(r)
            onLog(
                when {
                    r.ok -> "  [OK] auth ${r.detail}"
                    r.skipped -> "  [SKIP] auth: ${r.detail}"
                    else -> "  [FAIL] auth: ${r.detail}"
                }
            )
        }

        if (manifest.functions.isNotEmpty()) {
            onLog("> SUPABASE: deploying ${manifest.functions.size} edge function(s)...")
            for (fn in manifest.functions) {
                // Skip functions whose hash matches the last successful deploy.
                val fnHash = fn.hashCode()
                val lastHash = outer.tableSizeCache[fn.name]
                if (lastHash == null || lastHash != fnHash) {
                    val r = outer.deployFunction(fn)
                    steps.add(r)
                    if (r.ok) outer.tableSizeCache[fn.name] = fnHash
                    onLog(
                        when {
                            r.ok -> "  [OK] function ${fn.name}: ${r.detail}"
                            r.skipped -> "  [SKIP] function ${fn.name}: ${r.detail}"
                            else -> "  [FAIL] function ${fn.name}: ${r.detail}"
                        }
                    )
                } else {
                    steps.add(
                        SupabaseDeployer.StepResult(
                            "function ${fn.name}",
                            ok = true,
                            detail = "unchanged since last deploy",
                            skipped = true
                        )
                    )
                    onLog("  [SKIP] function ${fn.name}: unchanged since last deploy")
                }
            }
        }

        // Stripe: push payment secrets when a key is configured.
        if (outer.keyStore.isStripeReady) {
            // Each result from stripeSecrets is appended in the order returned, with ok taking
            // precedence over skipped in the log label.
            onLog("> STRIPE: configuring payment secrets...")
            for (r in outer.stripeSecrets()) {
                steps.add(r)
                onLog(
                    when {
                        r.ok -> "  [OK] ${r.step}: ${r.detail}"
                        r.skipped -> "  [SKIP] ${r.step}: ${r.detail}"
                        else -> "  [FAIL] ${r.step}: ${r.detail}"
                    }
                )
            }
        }

        // Push secrets for the other connectors.
        val newConnectorSteps = outer.razorpaySecrets() +
            outer.payPalSecrets() +
            outer.paystackSecrets() +
            outer.flutterwaveSecrets() +
            outer.mercadoPagoSecrets() +
            outer.payFastSecrets() +
            outer.resendSecrets() +
            outer.telegramSecrets() +
            outer.whatsAppSecrets() +
            outer.webhookSecrets() +
            outer.sheetsSecrets() +
            outer.calendarSecrets()
        // All twelve connector calls run and their results are concatenated before anything is
        // logged. An empty combined list produces neither the header line nor any steps.
        if (newConnectorSteps.isNotEmpty()) {
            onLog("> CONNECTORS: pushing secrets for active connectors...")
            for (r in newConnectorSteps) {
                steps.add(r)
                onLog(
                    when {
                        r.ok -> "  [OK] ${r.step}: ${r.detail}"
                        r.skipped -> "  [SKIP] ${r.step}: ${r.detail}"
                        else -> "  [FAIL] ${r.step}: ${r.detail}"
                    }
                )
            }
        }

        // Security gate — only once a schema has been applied.
        if (schemaOk && manifest.schemaSql != null) {
            // This needs both a schema and a successful apply, so a seed-only manifest never
            // reaches the security gate.
            val schemaName = outer.keyStore.getActiveSchema() ?: "public"
            onLog("> SECURITY: checking live policy effectiveness (\"$schemaName\")...")
            val lint = outer.securityGate(onLog)
            steps.add(lint)
            onLog(
                when {
                    // Here skipped is tested before ok, the reverse of the auth, function and
                    // secret labels, so a skipped gate is never logged as OK.
                    lint.skipped -> "  [SKIP] security gate: ${lint.detail}"
                    lint.ok -> "  [OK] security gate: ${lint.detail}"
                    else -> "  [FAIL] security gate: ${lint.detail}"
                }
            )
        }

        // The report carries only the ordered steps, and no overall pass or fail is computed here.
        return SupabaseDeployer.DeployReport(steps)
    }
}
