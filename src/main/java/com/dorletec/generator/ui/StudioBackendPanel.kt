package com.dorletec.generator.ui

import android.app.AlertDialog
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.core.ApiKeyValidator
import app.core.OAuthClient
import app.core.RlsPolicyRepair
import app.core.StripeKeyValidator
import app.core.SupabaseClient
import app.core.SupabaseDeployer
import app.core.SupabaseManifest
import com.dorletec.generator.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/*
 * The studio's "Backend" panel: the Supabase project (connect, switch, wake, RLS check, Google
 * sign-in check) and the connector forms whose Save buttons run the connector save pieces.
 */

/** The backend panel: connection status and the backend actions. */
internal fun AiAppCreationActivity.showBackendPanel() {
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    box.addView(TextView(this).apply { text = SupabaseConnectFlow.status(this@showBackendPanel).label; setPadding(dp(12), 0, dp(12), dp(8)) })
    val dialog = AlertDialog.Builder(this)
        .setTitle(getString(R.string.conn_backend_title))
        .setView(ScrollView(this).apply { addView(box) })
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
    fun link(label: Int, action: () -> Unit) = box.addView(actionLink(getString(label)) { dialog.dismiss(); action() })
    link(R.string.conn_connect_supabase) { showConnectSupabasePrompt() }
    link(R.string.conn_switch_project) {
        val key = appKey()
        lifecycleScope.launch {
            ProjectSwitcherLoader(OAuthClient(keyStore), SupabaseClient(keyStore), this@showBackendPanel, keyStore.getAppProject(key), key).run()
        }
    }
    link(R.string.conn_deploy_backend) { whenBackend { _, _ -> lifecycleScope.launch { deployBackend() } } }
    link(R.string.conn_check_database) { whenBackend { url, anon -> lifecycleScope.launch { checkDatabase(url, anon) } } }
    link(R.string.conn_check_rls) { askRlsTable() }
    link(R.string.conn_check_google) { lifecycleScope.launch { checkGoogleConnector() } }
    link(R.string.conn_connectors) { showConnectors() }
    link(R.string.cs_import_title) { publishProject() }
    link(R.string.conn_sites) { showSites() }
}

/** Deploys the project's supabase_* files (schema, seed, buckets, functions) with a console in the chat. */
private suspend fun AiAppCreationActivity.deployBackend() {
    val manifest = SupabaseManifest.parse(projectFiles())
    if (manifest.isEmpty) { addInfoBubble(getString(R.string.conn_no_backend_files)); return }
    redeployWithConsole(TerminalConsole(), manifest)
}

private fun AiAppCreationActivity.whenBackend(run: (url: String, anon: String) -> Unit) {
    val url = keyStore.supabaseUrl
    val anon = keyStore.supabaseAnonKey
    if (url.isNullOrBlank() || anon.isNullOrBlank()) {
        Toast.makeText(this, getString(R.string.conn_no_backend), Toast.LENGTH_LONG).show()
        showConnectSupabasePrompt()
    } else run(url, anon)
}

/** Asks the database; an awake one is confirmed, the other states get checkDatabaseAwake's dialogs. */
private suspend fun AiAppCreationActivity.checkDatabase(url: String, anon: String) {
    val ref = SupabaseConnectFlow.projectRefOf(url).orEmpty()
    if (withContext(Dispatchers.IO) { databaseAnswers(url, anon) }) {
        Toast.makeText(this, getString(R.string.conn_database_awake), Toast.LENGTH_SHORT).show()
        return
    }
    checkDatabaseAwake(url, keyStore.getValidAccessToken() != null, anon, SupabaseClient(keyStore), ref)
}

private fun AiAppCreationActivity.askRlsTable() {
    val input = EditText(this).apply { hint = getString(R.string.conn_rls_table_hint); isSingleLine = true }
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.conn_check_rls))
        .setView(input)
        .setPositiveButton(getString(R.string.ok)) { _, _ ->
            val table = input.text.toString().trim()
            if (table.isNotEmpty()) whenBackend { _, _ -> lifecycleScope.launch { runRlsCheck(table) } }
        }
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
}

/**
 * RLS check of one table of the project's schema: probes its live policies; a table with RLS off or
 * without a policy gets a repair (owner-only access when it has a user_id column, else read access
 * for signed-in users), after which the live policies are logged and read again.
 */
internal suspend fun AiAppCreationActivity.runRlsCheck(table: String): SupabaseDeployer.StepResult {
    val console = TerminalConsole()
    val db = SupabaseDeployer(keyStore)
    val definition = projectFiles()["supabase_schema.sql"]?.let { RlsPolicyRepair.TableDefinitionFinder.find(it, table) }
    val probe = withContext(Dispatchers.IO) { probeRlsTable(definition?.let { RlsPolicyRepair.policiesSql(table) }, db) }
    console.addLog("${probe.step}: ${if (probe.ok) "ok" else probe.detail}")
    if (!probe.ok) return done(table, probe)
    if (!needsRepair(probe.detail)) return done(table, probe, R.string.conn_rls_clean)
    val n = table.replace("\"", "")
    val t = "\"" + n + "\""
    val policy = if (Regex("""\buser_id\b""").containsMatchIn(definition.orEmpty()))
        "create policy \"${n}_owner_all\" on $t for all to authenticated using (auth.uid() = user_id) with check (auth.uid() = user_id);"
    else "create policy \"${n}_read\" on $t for select to authenticated using (true);"
    val repair = RlsPolicyRepair.RepairStatement(table, "alter table $t enable row level security;\n$policy")
    val applied = withContext(Dispatchers.IO) { applyRlsRepair(db, repair) }
    console.addLog("${applied.step}: ${if (applied.ok) "ok" else applied.detail}")
    if (!applied.ok) return done(table, applied)
    withContext(Dispatchers.IO) { logLivePolicies(db, table) }
    val after = withContext(Dispatchers.IO) { fetchRlsPolicies(db, table) }
    return done(table, after, if (after.ok && !needsRepair(after.detail)) R.string.conn_rls_repaired else 0)
}

/** RLS is off, or no policy row came back. */
private fun needsRepair(rowsJson: String): Boolean {
    val rows = runCatching { JSONArray(rowsJson) }.getOrNull() ?: return false
    if (rows.length() == 0) return false
    val first = rows.getJSONObject(0)
    return !first.optBoolean("rls_enabled") || (0 until rows.length()).all { rows.getJSONObject(it).isNull("policyname") }
}

private fun AiAppCreationActivity.done(table: String, r: SupabaseDeployer.StepResult, okText: Int = 0): SupabaseDeployer.StepResult {
    addInfoBubble(if (r.ok && okText != 0) getString(okText, table) else getString(R.string.conn_rls_failed, table, r.detail.take(300)))
    return r
}

// ── Connector forms ────────────────────────────────────────────────────────

private fun AiAppCreationActivity.showConnectors() {
    val forms = linkedMapOf<String, () -> Unit>(
        "Stripe" to ::stripeForm, "Razorpay" to ::razorpayForm, "Paystack" to ::paystackForm,
        "Flutterwave" to ::flutterwaveForm, "Mercado Pago" to ::mercadoPagoForm, "PayPal" to ::paypalForm,
        "PayFast" to ::payfastForm, "Telegram" to ::telegramForm, "WhatsApp" to ::whatsappForm,
        "Webhooks" to ::webhookForm, "Resend" to ::resendForm,
        "Google Sheets" to { googleForm(true) }, "Google Calendar" to { googleForm(false) },
    )
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.conn_connectors))
        .setItems(forms.keys.toTypedArray()) { _, which -> forms.values.elementAt(which)() }
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
}

/** A connector form: labelled fields, the enable switch and Save (which closes it and runs [onSave]). */
private class ConnectorForm(val activity: AiAppCreationActivity, title: String, enabled: Boolean) {
    val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0) }
    val enable = Switch(activity).apply { text = activity.getString(R.string.conn_enabled); isChecked = enabled }
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(ScrollView(activity).apply { addView(box) })
        .setPositiveButton(activity.getString(R.string.conn_save), null)
        .setNegativeButton(activity.getString(R.string.cancel), null)
        .create()

    fun field(label: Int, value: String?, secret: Boolean = false): EditText = EditText(activity).apply {
        hint = activity.getString(label)
        setText(value.orEmpty())
        isSingleLine = true
        if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        box.addView(this)
    }

    fun check(label: Int, value: Boolean) = CheckBox(activity).apply { text = activity.getString(label); isChecked = value; box.addView(this) }

    fun show(onSave: suspend () -> Unit) {
        box.addView(enable)
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            activity.lifecycleScope.launch { onSave() }
        }
    }
}

private val EditText.value get() = text.toString().trim()

private fun AiAppCreationActivity.stripeForm() {
    val f = ConnectorForm(this, "Stripe", keyStore.isStripeEnabled)
    val pk = f.field(R.string.conn_f_publishable_key, keyStore.stripePublishableKey)
    val sk = f.field(R.string.conn_f_secret_key, keyStore.stripeSecretKey, secret = true)
    f.show { addStripePaymentsCoroutine(sk.value, this, StripeKeyValidator.keyMode(sk.value) ?: "test", pk.value, f.enable) }
}

private fun AiAppCreationActivity.razorpayForm() {
    val f = ConnectorForm(this, "Razorpay", keyStore.isRazorpayEnabled())
    val id = f.field(R.string.conn_f_key_id, keyStore.getRazorpayKeyId())
    val secret = f.field(R.string.conn_f_key_secret, keyStore.getRazorpayKeySecret(), secret = true)
    f.show { saveRazorpaySettings(this, id.value, secret.value, f.enable) }
}

private fun AiAppCreationActivity.paystackForm() {
    val f = ConnectorForm(this, "Paystack", keyStore.isPaystackEnabled())
    val pk = f.field(R.string.conn_f_public_key, keyStore.getPaystackPublicKey())
    val sk = f.field(R.string.conn_f_secret_key, keyStore.getPaystackSecretKey(), secret = true)
    f.show { savePaystackSettings(this, sk.value, pk.value, f.enable) }
}

private fun AiAppCreationActivity.flutterwaveForm() {
    val f = ConnectorForm(this, "Flutterwave", keyStore.isFlwEnabled())
    val pk = f.field(R.string.conn_f_public_key, keyStore.getFlwPublicKey())
    val sk = f.field(R.string.conn_f_secret_key, keyStore.getFlwSecretKey(), secret = true)
    f.show { FlutterwaveSaveAction(sk.value, this, pk.value, f.enable)(lifecycleScope) }
}

private fun AiAppCreationActivity.mercadoPagoForm() {
    val f = ConnectorForm(this, "Mercado Pago", keyStore.isMpEnabled())
    val pk = f.field(R.string.conn_f_public_key, keyStore.getMpPublicKey())
    val token = f.field(R.string.conn_f_access_token, keyStore.getMpAccessToken(), secret = true)
    f.show { MercadopagoSaveAction(token.value, this, pk.value, f.enable)(lifecycleScope) }
}

private fun AiAppCreationActivity.paypalForm() {
    val f = ConnectorForm(this, "PayPal", keyStore.isPaypalEnabled())
    val id = f.field(R.string.conn_f_client_id, keyStore.getPaypalClientId())
    val secret = f.field(R.string.conn_f_client_secret, keyStore.getPaypalClientSecret(), secret = true)
    val live = f.check(R.string.conn_live, keyStore.isPaypalLive())
    f.show { PaypalSaveAction(id.value, secret.value, live.isChecked, this, f.enable)(lifecycleScope) }
}

private fun AiAppCreationActivity.payfastForm() {
    val f = ConnectorForm(this, "PayFast", keyStore.isPayfastEnabled())
    val id = f.field(R.string.conn_f_merchant_id, keyStore.getPayfastMerchantId())
    val key = f.field(R.string.conn_f_merchant_key, keyStore.getPayfastMerchantKey())
    val pass = f.field(R.string.conn_f_passphrase, keyStore.getPayfastPassphrase(), secret = true)
    val live = f.check(R.string.conn_live, keyStore.isPayfastLive())
    f.show { PayfastSaveAction(id.value, pass.value, live.isChecked, this, key.value, f.enable)(lifecycleScope) }
}

private fun AiAppCreationActivity.telegramForm() {
    val f = ConnectorForm(this, "Telegram", keyStore.isTelegramEnabled())
    val token = f.field(R.string.conn_f_bot_token, keyStore.getTelegramBotToken(), secret = true)
    val chat = f.field(R.string.conn_f_chat_id, keyStore.getTelegramChatId())
    f.box.addView(actionLink(getString(R.string.conn_detect_chat)) {
        lifecycleScope.launch { addTelegramChatLookupCoroutine(token.value, chat, this@telegramForm) }
    })
    f.show { addTelegramSaveCoroutine(token.value, this, chat.value, f.enable) }
}

private fun AiAppCreationActivity.whatsappForm() {
    val f = ConnectorForm(this, "WhatsApp", keyStore.isWhatsappEnabled())
    val token = f.field(R.string.conn_f_access_token, keyStore.getWhatsappAccessToken(), secret = true)
    val phone = f.field(R.string.conn_f_phone_number_id, keyStore.getWhatsappPhoneNumberId())
    f.show { addWhatsappSaveCoroutine(token.value, phone.value, this, f.enable) }
}

private fun AiAppCreationActivity.webhookForm() {
    val f = ConnectorForm(this, "Webhooks", keyStore.isWebhookEnabled())
    val first = keyStore.getWebhookTargets().entries.firstOrNull()
    val name = f.field(R.string.conn_f_webhook_name, first?.key ?: "default")
    val url = f.field(R.string.conn_f_webhook_url, first?.value)
    val secret = f.field(R.string.conn_f_webhook_secret, keyStore.getWebhookSecret(), secret = true)
    f.show { addWebhookSaveCoroutine(url.value, secret.value, this, name.value.ifBlank { "default" }, f.enable) }
}

private fun AiAppCreationActivity.resendForm() {
    val f = ConnectorForm(this, "Resend", keyStore.isResendEnabled())
    val key = f.field(R.string.conn_f_api_key, keyStore.resendApiKey, secret = true)
    val from = f.field(R.string.conn_f_from, keyStore.resendFrom)
    f.show { saveResendSettings(this, key.value, from, f.enable) }
}

/** Google Sheets ([sheets]) or Calendar: a service-account key (pasted or picked) and the sheet or calendar id. */
private fun AiAppCreationActivity.googleForm(sheets: Boolean) {
    val kind = if (sheets) "Google Sheets" else "Google Calendar"
    val f = ConnectorForm(this, kind, if (sheets) keyStore.isSheetsEnabled() else keyStore.isCalendarEnabled())
    val json = f.field(R.string.conn_f_service_account, null).apply { isSingleLine = false; maxLines = 4 }
    f.box.addView(actionLink(getString(R.string.conn_pick_json)) { pickTarget = json; pickJson.launch("application/json") })
    val id = f.field(if (sheets) R.string.conn_f_sheet_id else R.string.conn_f_calendar_id,
        if (sheets) keyStore.googleSheetId else keyStore.googleCalendarId)
    f.show {
        val (sa, err) = ApiKeyValidator.parseServiceAccountJson(json.value)
        if (sa == null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return@show }
        val on = f.enable.isChecked
        if (sheets) saveGoogleConnector({ a, sheet -> checkSheetsAccess(a, sheet) }, sa, id.value,
            { keyStore.setGoogleSheetId(it); keyStore.setSheetsEnabled(on) }, kind, on)
        else saveGoogleConnector({ a, cal -> CalendarSectionVerifier(a, cal)() ?: ApiKeyValidator.ValidationResult(false) }, sa, id.value,
            { keyStore.setGoogleCalendarId(it); keyStore.setCalendarEnabled(on) }, kind, on)
    }
}
