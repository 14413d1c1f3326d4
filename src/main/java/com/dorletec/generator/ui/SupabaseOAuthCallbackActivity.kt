/*
 * Completes a sign-in redirect for the hosted database service and then makes sure a project is
 * chosen, using only dialogs and no layout of its own. The redirect URI is checked for a
 * mode=create shortcut, an error, or a state value that OAuthClient exchanges; after a successful
 * exchange the user's projects, listed through the shared SupabaseClient, lead to creation,
 * automatic use or a picker. Creation runs through an organization choice, a name and region form,
 * provisioning behind a progress dialog, and a dialog showing the new database password. Paths
 * that apply or create a project end in returnToAiAppCreation, which takes the activity class
 * stored by rememberReturn in shared preferences, clears it, and relaunches that activity with
 * EXTRA_FROM_OAUTH set.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AiKeyStore
import app.core.HttpErrorException
import app.core.OAuthClient
import app.core.ResourceIds
import app.core.SupabaseClient
import kotlinx.coroutines.launch

/**
 * Handles the Supabase OAuth redirect.
 *
 * Flow:
 *   1. The redirect intent arrives in `onCreate` or `onNewIntent`.
 *   2. The `state` query parameter is exchanged via [OAuthClient.exchangeCode].
 *   3. The user's projects are listed:
 *        - 0 projects → open the create-project wizard.
 *        - 1 project  → apply it automatically and return.
 *        - >1 project → show a project picker.
 *   4. Return to the activity recorded by [rememberReturn], or
 *      [AiAppCreationActivity] if none was recorded.
 *
 * A `mode=create` redirect opens the create-project wizard directly.
 */
class SupabaseOAuthCallbackActivity : AppCompatActivity() {

    /**
     * Lazy, so the key store is built on first use inside handleIntent, after the activity has a
     * usable Context; picker shares this same store, so tokens saved by the exchange are visible
     * to later project calls.
     */
    private val keyStore by lazy { AiKeyStore.getInstance(this) }
    private val picker   by lazy { SupabaseClient(keyStore) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No setContentView: this activity only shows dialogs.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the redirect now being
        // handled when an existing instance is reused.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri: Uri? = intent?.data
        // Without a data URI there is nothing to process, so the activity closes silently instead
        // of leaving an empty screen.
        if (uri == null) {
            finish()
            return
        }

        // `mode=create` goes straight to project creation; it needs a stored
        // access token.
        if (uri.getQueryParameter("mode") == "create") {
            // Unlike the normal redirect, this branch performs no code exchange, so it can only
            // proceed if a usable token is already stored.
            if (keyStore.getValidAccessToken() == null) {
                showError(getString(ResourceIds.notSignedIn))
                return
            }
            promptCreateProject(getString(ResourceIds.createProjectReason))
            return
        }

        val errorParam = uri.getQueryParameter("error")
        // A provider error is reported before any state check, and the description is appended
        // after a blank line only when present; for example error=access_denied with no
        // description shows just the error value.
        if (!errorParam.isNullOrBlank()) {
            val desc = uri.getQueryParameter("error_description").orEmpty()
            showError(getString(ResourceIds.oauthError, errorParam,
                    if (desc.isNotBlank()) "\n\n$desc" else ""))
            return
        }

        val state = uri.getQueryParameter("state")
        if (state.isNullOrBlank()) {
            showError(getString(ResourceIds.oauthMissingState))
            return
        }

        // The exchange and listing run in lifecycleScope, so they are cancelled if the activity is
        // destroyed before they finish.
        val oauth = OAuthClient(keyStore)
        lifecycleScope.launch {
            val exchangeResult = oauth.exchangeCode(state)
            if (exchangeResult.isFailure) {
                val ex = exchangeResult.exceptionOrNull()
                // Falls back to a generic text when the failure carries no message, so the
                // formatted error never shows a null.
                val msg = ex?.message ?: getString(ResourceIds.unknownError)
                showError(getString(ResourceIds.oauthExchangeFailed, msg))
                return@launch
            }

            // List projects and branch.
            try {
                val projects = picker.listProjects()
                when {
                    projects.isEmpty() -> {
                        // No projects yet: open the create-project wizard.
                        promptCreateProject(getString(ResourceIds.noProjectsReason))
                    }
                    // A single project needs no choice; auto = true selects the wording that says
                    // it was picked automatically.
                    projects.size == 1 -> applyAndFinish(projects[0], auto = true)
                    else -> showProjectPicker(projects)
                }
            } catch (e: Exception) {
                // A listing failure after a successful sign-in is shown as a toast instead of a
                // blocking dialog, and the user is still returned, since the sign-in itself
                // succeeded.
                Toast.makeText(
                    this@SupabaseOAuthCallbackActivity,
                    getString(ResourceIds.listProjectsFailed, e.message),
                    Toast.LENGTH_LONG,
                ).show()
                returnToAiAppCreation()
            }
        }
    }

    // ── Project creation wizard ──────────────────────────────────────────
    // `reason` (when non-null) is shown above the wizard, or before the error
    // when no organization is available.
    private fun promptCreateProject(reason: String? = null) {
        lifecycleScope.launch {
            // A failed organization lookup shows its own error and ends the flow.
            val orgs = try { picker.listOrganizations() } catch (e: Exception) {
                showError(e.message ?: getString(ResourceIds.unknownError))
                return@launch
            }
            if (orgs.isEmpty()) {
                // The reason, when given, is put before the no-organization message with a blank
                // line between them, so the user sees why creation was attempted and why it cannot
                // continue.
                showError((reason?.let { "$it\n\n" } ?: "") +
                    getString(ResourceIds.noOrganizations))
                return@launch
            }
            // With one organization the chooser is skipped and the form opens directly.
            if (orgs.size == 1) {
                showCreateWizard(orgs.first(), reason)
                return@launch
            }
            val labels = orgs.map { it.name }.toTypedArray()
            AlertDialog.Builder(this@SupabaseOAuthCallbackActivity)
                .setTitle(getString(ResourceIds.chooseOrganizationTitle))
                .setItems(labels) { _, which -> showCreateWizard(orgs[which], reason) }
                .setNegativeButton(getString(ResourceIds.cancel)) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    private fun showCreateWizard(org: SupabaseClient.Organization, reason: String?) {
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 12)
            reason?.let {
                addView(TextView(this@SupabaseOAuthCallbackActivity).apply {
                    text = it
                    gravity = android.view.Gravity.START
                    setPadding(0, 0, 0, 16)
                })
            }
        }

        val orgNote = TextView(this).apply {
            text = getString(ResourceIds.organizationNote, org.name)
            setPadding(0, 0, 0, 16)
        }
        pad.addView(orgNote)

        val nameInput = EditText(this).apply {
            hint = getString(ResourceIds.projectNameHint)
            // Seeds a unique-looking default name from the last six digits of the current time; a
            // clock reading ending in 482913 gives the prefix followed by 482913.
            setText(getString(ResourceIds.projectNamePrefix) +
                System.currentTimeMillis().toString().takeLast(6))
            inputType = InputType.TYPE_CLASS_TEXT
            // Places the cursor after the prefilled text so typing extends the suggestion instead
            // of inserting before it.
            setSelection(text.length)
        }
        pad.addView(nameInput)

        val regions = picker.listRegions()
        val regionSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@SupabaseOAuthCallbackActivity,
                android.R.layout.simple_spinner_dropdown_item,
                regions.map { it.toString() },
            )
            // indexOfFirst returns -1 when no region matches the default; coerceAtLeast(0) then
            // selects the first entry instead of an invalid position.
            val idx = regions.indexOfFirst { it.code == picker.defaultRegion() }
            setSelection(idx.coerceAtLeast(0))
        }
        pad.addView(TextView(this).apply { text = getString(ResourceIds.regionLabel); setPadding(0, 24, 0, 4) })
        pad.addView(regionSpinner)

        AlertDialog.Builder(this)
            .setTitle(getString(ResourceIds.createProjectTitle))
            .setView(pad)
            .setPositiveButton(getString(ResourceIds.createProject)) { _, _ ->
                val name = nameInput.text.toString().trim().ifBlank { "appmint" }
                // The spinner was filled from regions in the same order, so its selected position
                // indexes straight back to the region and its code.
                val region = regions[regionSpinner.selectedItemPosition]
                runCreate(org, name, region.code)
            }
            .setNegativeButton(getString(ResourceIds.cancel)) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun runCreate(org: SupabaseClient.Organization, name: String, region: String) {
        // Indeterminate spinner while the project is provisioned.
        val progress = ProgressDialog(this).apply {
            setTitle(getString(ResourceIds.creatingProjectTitle))
            setMessage(getString(ResourceIds.creatingProjectMessage))
            // Not cancelable, so the user cannot dismiss it while the coroutine is still creating
            // and polling the project.
            setCancelable(false)
            isIndeterminate = true
            show()
        }
        lifecycleScope.launch {
            try {
                // The generated secret is used as the database password and is kept in this scope
                // so it can be shown once the project is active.
                val dbPassword = picker.generateSecret()
                val created = picker.createProject(name, org.id, region, dbPassword)
                progress.setMessage(getString(ResourceIds.projectCreatedStatus, created.status))

                // waitUntilActive reports status and elapsed milliseconds through the callback;
                // the update is posted with runOnUiThread because the callback's thread is decided
                // by that method, and elapsedMs / 1000 shows seconds.
                val final = picker.waitUntilActive(created.ref) { status, elapsedMs ->
                    runOnUiThread {
                        progress.setMessage(getString(
                            ResourceIds.provisioningProgress,
                            created.name, status, elapsedMs / 1000))
                    }
                }

                // The progress dialog closes before resumeAndWait, so that final key check runs
                // without a spinner; its result only selects the readiness note in the next
                // dialog.
                progress.dismiss()
                // Check whether the anon key is available yet; the dialog
                // notes it if not.
                val anonReady = picker.resumeAndWait(final)
                showDbPasswordDialog(final, dbPassword, anonReady)
            } catch (e: HttpErrorException) {
                progress.dismiss()
                val friendly = e.message ?: getString(ResourceIds.createProjectErrorDefault)
                AlertDialog.Builder(this@SupabaseOAuthCallbackActivity)
                    .setTitle(getString(ResourceIds.createProjectErrorTitle))
                    .setMessage(friendly)
                    .setPositiveButton(getString(ResourceIds.useExistingProject)) { _, _ ->
                        lifecycleScope.launch {
                            val projects = try { picker.listProjects() }
                                catch (e: Exception) {
                                    showError(getString(ResourceIds.listProjectsFailed, e.message))
                                    return@launch
                                }
                            // With no existing projects there is nothing to pick, so the activity
                            // just closes; otherwise the picker offers creation again plus the
                            // list.
                            if (projects.isEmpty()) finish() else showProjectPicker(projects)
                        }
                    }
                    .setNeutralButton(getString(ResourceIds.viewPricing)) { _, _ ->
                        try {
                            // Opens the service's pricing page in whatever app handles the link;
                            // the activity finishes either way.
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://supabase.com/pricing")))
                        } catch (e: Exception) { }
                        finish()
                    }
                    .setNegativeButton(getString(ResourceIds.cancel)) { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
            } catch (e: Exception) {
                progress.dismiss()
                showError(getString(ResourceIds.createProjectFailed, e.message))
            }
        }
    }

    private fun showDbPasswordDialog(
        project: SupabaseClient.Project,
        dbPassword: String,
        anonReady: Boolean,
    ) {
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 12)
        }
        // anonReady comes from resumeAndWait in runCreate and only changes this note; the password
        // is shown in both cases.
        val readinessNote = if (anonReady)
            getString(ResourceIds.anonKeyReady)
        else
            getString(ResourceIds.anonKeyPending)
        pad.addView(TextView(this).apply {
            text = getString(
                ResourceIds.projectCreatedMessage,
                project.name, project.region, readinessNote)
            setPadding(0, 0, 0, 16)
        })

        val field = EditText(this).apply {
            setText(dbPassword)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Not focusable, so the keyboard never opens and the text cannot be edited, while
            // setTextIsSelectable still allows long-press selection and copying.
            isFocusable = false
            isLongClickable = true
            setTextIsSelectable(true)
        }
        pad.addView(field)

        AlertDialog.Builder(this)
            .setTitle(getString(ResourceIds.dbPasswordTitle))
            .setView(pad)
            .setPositiveButton(getString(ResourceIds.copyPassword)) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the exact generated password, not the field text, so the clipboard gets
                // the value sent to createProject.
                cm.setPrimaryClip(ClipData.newPlainText(getString(ResourceIds.dbPasswordClipLabel), dbPassword))
                Toast.makeText(this, getString(ResourceIds.passwordCopied), Toast.LENGTH_LONG).show()
                returnToAiAppCreation()
            }
            .setNegativeButton(getString(ResourceIds.dbPasswordDismiss)) { _, _ -> returnToAiAppCreation() }
            .setCancelable(false)
            .show()
    }

    private fun showProjectPicker(projects: List<SupabaseClient.Project>) {
        // The first item starts project creation; the others apply an
        // existing project.
        val createLabel = getString(ResourceIds.createNewProjectItem)
        // Index 0 is the create entry, so project i sits at which = i + 1; a status other than
        // blank or ACTIVE_HEALTHY is added after a dot, e.g. a project with status X shows as its
        // name, a dot, then X.
        val labels = (listOf(createLabel) + projects.map { p ->
            val region = if (p.status.isNotBlank() && p.status != "ACTIVE_HEALTHY")
                "  ·  ${p.status}" else ""
            "${p.name}$region"
        }).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(ResourceIds.chooseProjectTitle))
            .setItems(labels) { _, which ->
                if (which == 0) {
                    promptCreateProject()
                } else {
                    lifecycleScope.launch {
                        // applyAndFinish suspends in resumeAndWait, so it needs a coroutine; the
                        // click callback itself is not suspending.
                        applyAndFinish(projects[which - 1], auto = false)
                    }
                }
            }
            .setOnCancelListener { finish() }
            .show()
    }

    private suspend fun applyAndFinish(project: SupabaseClient.Project, auto: Boolean) {
        // The returned flag tells whether the project's anon key is available yet and selects the
        // ready or pending message.
        val anonReady = picker.resumeAndWait(project)
        val prefix = if (auto)
            getString(ResourceIds.projectAutoSelected, project.name)
        else
            getString(ResourceIds.projectSelected, project.name)
        val msg = if (anonReady) getString(ResourceIds.projectAppliedReady, prefix)
                  else           getString(ResourceIds.projectAppliedPending, prefix)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        returnToAiAppCreation()
    }

    private fun returnToAiAppCreation() {
        // Return to the activity recorded by [rememberReturn], falling back
        // to AiAppCreationActivity when none was recorded.
        //
        // CLEAR_TOP | SINGLE_TOP brings an existing instance of the target
        // forward instead of stacking a new one on top.
        val target = takeReturnTarget(this) ?: AiAppCreationActivity::class.java
        startActivity(Intent(this, target).apply {
            // NEW_TASK lets the start proceed no matter how this activity was launched from the
            // redirect.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_FROM_OAUTH, true)
        })
        // Finishing here removes this dialog-only activity so back does not return to a blank
        // screen.
        finish()
    }

    companion object {
        /**
         * Extra set on the relaunched activity so it can tell it was reached from this callback.
         */
        const val EXTRA_FROM_OAUTH = "supabase_oauth_complete"

        private const val RETURN_PREFS = "supabase_oauth_return"
        private const val RETURN_KEY = "activity"

        /**
         * Record the [Activity] that should be shown again once the OAuth
         * flow completes.
         */
        fun rememberReturn(activity: Activity) {
            // Only the class name is stored, under one key, so each call replaces any earlier
            // target.
            activity.getSharedPreferences(RETURN_PREFS, MODE_PRIVATE)
                .edit()
                .putString(RETURN_KEY, activity.javaClass.name)
                .apply()
        }

        /** Read and clear the recorded return activity. Only Activities
         * inside the app's own package are accepted. */
        @Suppress("UNCHECKED_CAST")
        fun takeReturnTarget(ctx: Context): Class<out Activity>? {
            val prefs = ctx.getSharedPreferences(RETURN_PREFS, MODE_PRIVATE)
            val name = prefs.getString(RETURN_KEY, null) ?: return null
            // The key is removed before validation, so an unusable name is also discarded instead
            // of being retried.
            prefs.edit().remove(RETURN_KEY).apply()
            // Names outside the app's own package are rejected before any class lookup.
            if (!name.startsWith("com.dorletec.generator.")) return null
            // runCatching turns a missing or unloadable class into null instead of an exception.
            val cls = runCatching { Class.forName(name) }.getOrNull() ?: return null
            // The unchecked cast runs only after isAssignableFrom confirms the class is an
            // Activity subtype.
            return if (Activity::class.java.isAssignableFrom(cls))
                @Suppress("UNCHECKED_CAST")
                (cls as Class<out Activity>)
            else
                null
        }
    }

    /**
     * Used for every terminal failure; the positive button and the dismiss listener both finish,
     * so the activity never stays open after the error is closed.
     */
    private fun showError(message: String) {
        // Closing the dialog in any way finishes this activity.
        AlertDialog.Builder(this)
            .setTitle(getString(ResourceIds.errorTitle))
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> finish() }
            .setOnDismissListener { finish() }
            .show()
    }
}
