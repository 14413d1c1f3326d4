package com.dorletec.generator.cloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.text.format.DateUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AccountInfo
import app.core.ApiException2
import app.core.ResourceIds
import app.core.ThemeRes
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.PushWizardUi
import com.dorletec.generator.ui.hasLiveWindow
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.launch

/** Shared texts and dialogs of the cloud screens. */
object CloudDialogs {

    /**
     * The plan's name as the cloud's plan list labels it; a plan the list lacks shows its id
     * capitalised; a read-only account says so after the name.
     */
    fun describePlan(ctx: Context, info: AccountInfo): String {
        val name = info.plans[info.plan]?.label?.takeIf { it.isNotBlank() }
            ?: info.plan.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        return if (info.readOnly) ctx.getString(ResourceIds.cloud_plan_read_only, name) else name
    }

    /** A dialog builder in the app's dialog theme. */
    fun newDialogBuilder(activity: Activity): AlertDialog.Builder = AlertDialog.Builder(activity, ThemeRes.dialogTheme)

    /** A message with an OK button; nothing is shown once the window is gone. */
    fun showMessage(activity: Activity, title: String?, message: String) {
        if (!hasLiveWindow(activity)) return
        newDialogBuilder(activity).apply { if (title != null) setTitle(title) }
            .setMessage(message)
            .setPositiveButton(activity.getString(ResourceIds.cloud_ok), null)
            .show()
    }

    /** The text shown for a failed cloud call: the cloud's own message, or offline / generic. */
    fun describeError(ctx: Context, e: Throwable): String = when {
        e is ApiException2 && e.isOffline -> ctx.getString(ResourceIds.cloud_err_offline)
        e is ApiException2 && e.message.isNotBlank() -> e.message
        e is IOException -> ctx.getString(ResourceIds.cloud_err_offline)
        else -> ctx.getString(ResourceIds.cloud_err_generic)
    }

    /**
     * Runs [work] off the main thread behind a progress dialog titled [title], then hands its
     * result to [done] on the main thread while the screen is still there.
     */
    fun <T> runWithProgress(activity: AppCompatActivity, title: String, work: () -> T, done: (Result<T>) -> Unit) {
        if (!hasLiveWindow(activity)) return
        val progress = newDialogBuilder(activity)
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                val pad = (24 * activity.resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply { text = title; setPadding(pad / 2, 0, 0, 0) })
            })
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch { DialogLoadTask.load(progress, activity, done, work) }
    }

    /** A [runWithProgress] ending that shows a failure's message, then calls [onDone] either way. */
    private fun <T> failureShownThen(activity: Activity, onDone: () -> Unit): (Result<T>) -> Unit = { result ->
        result.onFailure { showMessage(activity, null, describeError(activity, it)) }
        onDone()
    }

    /** The projects on this phone whose source is present, newest first. */
    fun collectReadyEntries(ctx: Context): List<AppProjectIndex.Entry> =
        AppProjectIndex.buildEntries(LocalStorageManager(ctx).snapshotAllProjects(), emptySet())
            .filter { it.status == AppProjectIndex.Status.READY && it.recordRef != null }

    /** A past time relative to now ("5 minutes ago", "yesterday"). */
    fun formatRelativeTime(timeMs: Long): String =
        DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    /**
     * True (and says so) when the phone has no connection, so a cloud action is not started.
     */
    @Suppress("DEPRECATION")
    fun hasConnectionError(activity: Activity): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        if (cm.activeNetworkInfo?.isConnected == true) return false
        showMessage(activity, null, activity.getString(ResourceIds.cloud_err_offline))
        return true
    }

    /** A tappable row of an options card: a title, an optional description, an optional title colour. */
    fun createOptionRow(activity: Activity, ui: PushWizardUi, title: String, desc: String?, color: Int? = null, onClick: () -> Unit): View =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(12))
            addView(TextView(activity).apply {
                text = title
                textSize = 15f
                setTextColor(color ?: ui.cInk)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            })
            if (desc != null) addView(ui.note(desc))
            setOnClickListener { onClick() }
        }

    fun openCloudActivity(activity: Activity) = activity.startActivity(Intent(activity, CloudActivity::class.java))

    fun openPlansActivity(activity: Activity) = activity.startActivity(Intent(activity, CloudPlansActivity::class.java))

    /** "Manage account" opens the account menu. */
    fun manageAccount(activity: AppCompatActivity) = showAccountMenu(activity) {}

    /** First sign-in of [acct] on this phone: says what the cloud keeps; OK marks the account welcomed. */
    fun showAccountDisconnected(activity: AppCompatActivity, acct: CloudSession.Account) {
        if (!hasLiveWindow(activity)) return
        newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.cloud_welcome_title))
            .setMessage(activity.getString(ResourceIds.cloud_welcome_msg, acct.email))
            .setCancelable(false)
            .setPositiveButton(activity.getString(ResourceIds.cloud_ok)) { _, _ -> CloudProjects.addWelcomedUser(activity, acct.userId) }
            .show()
    }

    /** The teams this account is in, with a way to the teams screen. */
    fun showTeamsDialog(activity: AppCompatActivity, onDone: () -> Unit) {
        val acct = CloudSession.loadAccount(activity) ?: return
        if (hasConnectionError(activity)) return
        runWithProgress(activity, activity.getString(ResourceIds.pleaseWait),
            work = { TeamsJsonMapper.parseTeamsPage(CloudApi(activity).teamRequest(acct.token, "GET")) },
            done = { result ->
                result.onFailure { showMessage(activity, null, describeError(activity, it)) }
                result.onSuccess { page ->
                    val names = page.teams.map { it.name }
                    newDialogBuilder(activity)
                        .setTitle(activity.getString(ResourceIds.teamsTitle))
                        .apply {
                            if (names.isEmpty()) setMessage(activity.getString(ResourceIds.cloud_no_teams))
                            else setItems(names.toTypedArray(), null)
                        }
                        .setPositiveButton(activity.getString(ResourceIds.cloud_open_teams)) { _, _ ->
                            activity.startActivity(Intent(activity, TeamsActivity::class.java))
                        }
                        .setNegativeButton(activity.getString(ResourceIds.actionClose), null)
                        .setOnDismissListener { onDone() }
                        .show()
                }
            })
    }

    /** Where new apps go: ask each time, phone only, or phone and cloud. */
    fun showLocationPicker(activity: Activity, onDone: () -> Unit) {
        val policies = CloudRules.NewAppPolicy.values()
        val labels = arrayOf<CharSequence>(
            activity.getString(ResourceIds.cloud_rule_par_ask),
            activity.getString(ResourceIds.new_app_from_phone_title),
            activity.getString(ResourceIds.new_app_from_cloud_title),
        )
        newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.cloud_opt_rules_title))
            .setSingleChoiceItems(labels, policies.indexOf(CloudProjects.getNewAppPolicy(activity))) { dialog, which ->
                CloudProjects.setNewAppPolicy(activity, policies[which])
                dialog.dismiss()
                onDone()
            }
            .setNegativeButton(activity.getString(ResourceIds.actionCancel), null)
            .show()
    }

    /** Compares every kept-in-cloud app with its cloud copy now. */
    fun refreshRemoteProjects(activity: AppCompatActivity) {
        if (hasConnectionError(activity)) return
        runWithProgress(activity, activity.getString(ResourceIds.pleaseWait),
            work = { CloudSync.reconcileAll(activity) },
            done = { result ->
                result.onSuccess { showMessage(activity, null, activity.getString(ResourceIds.cloud_refreshed)) }
                result.onFailure { showMessage(activity, null, describeError(activity, it)) }
            })
    }

    /** Sign out here, or on every device. */
    fun showAccountMenu(activity: AppCompatActivity, onDone: () -> Unit) {
        val acct = CloudSession.loadAccount(activity) ?: return
        val items = arrayOf<CharSequence>(
            activity.getString(ResourceIds.cloud_sign_out),
            activity.getString(ResourceIds.cloud_sign_out_everywhere),
        )
        newDialogBuilder(activity)
            .setTitle(acct.email)
            .setItems(items) { _, which ->
                runWithProgress(activity, activity.getString(ResourceIds.pleaseWait),
                    work = {
                        // The cloud call may fail offline; the phone signs out either way.
                        runCatching { if (which == 0) CloudApi(activity).signOut(acct.token) else CloudApi(activity).revokeAllSessions(acct.token) }
                        CloudSession.signOut(activity)
                        CloudProjects.clearMeJson(activity)
                    },
                    done = { onDone() })
            }
            .setNegativeButton(activity.getString(ResourceIds.actionCancel), null)
            .show()
    }

    /** Removes every app of this account from the cloud; the phone copies stay. */
    fun showRemoveDialog(activity: AppCompatActivity, onDone: () -> Unit) {
        val acct = CloudSession.loadAccount(activity) ?: return
        if (hasConnectionError(activity)) return
        newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.cloud_opt_clear_title))
            .setMessage(activity.getString(ResourceIds.cloud_clear_msg))
            .setPositiveButton(activity.getString(ResourceIds.actionRemoveFromCloud)) { _, _ ->
                runWithProgress(activity, activity.getString(ResourceIds.pleaseWait),
                    work = {
                        val api = CloudApi(activity)
                        for (app in api.getMe(acct.token).apps) {
                            api.deleteApp(acct.token, app.id)
                            val localId = CloudProjects.resolveProjectId(activity, app.localId) ?: app.localId
                            CloudSync.cancelSync(activity, localId)
                            CloudProjects.updateState(activity, localId) {
                                it.copy(location = CloudRules.Location.PHONE, cloudId = null, owner = null, lastSaved = null, baseSha = null)
                            }
                        }
                        CloudProjects.clearMeJson(activity)
                    },
                    done = failureShownThen(activity, onDone))
            }
            .setNegativeButton(activity.getString(ResourceIds.actionCancel), null)
            .show()
    }

    /** Deletes the cloud account once "DELETE" is typed; the phone then signs out. */
    fun confirmDeleteAll(activity: AppCompatActivity, onDone: () -> Unit) {
        val acct = CloudSession.loadAccount(activity) ?: return
        if (hasConnectionError(activity)) return
        val field = EditText(activity).apply { hint = "DELETE" }
        val dialog = newDialogBuilder(activity)
            .setTitle(activity.getString(ResourceIds.cloud_opt_delete_title))
            .setMessage(activity.getString(ResourceIds.cloud_delete_account_msg))
            .setView(field)
            .setPositiveButton(activity.getString(ResourceIds.cloud_delete_account_ok)) { _, _ ->
                runWithProgress(activity, activity.getString(ResourceIds.pleaseWait),
                    work = {
                        CloudApi(activity).deleteAccount(acct.token)
                        CloudSession.signOut(activity)
                        CloudProjects.clearMeJson(activity)
                    },
                    done = failureShownThen(activity, onDone))
            }
            .setNegativeButton(activity.getString(ResourceIds.actionCancel), null)
            .show()
        val delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        delete.isEnabled = false
        field.addTextChangedListener(DeleteConfirmWatcher(delete))
    }
}
