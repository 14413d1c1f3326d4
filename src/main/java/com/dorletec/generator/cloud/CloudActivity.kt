/*
 * Shows the cloud account screen, switching between a sign-in page and an account page with plan,
 * storage and project actions. onCreate builds a fixed frame of toolbar and scrolling column.
 * After that, render() clears the column and redraws it from the stored account and the cached
 * info field. onResume draws from cached data first and then calls refresh(), which fetches fresh
 * info off the main thread and redraws. A successful sign-in goes through onAccountReady, which
 * redraws, starts the follow-up sync work and may offer a wallet backup. ViewFactory holds the
 * toolbar and storage-bar builders that the screen uses.
 */
package com.dorletec.generator.cloud

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.BidiFormatter
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.cloud.CloudSession.Account
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.PushWizardUi
import com.dorletec.generator.ui.hasLiveWindow
import app.core.AccountInfo
import app.core.ApiException2
import app.core.CloudGate
import app.core.CreditsClient
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException

/**
 * Activity whose content column is rebuilt from scratch on every render() call, so rows are never
 * updated in place.
 */
class CloudActivity : AppCompatActivity() {

    private lateinit var ui: PushWizardUi
    private lateinit var headerTitle: TextView
    private lateinit var content: LinearLayout
    /**
     * Latest account info; null makes the account card show a spinner. It is set in onResume and
     * refresh(), and cleared by the clear and delete actions.
     */
    private var info: AccountInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = PushWizardUi(this)
        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(this@CloudActivity, R.color.background))
        }
        // The title starts empty; render() and renderSignedOut() set it through headerTitle.
        val actionBar = ViewFactory.buildToolbar(this, ui, "") { finish() }
        // Index 1 is the title TextView because buildToolbar adds the back ImageView first and the
        // title second; reordering those children breaks this cast.
        headerTitle = (actionBar as LinearLayout).getChildAt(1) as TextView
        outer.addView(actionBar)

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(28))
        }
        val sv = ScrollView(this).apply { isFillViewport = true; addView(content) }
        // Full width, zero height and weight 1, so the scroll view takes all the height left below
        // the toolbar.
        outer.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
        outer.textDirection = View.TEXT_DIRECTION_LOCALE
        setContentView(outer)

        onBuildSpecificAction()
    }

    override fun onResume() {
        super.onResume()
        // Loads the cached info before render() so the account card can show data at once instead
        // of a spinner; refresh() then replaces it with server data.
        info = CloudProjects.getMeJson(this)
        render()
        refresh()
        val acct = CloudSession.loadAccount(this)
        // The disconnected dialog is checked on every resume as well as after sign-in.
        if (acct != null && CloudProjects.isNotWelcomed(this, acct.userId))
            CloudDialogs.showAccountDisconnected(this, acct)
    }

    /** Called once an account is available: redraws the screen and starts the follow-up sync work. */
    private fun onAccountReady(acct: Account) {
        render()
        refresh()
        CloudInstance.attach(this)
        CloudChatSync.syncNow(this)
        if (CloudProjects.isNotWelcomed(this, acct.userId))
            CloudDialogs.showAccountDisconnected(this, acct)
        checkStorageWarning(acct)
        // Failures of either step are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { BillingManager.PurchaseRestorer.syncPurchases(this@CloudActivity) }
            runCatching { AdFreeRegistrar.SHARED.runRegistration(this@CloudActivity) }
        }
    }

    /**
     * Empty public hook that onCreate calls as its last step.
     */
    fun onBuildSpecificAction() {}

    /** Runs the wallet sync behind a progress dialog and reports the outcome. */
    private fun runBackup(acct: Account) {
        // The same progress text is used for every backup run.
        val busy = getString(R.string.cloud_action_option_label)
        CloudDialogs.runWithProgress(this, busy,
            work = { performBackup(acct) },
            done = { reportBackupResult(it) })
    }

    private fun performBackup(acct: Account): Int {
        // The returned count is the number of credits added; reportBackupResult treats 0 or less
        // as already up to date.
        return CloudWallet.syncWallet(this@CloudActivity, acct)
    }

    private fun reportBackupResult(result: Result<Int>) {
        result.onSuccess { n ->
            val message = if (n > 0) getString(R.string.backup_wallet_credits_added_template, n) else getString(R.string.backup_wallet_uptodate_template)
            CloudDialogs.showMessage(this, null, message)
        }
        result.onFailure { e -> CloudDialogs.showMessage(this, null, CloudDialogs.describeError(this, e)) }
    }

    /** Asks for confirmation; the positive button runs the backup. */
    private fun showRemoveConfirm(acct: Account) {
        // Nothing is shown when hasConnectionError reports true.
        if (CloudDialogs.hasConnectionError(this)) return
        CloudDialogs.newDialogBuilder(this)
            .setMessage(getString(R.string.cloud_settings_remove_msg))
            .setPositiveButton(getString(R.string.cloud_remove_ok)) { _, _ -> runBackup(acct) }
            .setNegativeButton(getString(R.string.cloud_action_cancel), null)
            .show()
    }

    /** Label for the current new-app policy. */
    private fun policyLabel(): String = getString(when (CloudProjects.getNewAppPolicy(this)) {
        CloudRules.NewAppPolicy.ASK -> R.string.cloud_rule_par_ask
        CloudRules.NewAppPolicy.PHONE -> R.string.new_app_from_phone_title
        CloudRules.NewAppPolicy.CLOUD -> R.string.new_app_from_cloud_title
    })

    /**
     * Builds three cards in order: the account summary, the option rows and the two destructive
     * rows.
     */
    private fun renderAccount(acct: Account) {
        val me = info
        val acctCard = ui.card()
        acctCard.addView(ui.sectionHeader(getString(R.string.cloud_settings_account, acct.email)))
        // Without info the summary, storage bar and warnings are replaced by an indeterminate
        // spinner.
        if (me != null) {
            acctCard.addView(TextView(this).apply {
                text = getString(R.string.cloud_summary_plan, CloudDialogs.describePlan(this@CloudActivity, me))
                textSize = 14f
                setTextColor(ui.cInk)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            })
            acctCard.addView(ViewFactory.buildStorageBar(this, ui, me), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.dp(8)
            })
            if (me.storageWarning()) {
                acctCard.addView(ui.note(getString(R.string.cloud_storage_warning,
                    DateFormat.getDateInstance().format(Date(me.lastSynced())))).apply { setTextColor(ui.cWarning) })
            }
            // Projects whose removal falls within the next week.
            val now = System.currentTimeMillis()
            for (project in me.apps) {
                val days = CloudRules.daysUntil(project.removeAt, now)
                // The range is inclusive: a project 0 or 7 days from removal gets a warning, while
                // -1 or 8 days adds nothing.
                if (days in 0..7) acctCard.addView(ui.note(getString(R.string.cloud_remove_countdown, project.name, days))
                    .apply { setTextColor(ui.cWarning) })
            }
        } else {
            acctCard.addView(ProgressBar(this).apply { isIndeterminate = true })
        }
        acctCard.addView(ui.note(getString(R.string.cloud_backup_info)).apply {
            setPadding(ui.dp(4), ui.dp(12), 0, 0)
        })
        content.addView(acctCard)

        val actionsCard = ui.card()
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_general_title), getString(R.string.cloud_opt_general_desc)) {
            startActivity(Intent(this, MyCloudActivity::class.java))
        })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_plans_title), getString(R.string.cloud_opt_plans_desc)) { startActivity(Intent(this, TeamsActivity::class.java)) })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.teams_title), null) { CloudDialogs.showTeamsDialog(this) {} })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_remove_title), getString(R.string.cloud_opt_remove_desc)) { showRemoveConfirm(acct) })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.billing_menu_title), getString(R.string.billing_menu_row_hint)) { CloudDialogs.openPlansActivity(this) })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_rules_title), policyLabel()) {
            // The callback redraws so the rules row shows the newly chosen policy label.
            CloudDialogs.showLocationPicker(this) { render() }
        })
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_refresh_title), getString(R.string.cloud_opt_refresh_desc)) { CloudDialogs.refreshRemoteProjects(this) })
        // The callback calls refresh(), which refetches info and redraws after the account menu
        // closes.
        actionsCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_accounts_title), getString(R.string.cloud_opt_accounts_desc)) { CloudDialogs.showAccountMenu(this) { refresh() } })
        content.addView(actionsCard)

        val dangerCard = ui.card()
        dangerCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_clear_title), null) {
            // Clearing info makes the redraw show the spinner card until the next refresh.
            CloudDialogs.showRemoveDialog(this) { info = null; render() }
        })
        dangerCard.addView(CloudDialogs.createOptionRow(this, ui, getString(R.string.cloud_opt_delete_title), null, ui.cError) {
            CloudDialogs.confirmDeleteAll(this) { info = null; render() }
        })
        content.addView(dangerCard)
    }

    /**
     * Draws the sign-in page. It is used only when render() finds no stored account.
     */
    private fun renderSignedOut() {
        headerTitle.text = getString(R.string.cloud_door_header)

        // Sign-in is disabled while a resting message is present.
        val resting = CloudGate.loadRestingMessage(this)
        val walled = resting != null
        val saved = ui.card()
        saved.addView(ui.sectionHeader(getString(R.string.cloud_intro_title)))
        saved.addView(ui.note(getString(R.string.cloud_door_sub)))
        addInfoRow(saved, "📱", R.string.cloud_perk1_title, R.string.cloud_perk1_sub)
        addInfoRow(saved, "⏪", R.string.cloud_perk2_title, R.string.cloud_perk2_sub)
        addInfoRow(saved, "🎁", R.string.cloud_perk3_title, R.string.cloud_perk3_sub)
        val signInBtn = ui.primaryButton(getString(R.string.cloud_sign_in)).apply {
            // A resting message both disables the button and dims it to half opacity, and a
            // warning note is added below it.
            isEnabled = !walled
            alpha = if (walled) 0.5f else 1f
            setOnClickListener { runCloudSignIn() }
        }
        saved.addView(signInBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(20) })
        if (walled) saved.addView(ui.note(getString(R.string.cloud_door_resting)).apply { setTextColor(ui.cWarning) })
        saved.addView(ui.note(getString(R.string.cloud_door_privacy)).apply {
            setPadding(ui.dp(4), ui.dp(12), 0, 0)
        })
        content.addView(saved)
    }

    private fun runCloudSignIn() {
        // Sign-in is not started when hasConnectionError reports true.
        if (CloudDialogs.hasConnectionError(this)) return
        lifecycleScope.launch {
            // This block runs on the main thread, so the credential UI can be shown; the server
            // sign-in itself runs later inside runWithProgress.
            val idToken = try {
                CloudSession.requestGoogleIdToken(this@CloudActivity)
            } catch (_: NoCredentialException) {
                CloudDialogs.showMessage(this@CloudActivity, null, getString(R.string.cloud_err_no_google_account))
                return@launch
            } catch (e: GetCredentialException) {
                // Provider-configuration and unsupported errors mean no usable credential setup,
                // so they get a separate message from other sign-in failures.
                val setupMissing = e is GetCredentialProviderConfigurationException || e is GetCredentialUnsupportedException
                CloudDialogs.showMessage(this@CloudActivity, null, getString(if (setupMissing) R.string.cloud_pwa_err_no_google_account else R.string.cloud_err_sign_in))
                return@launch
            } ?: return@launch
            CloudDialogs.runWithProgress(this@CloudActivity, getString(R.string.cloud_signing_in),
                work = { CloudSession.signIn(this@CloudActivity, idToken) },
                done = { result ->
                    result.onSuccess(::onAccountReady)
                    result.onFailure { e -> CloudDialogs.showMessage(this@CloudActivity, null, CloudDialogs.describeError(this@CloudActivity, e)) }
                })
        }
    }

    /**
     * Adds one perk row: a large emoji icon, then a weighted column holding a bold title over a
     * muted description.
     */
    private fun addInfoRow(parent: LinearLayout, icon: String, titleRes: Int, descRes: Int) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(ui.dp(4), ui.dp(14), 0, 0)
        }
        row.addView(TextView(this).apply { text = icon; textSize = 22f; setPadding(0, 0, ui.dp(12), 0) })
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(this).apply { text = getString(titleRes); textSize = 15f; setTextColor(ui.cInk); typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) })
        col.addView(TextView(this).apply { text = getString(descRes); textSize = 13f; setTextColor(ui.cMuted) })
        row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        parent.addView(row)
    }

    /** Reloads the account info; signs out when the server rejects the token. */
    private fun refresh() {
        lifecycleScope.launch {
            // Both server calls run on the IO dispatcher; sync failures are swallowed so the info
            // fetch still runs.
            withContext(Dispatchers.IO) {
                runCatching { CloudSession.sync(this@CloudActivity) }
                // With no stored account the IO block ends early, but render() below still runs.
                val acct = CloudSession.loadAccount(this@CloudActivity) ?: return@withContext
                runCatching { CloudApi(this@CloudActivity).getMe(acct.token) }
                    .onSuccess { info = it }
                    .onFailure { e -> if (e is ApiException2 && e.isUnauthorized) CloudSession.signOutIfToken(this@CloudActivity, acct.token) }
            }
            // The coroutine resumes on the main thread after the IO work, so render() only runs
            // when the activity window is still live.
            if (hasLiveWindow(this@CloudActivity)) render()
        }
    }

    /** When the wallet is out of sync and the server reports credits, offers to run the backup. */
    private fun checkStorageWarning(t: Account) {
        // Does nothing unless the local wallet is reported as out of step.
        if (!CloudWallet.isWalletMismatch(this)) return
        lifecycleScope.launch {
            val localId = LocalStorageManager(this@CloudActivity).appMintUserId
            // The balance is looked up by the local user id, not by the signed-in account.
            val cloudBalance = CreditsClient.fetchBalance(localId)
            // A null or zero balance shows nothing. The live-window check avoids showing a dialog
            // after the activity has gone away during the lookup.
            if (cloudBalance != null && cloudBalance > 0 && hasLiveWindow(this@CloudActivity)) {
                CloudDialogs.newDialogBuilder(this@CloudActivity)
                    .setTitle(getString(R.string.backup_wallet_mismatch_title))
                    .setMessage(getString(R.string.backup_wallet_mismatch_msg, cloudBalance))
                    .setPositiveButton(getString(R.string.backup_wallet_mismatch_ok)) { _, _ -> runBackup(t) }
                    .setNegativeButton(getString(R.string.backup_wallet_mismatch_cancel), null)
                    .show()
            }
        }
    }

    private fun render() {
        // Removing all views first makes render() safe to call repeatedly from resume, refresh and
        // dialog callbacks.
        content.removeAllViews()
        val acct = CloudSession.loadAccount(this)
        if (acct == null) { renderSignedOut(); return }
        headerTitle.text = getString(R.string.cloud_header)
        // When a resting message is present, a card showing it is placed above the account cards.
        CloudGate.loadRestingMessage(this)?.let { msg ->
            val card = ui.card()
            card.addView(ui.sectionHeader(getString(R.string.cloud_disabled_title)))
            card.addView(ui.note(msg))
            content.addView(card)
        }
        renderAccount(acct)
    }

    /**
     * Companion named ViewFactory; onCreate and renderAccount call its builders through that name.
     */
    companion object ViewFactory {
        val resourceNames =
            listOf("cloud_signin_menu", "cloud_door_header", "cloud_intro_title", "cloud_door_sub", "cloud_perk1_title", "cloud_perk1_sub", "cloud_perk2_title", "cloud_perk2_sub", "cloud_perk3_title", "cloud_perk3_sub", "cloud_sign_in", "cloud_door_resting", "cloud_door_privacy", "cloud_back", "cloud_signing_in", "cloud_err_no_google_account", "cloud_err_sign_in", "cloud_err_offline", "cloud_err_storage", "cloud_ok")

        /**
         * Builds a horizontal bar with a 44dp back button at index 0 and a weighted title TextView
         * at index 1. CloudActivity depends on that order.
         */
        fun buildToolbar(a: AppCompatActivity, ui: PushWizardUi, title: String, onBack: () -> Unit): View =
            LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Relative padding and padding mirror the bar in right-to-left locales.
                setPaddingRelative(ui.dp(12), ui.dp(14), ui.dp(8), ui.dp(10))
                addView(ImageView(a).apply {
                    layoutParams = LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))
                    setImageResource(R.drawable.back)
                    setColorFilter(ui.cInk)
                    setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                    contentDescription = a.getString(R.string.cloud_back)
                    isClickable = true; isFocusable = true
                    setOnClickListener { onBack() }
                })
                addView(TextView(a).apply {
                    text = title; textSize = 22f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(ui.cInk); setPaddingRelative(ui.dp(6), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }

        /**
         * Builds a vertical block with a thin progress bar and a muted text line that states usage
         * against quota.
         */
        fun buildStorageBar(a: AppCompatActivity, ui: PushWizardUi, m: AccountInfo): View =
            LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                val label = m.quota().label()?.toString() ?: a.getString(R.string.cloud_plan_free)
                addView(ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // The bar runs in thousandths for finer steps than percent.
                    max = 1000
                    // For example, 250 MB used of a 1000 MB limit gives 250 of 1000, a quarter
                    // bar. Using 1200 MB is capped at 1000. A zero limit skips the division and
                    // shows 0.
                    progress = if (m.quota().limit() > 0)
                        ((m.usage().bytes() * 1000) / m.quota().limit()).toInt().coerceIn(0, 1000)
                    else 0
                }, LinearLayout.LayoutParams(-1, ui.dp(10)))
                addView(TextView(a).apply {
                    val bidi = BidiFormatter.getInstance()
                    // The byte strings are wrapped so they keep their own direction when placed
                    // inside right-to-left text.
                    val used = bidi.unicodeWrap(CloudRules.formatBytes(m.usage().bytes()))
                    val cap = bidi.unicodeWrap(CloudRules.formatBytes(m.quota().limit()))
                    // A quota without a label gets the trial template with three arguments;
                    // otherwise the storage template also receives the label.
                    text = if (m.quota().label() == null)
                        a.getString(R.string.cloud_quota_trial_template, used, cap, m.usage().label())
                    else a.getString(R.string.cloud_storage_template, used, cap, m.usage().label(), label)
                    textSize = 13f
                    setTextColor(ui.cMuted)
                    setPadding(0, ui.dp(4), 0, 0)
                })
            }
    }
}
