/*
 * Shows the signed-in user's cloud account: plan, storage use, chat sync status, expiry, and one
 * card per cloud app with import, version restore and removal actions. onCreate builds a fixed
 * toolbar above a scrollable column, and every onResume calls load. load fetches account info off
 * the main thread and rebuilds that column through renderAccount; if the fetch fails, it shows
 * cached info with an error and retry card instead. Per-app actions go through CloudDialogs for
 * connection checks, confirmations and progress, and each successful import, restore or removal
 * calls load again so the list matches the new state.
 */
package com.dorletec.generator.cloud

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.core.AccountInfo
import app.core.CloudApp
import app.core.CloudGate
import app.core.ColorRes
import app.core.ResourceIds
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.PushWizardUi
import com.dorletec.generator.ui.UpdateAppActivity
import com.dorletec.generator.ui.hasLiveWindow
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyCloudActivity : AppCompatActivity() {

    /**
     * View factory for cards, notes, text actions, colors and dp sizes; it is created in onCreate
     * before any view is built.
     */
    private lateinit var ui: PushWizardUi

    /**
     * The only part of the screen that is rebuilt: load and renderAccount clear it and refill it.
     * It is set in onCreate, so it exists before onResume first calls load.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = PushWizardUi(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, ColorRes.screenBackground))
        }
        // The toolbar's back action just finishes this activity.
        root.addView(
            CloudActivity.buildToolbar(this, ui, getString(ResourceIds.myCloudTitle)) { finish() },
        )
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(28))
        }
        val scroll = ScrollView(this).apply {
            // Lets the content column stretch to at least the visible height when it has few
            // items.
            isFillViewport = true
            addView(content)
        }
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // toolbar; -1 is MATCH_PARENT.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        root.textDirection = View.TEXT_DIRECTION_LOCALE
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning from TeamsActivity or UpdateAppActivity shows
        // fresh data.
        load()
    }

    private fun load() {
        // Without a stored account, the screen closes at once and nothing is fetched.
        val account = CloudSession.loadAccount(this) ?: run {
            finish()
            return
        }
        content.removeAllViews()
        // A spinner replaces the old content while the request runs; -2 is WRAP_CONTENT.
        content.addView(ProgressBar(this).apply { isIndeterminate = true }, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher, and runCatching turns any thrown
            // exception into a failed Result instead of a crash.
            val result = withContext(Dispatchers.IO) {
                runCatching { CloudApi(this@MyCloudActivity).getMe(account.token) }
            }
            // The result is dropped without touching views unless hasLiveWindow still reports the
            // activity as usable.
            if (!hasLiveWindow(this@MyCloudActivity)) return@launch
            result.onSuccess { renderAccount(account, it, offline = false) }
            result.onFailure { error ->
                content.removeAllViews()
                // Cached account info, if any, is rendered in offline mode, which appends to the
                // now-empty column instead of clearing it.
                val cached = CloudProjects.getMeJson(this@MyCloudActivity)
                if (cached != null) {
                    renderAccount(account, cached, offline = true)
                }
                // The error card is inserted at index 0, so it sits above any cached content.
                // Inside it, the warning note goes first, and the retry action calls load, which
                // clears everything again.
                content.addView(
                    ui.card().apply {
                        addView(ui.note(CloudDialogs.describeError(this@MyCloudActivity, error)).apply { setTextColor(ui.cWarning) }, 0)
                        addView(ui.textAction(getString(ResourceIds.actionRetry)) { load() })
                    }, 0,
                )
            }
        }
    }

    /**
     * Appends, in order, an optional notice card, the account summary card, and then either an
     * empty-state message or one card per app. With offline true the caller has already cleared
     * the column and adds its own error card afterwards.
     */
    private fun renderAccount(account: CloudSession.Account, me: AccountInfo, offline: Boolean = false) {
        if (!offline) {
            content.removeAllViews()
        }
        // The notice card appears only when CloudGate returns a non-null notice.
        CloudGate.currentNotice(this)?.let { notice ->
            content.addView(ui.card().apply {
                addView(ui.sectionHeader(getString(ResourceIds.cloudNoticeTitle)))
                addView(ui.note(notice))
            })
        }

        content.addView(ui.card().apply {
            addView(
                TextView(this@MyCloudActivity).apply {
                    text = getString(ResourceIds.cloudAccountSummary, CloudDialogs.describePlan(this@MyCloudActivity, me))
                    textSize = 14f
                    setTextColor(ui.cInk)
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                },
            )
            addView(
                CloudActivity.buildStorageBar(this@MyCloudActivity, ui, me),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) },
            )
            // Counts only synced chats whose owner matches this account's user id, so entries
            // stored for other accounts on the device are not counted. The line is hidden when the
            // count is zero.
            val chatCount = CloudChatSync.loadState(this@MyCloudActivity).values.count { it.owner == account.userId }
            if (chatCount > 0) {
                addView(ui.note(getString(ResourceIds.cloudChatsSynced, chatCount)))
            }
            // Shows why the last chat sync failed, if it did.
            CloudChatSync.getLastError(this@MyCloudActivity)?.let { syncError ->
                addView(ui.note(getString(ResourceIds.cloudChatSyncError, syncError)).apply { setTextColor(ui.cWarning) })
            }
            // expiresAt is passed to Date, so it is treated as epoch milliseconds and formatted as
            // a date in the device locale.
            if (me.hasExpiry) {
                addView(
                    ui.note(getString(ResourceIds.cloudExpiryWarning, DateFormat.getDateInstance().format(Date(me.expiresAt)))).apply {
                        setTextColor(ui.cWarning)
                    },
                )
            }
            addView(ui.textAction(getString(ResourceIds.cloudManageAccount)) { CloudDialogs.manageAccount(this@MyCloudActivity) })
            addView(ui.textAction(getString(ResourceIds.teamsTitle)) {
                startActivity(Intent(this@MyCloudActivity, TeamsActivity::class.java))
            })
        })

        if (me.apps.isEmpty()) {
            content.addView(
                TextView(this@MyCloudActivity).apply {
                    text = getString(ResourceIds.cloudNoApps)
                    textSize = 14f
                    setTextColor(ui.cMuted)
                    gravity = Gravity.CENTER
                    setPadding(ui.dp(12), ui.dp(24), ui.dp(12), ui.dp(24))
                },
            )
        } else {
            // Read once, so every app card's removal countdown is measured against the same
            // moment.
            val now = System.currentTimeMillis()
            for (yt in me.apps) {
                val card = ui.card()
                card.addView(
                    TextView(this@MyCloudActivity).apply {
                        text = yt.name
                        textSize = 16f
                        setTextColor(ui.cInk)
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    },
                )
                card.addView(
                    TextView(this@MyCloudActivity).apply {
                        // Size and relative update time are joined with a middle dot into one
                        // muted line.
                        val parts = listOf(
                            CloudRules.formatBytes(yt.sizeBytes),
                            getString(ResourceIds.cloudUpdatedAt, CloudDialogs.formatRelativeTime(yt.updatedAt)),
                        )
                        text = parts.joinToString(" · ")
                        textSize = 12f
                        setTextColor(ui.cMuted)
                        setPadding(0, ui.dp(4), 0, 0)
                    },
                )
                // The badge is shown only when kind is exactly "studio".
                if (yt.kind == "studio") {
                    card.addView(
                        TextView(this@MyCloudActivity).apply {
                            text = getString(ResourceIds.cloudStudioBadge)
                            textSize = 12f
                            setTextColor(ui.cPrimary)
                            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                            setPadding(0, ui.dp(4), 0, 0)
                        },
                    )
                }
                val daysLeft = CloudRules.daysUntil(yt.removeAt, now)
                // The removal warning appears only for 0 through 7 days inclusive. For example, 3
                // shows the warning, while 8 or any negative value shows nothing.
                if (daysLeft in 0..7) {
                    card.addView(
                        TextView(this@MyCloudActivity).apply {
                            text = getString(ResourceIds.cloudRemovalInDays, daysLeft)
                            textSize = 12f
                            setTextColor(ui.cWarning)
                            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                            setPadding(0, ui.dp(4), 0, 0)
                        },
                    )
                }
                card.addView(
                    LinearLayout(this@MyCloudActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // END gravity right-aligns the actions in left-to-right locales and
                        // mirrors them in right-to-left ones.
                        gravity = Gravity.END
                        addView(ui.textAction(getString(ResourceIds.cloudActionImport)) { launchProject(account, yt) })
                        addView(ui.textAction(getString(ResourceIds.cloudActionVersions)) { showVersions(account, yt) })
                        addView(
                            ui.textAction(getString(ResourceIds.actionRemoveFromCloud)) { confirmDeleteProject(account, yt) }.apply {
                                // The destructive action uses the error color to set it apart from
                                // import and versions.
                                setTextColor(ui.cError)
                            },
                        )
                    },
                )
                content.addView(card)
            }
        }
    }

    /**
     * Stops if CloudDialogs reports a connection error. If a local copy exists and has not been
     * marked as removed, it asks before replacing that copy; otherwise it imports straight away.
     */
    private fun launchProject(account: CloudSession.Account, yt: CloudApp) {
        val dialogs = CloudDialogs
        if (dialogs.hasConnectionError(this)) return
        val localId = resolveLocalId(yt)
        val state = CloudProjects.getState(this, localId)
        // When phoneCopyRemoved is set, the confirmation is skipped even if a local record is
        // still found.
        if (isProjectLocal(localId) && !state.phoneCopyRemoved) {
            dialogs.newDialogBuilder(this)
                .setTitle(getString(ResourceIds.cloudReplaceLocalTitle))
                .setMessage(getString(ResourceIds.cloudReplaceLocalMessage, yt.name))
                .setPositiveButton(getString(ResourceIds.actionReplace)) { _, _ -> backupProject(account, yt) }
                .setNegativeButton(getString(ResourceIds.actionCancel), null)
                .show()
            return
        }
        backupProject(account, yt)
    }

    /**
     * Returns false when the id does not parse as a RecordRef. Otherwise the ref type picks the
     * storage lookup, and any type other than web, zip or html is looked up as a media project.
     */
    private fun isProjectLocal(localId: String): Boolean {
        val ref = AppProjectIndex.RecordRef.parse(localId) ?: return false
        val storage = LocalStorageManager(this)
        return when (ref.type) {
            "web" -> storage.getWebProjectById(ref.id) != null
            "zip" -> storage.getZipProjectById(ref.id) != null
            "html" -> storage.getSingleHtmlProjectById(ref.id) != null
            else -> storage.getMediaProjectById(ref.id) != null
        }
    }

    private fun resolveLocalId(yt: CloudApp): String {
        // Uses the id mapped by CloudProjects when one exists, and otherwise falls back to the
        // localId stored on the cloud record.
        return CloudProjects.resolveProjectId(this, yt.localId) ?: yt.localId
    }

    /**
     * Downloads the cloud app into local storage behind a progress dialog. On success it offers to
     * open the result and reloads the list; on failure it shows the described error with the app
     * name.
     */
    private fun backupProject(account: CloudSession.Account, yt: CloudApp) {
        CloudDialogs.runWithProgress(
            this,
            getString(ResourceIds.cloudImportingApp, yt.name),
            work = { CloudProjectImporter.downloadApp(this, account, yt) },
            done = { result ->
                result.onSuccess { ref ->
                    CloudDialogs.newDialogBuilder(this)
                        .setMessage(getString(ResourceIds.cloudImportDone, yt.name))
                        .setPositiveButton(getString(ResourceIds.actionOpen)) { _, _ ->
                            val projects = LocalStorageManager(this).snapshotAllProjects()
                            // Finds the imported project in a fresh snapshot of all local projects
                            // by matching the record ref returned from the download.
                            val item = AppProjectIndex.buildEntries(projects, emptySet()).find { it.recordRef == ref }
                            val packageName = item?.packageName
                            startActivity(
                                Intent(this, UpdateAppActivity::class.java).apply {
                                    // If no matching entry or package name is found,
                                    // UpdateAppActivity starts without the open_package extra.
                                    if (packageName != null) putExtra("open_package", packageName)
                                },
                            )
                        }
                        .setNegativeButton(getString(ResourceIds.actionClose), null)
                        .show()
                    // The reload runs right away while the dialog is still open; it does not wait
                    // for the user's choice.
                    load()
                }
                result.onFailure { error ->
                    CloudDialogs.showMessage(
                        this,
                        null,
                        getString(ResourceIds.cloudImportFailed, yt.name, CloudDialogs.describeError(this, error)),
                    )
                }
            },
        )
    }

    /**
     * Fetches the app's version list behind a progress dialog and shows it as a pick list.
     * Choosing a version asks for confirmation, then restores that version and reloads the screen.
     */
    private fun showVersions(account: CloudSession.Account, yt: CloudApp) {
        val dialogs = CloudDialogs
        if (dialogs.hasConnectionError(this)) return
        dialogs.runWithProgress(
            this,
            getString(ResourceIds.pleaseWait),
            work = { CloudApi(this).listVersions(account.token, yt.id) },
            done = { result ->
                result.onFailure { error ->
                    dialogs.showMessage(this, null, dialogs.describeError(this, error))
                }
                result.onSuccess { allVersions ->
                    // The first entry is left out; only the rest are offered for restore.
                    val versions = allVersions.drop(1)
                    // With one version or none, nothing is left after the drop, so only a "no
                    // versions" message is shown.
                    if (versions.isEmpty()) {
                        dialogs.showMessage(
                            this,
                            getString(ResourceIds.cloudVersionsTitle),
                            getString(ResourceIds.cloudNoVersions),
                        )
                    } else {
                        // One formatter serves both the list labels and the confirmation text, so
                        // the dates match exactly.
                        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        // The labels keep the order of versions, so the clicked index `which` maps
                        // straight back into versions.
                        val labels: Array<CharSequence> = versions.map { version ->
                            getString(
                                ResourceIds.cloudVersionItem,
                                format.format(Date(version.createdAt)),
                                CloudRules.formatBytes(version.sizeBytes),
                            )
                        }.toTypedArray()
                        dialogs.newDialogBuilder(this)
                            .setTitle(getString(ResourceIds.cloudVersionsTitle))
                            .setItems(labels) { _, which ->
                                val version = versions[which]
                                val date = format.format(Date(version.createdAt))
                                dialogs.newDialogBuilder(this)
                                    .setMessage(getString(ResourceIds.cloudRestoreVersionConfirm, date, yt.name))
                                    .setPositiveButton(getString(ResourceIds.actionRestore)) { _, _ ->
                                        dialogs.runWithProgress(
                                            this,
                                            getString(ResourceIds.cloudImportingApp, yt.name),
                                            work = { CloudProjectImporter.restoreVersion(this, account, yt, version.id) },
                                            done = { restored ->
                                                restored.onSuccess {
                                                    dialogs.showMessage(
                                                        this,
                                                        null,
                                                        getString(ResourceIds.cloudVersionRestored, yt.name, date),
                                                    )
                                                    // Reloads after the success message so the app card
                                                    // shows the restored state.
                                                    load()
                                                }
                                                restored.onFailure { error ->
                                                    dialogs.showMessage(
                                                        this,
                                                        null,
                                                        getString(ResourceIds.cloudImportFailed, yt.name, dialogs.describeError(this, error)),
                                                    )
                                                }
                                            },
                                        )
                                    }
                                    .setNegativeButton(getString(ResourceIds.actionCancel), null)
                                    .show()
                            }
                            .setNegativeButton(getString(ResourceIds.actionClose), null)
                            .show()
                    }
                }
            },
        )
    }

    /**
     * Refuses removal when the phone copy is already marked removed, or when no local project is
     * found and the state is CLOUD_ONLY. For example, CLOUD_ONLY with a local project still
     * present goes on to the confirmation dialog.
     */
    private fun confirmDeleteProject(account: CloudSession.Account, yt: CloudApp) {
        val dialogs = CloudDialogs
        if (dialogs.hasConnectionError(this)) return
        val localId = resolveLocalId(yt)
        val state = CloudProjects.getState(this, localId)
        // The parentheses matter: phoneCopyRemoved alone is enough to refuse, whatever the
        // location.
        if (state.phoneCopyRemoved || (!isProjectLocal(localId) && state.location == CloudRules.Location.CLOUD_ONLY)) {
            dialogs.showMessage(this, null, getString(ResourceIds.cloudRemoveUnavailable, yt.name))
            return
        }
        dialogs.newDialogBuilder(this)
            .setTitle(getString(ResourceIds.cloudRemoveTitle, yt.name))
            .setMessage(getString(ResourceIds.cloudRemoveMessage))
            .setPositiveButton(getString(ResourceIds.actionRemoveFromCloud)) { _, _ -> removeFromCloud(account, yt) }
            .setNegativeButton(getString(ResourceIds.actionCancel), null)
            .show()
    }

    /**
     * Deletes the app on the server behind a progress dialog. Only after the delete succeeds does
     * it touch local state, so a failed delete leaves sync and state as they were and just shows
     * the error.
     */
    private fun removeFromCloud(account: CloudSession.Account, yt: CloudApp) {
        CloudDialogs.runWithProgress(
            this,
            getString(ResourceIds.pleaseWait),
            work = {
                CloudApi(this).deleteApp(account.token, yt.id)
            },
            done = { result ->
                result.onSuccess {
                    // Sync for this project is cancelled before its state is rewritten, using the
                    // same resolved local id as the state update.
                    CloudSync.cancelSync(this, resolveLocalId(yt))
                    CloudProjects.updateState(this, resolveLocalId(yt)) { state -> markAsPhoneOnly(state) }
                    // Reloads so the removed app disappears from the list.
                    load()
                }
                result.onFailure { error ->
                    val dialogs = CloudDialogs
                    dialogs.showMessage(this, null, dialogs.describeError(this, error))
                }
            },
        )
    }

    /**
     * Clears every cloud link in the state (cloud id, owner, save time and markers, team, base
     * hash, error) and sets phoneCopyRemoved. After that, launchProject skips its replace prompt
     * and confirmDeleteProject refuses removal for this id.
     */
    private fun markAsPhoneOnly(state: CloudProjects.State): CloudProjects.State {
        return state.copy(
            location = CloudRules.Location.PHONE,
            cloudId = null,
            owner = null,
            lastSavedAt = 0L,
            baseSha = null,
            lastSaved = null,
            teamId = null,
            phoneCopyRemoved = true,
            lastError = null,
        )
    }
}
