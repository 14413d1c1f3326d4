/*
 * Builds one AlertDialog whose scrolling vertical box is cleared and refilled to show one state at
 * a time: a placeholder caption, an error with retry, the publish form, publish progress, a quota
 * paywall, or the published site's status. The entry point defines these states as local functions
 * that share the box, the sheet and one SiteHostingClient. A late-bound load lambda lets any state
 * go back to a fresh status fetch. Control starts in load, which routes to the form when the site
 * isn't published and to the status view when it is. Publishing runs in the activity's lifecycle
 * scope, and its outcome picks between the success, paywall and error views. The private builders
 * at the end make titles, captions, URL cards and text actions, and copy, share or open a URL
 * through the clipboard and standard intents.
 */
package app.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.payment.DodoStorageManager
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Dialog that publishes a built APK as a hosted site and manages the published site. */
object ImportDialog {

    /** Small supporting copy under [makeTitle]. */
    private fun makeCaption(context: Context, text: String) = TextView(context).apply {
        setText(text)
        AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(context))
        setPadding(0, Space.xs, 0, 0)
    }

    /**
     * Opens the sheet for one built bundle. zip is the archive uploaded on publish, and appId keys
     * every status, publish, delete and cloud-manager call. The two callbacks are optional, and
     * their buttons appear only when a callback is given. foreignImport and remotePackage are
     * passed to publishFromZip unchanged.
     */
    fun showImportDialog(
        activity: AppCompatActivity,
        zip: File?,
        appId: String?,
        appName: String,
        onFixFieldErrors: ((String) -> Unit)?,
        foreignImport: Boolean,
        onSyncGithub: (() -> Unit)?,
        remotePackage: String?,
    ) {
        // A missing zip or blank appId ends here with a toast and no sheet. Past this check both
        // are smart-cast to non-null, which every later client call relies on.
        if (zip == null || appId.isNullOrBlank()) {
            Toast.makeText(activity, activity.getString(R.string.cs_toast_import_busy), Toast.LENGTH_SHORT).show()
            return
        }
        // One client serves every state in this sheet, and it is also handed to the cloud manager
        // opened from it.
        val client = SiteHostingClient(activity)

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.lg, Space.lg, Space.lg)
            background = Components.surface(activity, Tokens.surfaceElevated(activity), Radius.lg, Tokens.outlineSubtle(activity))
        }
        val sheet: AlertDialog = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(box) })
            .create()
        // The transparent window lets the box's rounded surface act as the visible edge of the
        // sheet.
        sheet.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Declared before the state functions so the error, delete and cloud-manager callbacks can
        // call it. It is assigned just before the first call at the end, so no callback can run
        // before it holds a value.
        lateinit var load: () -> Unit

        // Rendered at the start of every load as a placeholder while the status request runs.
        // applySiteStatus or showError then replaces it.
        fun showSignedOut() {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_import_title)))
            box.addView(makeCaption(activity, activity.getString(R.string.cs_import_need_account)))
        }

        // Appends a full-width button to the box at call time, so call order is on-screen order.
        // It returns the button so callers can restyle it, as the delete action does with its
        // error color. A null style uses the default button overload.
        fun retryButton(
            label: String,
            style: Components.ButtonStyle?,
            marginTop: Int,
            onClick: () -> Unit,
        ): TextView {
            val btn = (if (style == null) Components.button(activity, label) else Components.button(activity, label, style)).apply {
                setOnClickListener { onClick() }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = marginTop }
            }
            box.addView(btn)
            return btn
        }

        // Replaces the box with the message in the error color, plus a retry that calls load. The
        // retry restarts from the status fetch rather than repeating whatever failed.
        fun showError(message: String) {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_import_title)))
            box.addView(
                makeCaption(activity, message).apply { setTextColor(Tokens.error(activity)) },
            )
            retryButton(activity.getString(R.string.common_retry), null, Space.md) { load() }
        }

        // retry comes from the failed publish and re-runs it with the same arguments. The usage
        // object from the quota response is accepted here but nothing in this body reads it.
        fun showPaywall(usage: JSONObject, message: String, retry: () -> Unit) {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_paywall_title)))
            box.addView(makeCaption(activity, message))
            box.addView(makeCaption(activity, activity.getString(R.string.cs_paywall_brief)))
            val dodo = DodoStorageManager(activity)
            fun startPayment() {
                box.addView(makeCaption(activity, activity.getString(R.string.cs_paywall_rebuild_note)))
                retryButton(activity.getString(R.string.cs_pay_button), Components.ButtonStyle.Tonal, Space.md) {
                    // If a payment is pending, it is checked first, and a toast confirms it when
                    // reported paid. With nothing pending the publish is retried at once.
                    if (dodo.hasPendingPayment()) {
                        dodo.checkPendingPayment { paid ->
                            if (paid) Toast.makeText(activity, activity.getString(R.string.cs_toast_pay_active), Toast.LENGTH_SHORT).show()
                            // retry runs whether or not the check reported paid. If the quota
                            // still blocks the publish, the failure path brings the user back to
                            // this paywall.
                            retry()
                        }
                    } else {
                        retry()
                    }
                }
            }
            startPayment()
        }

        // Uploads and publishes to domain. The sheet can't be dismissed until the request ends,
        // because cancelability is turned back on in both the success and failure paths. Each
        // progress message is posted to the UI thread before it changes the caption.
        fun showRemoteStatus(domain: String, offerCloud: Boolean) {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_status_processing)))
            val progress = makeCaption(activity, activity.getString(R.string.cs_progress_starting))
            box.addView(progress)
            sheet.setCancelable(false)
            activity.lifecycleScope.launch {
                try {
                    val result = client.publishFromZip(zip, appId, domain, appName, foreignImport, remotePackage) { msg ->
                        activity.runOnUiThread { progress.text = msg }
                    }
                    sheet.setCancelable(true)
                    box.removeAllViews()
                    // Published but held for review.
                    if (result.status == "pending_review") {
                        box.addView(makeTitle(activity, activity.getString(R.string.cs_pending_loading_title)))
                        // A review message from the server is shown when present; otherwise the
                        // stock sent-for-review text is used.
                        box.addView(makeNote(activity, result.review ?: activity.getString(R.string.cs_pending_sent_review)))
                        box.addView(makeUrlCard(activity, result.url))
                    } else {
                        box.addView(makeTitle(activity, activity.getString(R.string.cs_status_published)))
                        box.addView(makeNote(activity, activity.getString(R.string.cs_status_pending)))
                        // remoteNote is optional, so a note appears only when the server sent one.
                        result.remoteNote?.let { box.addView(makeNote(activity, it)) }
                        box.addView(makeUrlCard(activity, result.url))
                        // The callback given to the cloud manager runs load, so this sheet
                        // re-reads the site status from the server.
                        retryButton(activity.getString(R.string.cs_manage_sites), Components.ButtonStyle.Tonal, Space.md) {
                            CloudManagerDialog.showCloudManager(activity, client, appId) { load() }
                        }
                        // offerCloud is true only from the connect-and-publish button. It opens
                        // the cloud manager right away on top of this result, in addition to the
                        // manage button.
                        if (offerCloud) {
                            CloudManagerDialog.showCloudManager(activity, client, appId) { load() }
                        }
                    }
                    // Done is added on both the pending and published branches, after their other
                    // content.
                    retryButton(activity.getString(R.string.common_done), Components.ButtonStyle.Tonal, Space.md) { sheet.dismiss() }
                } catch (e: Exception) {
                    sheet.setCancelable(true)
                    // Only a HostingException carries overQuota and suggestion. Any other
                    // exception, or one without overQuota, ends in showError.
                    val http = e as? SiteHostingClient.HostingException
                    val overQuota = http?.overQuota
                    when {
                        // Over quota leads to the paywall. Its retry calls this same function with
                        // the same domain and offerCloud, so a paid or freed quota publishes
                        // again.
                        overQuota != null -> showPaywall(
                            overQuota,
                            e.message ?: activity.getString(R.string.cs_status_over_quota),
                        ) { showRemoteStatus(domain, offerCloud) }
                        else -> showError(
                            (e.message ?: activity.getString(R.string.cs_status_failed)) +
                                (http?.suggestion?.let { activity.getString(R.string.cs_recover_hint, it, "apphost.example") } ?: ""),
                        )
                    }
                }
            }
        }

        // initialSlug prefills the subdomain field. applySiteStatus passes the normalized app
        // name.
        fun showImportForm(initialSlug: String) {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_import_title)))
            box.addView(makeCaption(activity, activity.getString(R.string.cs_import_blurb)))

            // The sync button and its "or" caption appear only when a sync callback was supplied.
            if (onSyncGithub != null) {
                retryButton(
                    activity.getString(R.string.cs_sync_github),
                    Components.ButtonStyle.Tonal,
                    Space.md,
                    { onSyncGithub.invoke() },
                )
                box.addView(makeCaption(activity, activity.getString(R.string.cs_import_or_url)))
            }

            // The subdomain is one line of at most 40 characters; normalization happens only on
            // send.
            val slug = EditText(activity).apply {
                setText(initialSlug)
                setSingleLine()
                filters = arrayOf(InputFilter.LengthFilter(40))
                AppType.apply(this, AppType.Role.Body, Tokens.onSurface(activity))
                background = Components.surface(
                    activity,
                    Tokens.surfaceVariant(activity),
                    Radius.md,
                    Tokens.outlineSubtle(activity),
                )
                setPadding(Space.md, Space.md, Space.md, Space.md)
            }
            // The field has zero width and weight 1, so it takes all the space the fixed suffix
            // label leaves in the row.
            val slugRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = Space.md }
                addView(slug, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    TextView(activity).apply {
                        text = ".apphost.example"
                        AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurfaceVariant(activity))
                        setPadding(Space.sm, 0, 0, 0)
                    },
                )
            }
            box.addView(slugRow)
            Components.focusWithKeyboard(sheet, slug)
            box.addView(makeCaption(activity, activity.getString(R.string.cs_import_slug_hint)))

            // Starts empty and is filled when the storage info arrives. A null result leaves it
            // empty, with no error shown.
            val usageLine = makeCaption(activity, "")
            box.addView(usageLine)
            DodoStorageManager(activity).fetchStorageInfo { usage -> usage?.let { showStorageUsage(usageLine, it) } }

            // Signed-out users get a note, but both send buttons stay available.
            if (!client.isSignedIn()) {
                box.addView(makeCaption(activity, activity.getString(R.string.cs_import_anonymous_note)))
            }

            // Normalizes the typed slug and writes it back, so the field shows the exact domain
            // being published, then switches to the progress view.
            fun send(offerCloud: Boolean) {
                val domain = SiteHostingClient.slugFromName(slug.text.toString())
                slug.setText(domain)
                showRemoteStatus(domain, offerCloud)
            }
            retryButton(
                activity.getString(R.string.cs_import_send),
                null,
                Space.md,
                { send(false) },
            )

            // A one-pixel divider separates the second way of publishing from the first.
            box.addView(View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    .apply { topMargin = Space.lg; bottomMargin = Space.sm }
                setBackgroundColor(Tokens.outlineSubtle(activity))
            })
            box.addView(TextView(activity).apply {
                text = activity.getString(R.string.byo_title)
                AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurface(activity))
                setPadding(0, Space.sm, 0, 0)
            })
            box.addView(makeCaption(activity, activity.getString(R.string.byo_blurb)))
            // Publishes the same way, then also opens the cloud manager.
            box.addView(
                Components.button(
                    activity,
                    activity.getString(R.string.byo_connect_publish),
                    Components.ButtonStyle.Tonal,
                ).apply {
                    // Same publish as the first button, except offerCloud is true.
                    setOnClickListener { send(true) }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = Space.md }
                },
            )
        }

        // Renders a published site. The order below is: status or meta line, runtime notice,
        // custom-host notices, URL card, field-error card, then actions.
        fun showPublished(site: SiteHostingClient.SiteStatus) {
            box.removeAllViews()
            box.addView(makeTitle(activity, activity.getString(R.string.cs_published_title)))

            // These states replace the size/plan/visits line.
            val showMeta = when (site.status) {
                "pending_review" -> {
                    box.addView(makeCaption(activity, activity.getString(R.string.cs_pending_migration_body)))
                    false
                }
                "suspended" -> {
                    box.addView(
                        makeCaption(activity, activity.getString(R.string.cs_suspended_body))
                            .apply { setTextColor(Tokens.error(activity)) },
                    )
                    false
                }
                "grace" -> {
                    // Grace is the only state whose text includes a number, the site's idleDays.
                    box.addView(
                        makeCaption(activity, activity.getString(R.string.cs_grace_body, site.idleDays))
                            .apply { setTextColor(Tokens.error(activity)) },
                    )
                    false
                }
                else -> true
            }

            if (showMeta) {
                // Size, plan, visits and renew note.
                val visits = site.visits
                val plan = site.plan
                // Zero visits gives an empty string, so the meta line just omits that part. For
                // example, 1234 visits shows as 1.2k through formatCount.
                val visitsText = if (visits > 0) activity.getString(R.string.cs_meta_visits, formatCount(site.visits)) else ""
                val planText = activity.getString(if (plan == "custom") R.string.cs_badge_custom_plan else R.string.cs_badge_free)
                val idleDays = site.idleDays
                // The renew note applies only to non-custom plans idle for 23 days or more. For
                // example, idleDays 25 adds a renew note with 25, and 22 adds nothing.
                val renewNote = if (plan != "custom" && idleDays >= 23) {
                    activity.getString(R.string.cs_renew_in_days, idleDays)
                } else {
                    ""
                }
                box.addView(
                    makeCaption(
                        activity,
                        activity.getString(R.string.cs_published_meta, site.bundleBytes / 1024, planText, visitsText, renewNote),
                    ),
                )
            }

            // Frozen takes precedence over warn, so at most one runtime notice is shown.
            if (site.runtimeFrozen) {
                box.addView(
                    makeCaption(activity, activity.getString(R.string.cs_runtime_frozen))
                        .apply { setTextColor(Tokens.error(activity)) },
                )
            } else if (site.runtimeWarn) {
                box.addView(
                    makeCaption(
                        activity,
                        activity.getString(R.string.cs_runtime_warn, site.runtimePct),
                    ),
                )
            }

            val customHostname = site.customHostname
            // A custom hostname that is set but not yet active gets a warning in the error color.
            if (customHostname != null && !site.customActive) {
                box.addView(
                    makeCaption(
                        activity,
                        activity.getString(R.string.cs_custom_attention, customHostname),
                    ).apply { setTextColor(Tokens.error(activity)) },
                )
            }
            if (site.plan == "custom") {
                val expiry = site.expiresAt
                if (expiry > 0) {
                    // Whole days are computed by integer division, which truncates toward zero. An
                    // expiry 3.5 days ahead gives 3 and the renew-soon note. An expiry half a day
                    // past still gives 0, and only a full day past gives a negative value and the
                    // lapsed note.
                    val daysLeft = ((expiry - System.currentTimeMillis()) / 86_400_000L).toInt()
                    if (daysLeft < 0) {
                        box.addView(
                            makeCaption(activity, activity.getString(R.string.cs_custom_lapsed))
                                .apply { setTextColor(Tokens.error(activity)) },
                        )
                    } else if (daysLeft <= 7) {
                        box.addView(makeCaption(activity, activity.getString(R.string.cs_custom_renew_soon, daysLeft)))
                    }
                }
            }

            box.addView(makeUrlCard(activity, site.url))

            val host = site.host
            if (host.isNotBlank()) {
                // The empty container is added now, so the error card, which arrives later,
                // appears above the action buttons rather than after them.
                val fixWrap = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                box.addView(fixWrap)
                activity.lifecycleScope.launch {
                    val errors = try {
                        // Any fetch failure is treated as no errors, so the card simply never
                        // appears.
                        client.fetchFieldErrors(host)
                    } catch (e: Exception) {
                        emptyList()
                    }
                    // Nothing is added if there are no errors or the sheet was dismissed while the
                    // request ran.
                    if (errors.isEmpty() || !sheet.isShowing) return@launch
                    fixWrap.addView(
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = Components.surface(
                                activity,
                                Tokens.surfaceVariant(activity),
                                Radius.md,
                                Tokens.outlineSubtle(activity),
                            )
                            setPadding(Space.md, Space.md, Space.md, Space.md)
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { topMargin = Space.md }
                            // Device-floor errors are only counted, not listed.
                            val showErrors = errors.filter { !it.deviceFloor }
                            // For example, 5 errors with 2 device-floor ones give a header
                            // counting 3, up to 3 listed lines, and a hint about the 2 hidden
                            // ones.
                            val hidden = errors.size - showErrors.size
                            addView(
                                TextView(activity).apply {
                                    text = if (showErrors.isNotEmpty()) {
                                        activity.getString(R.string.cs_field_errors_body, showErrors.size)
                                    } else {
                                        // When every error is device-floor, the header reports
                                        // only the hidden count and no lines follow.
                                        activity.getString(R.string.cs_field_errors_floor_only, hidden)
                                    }
                                    AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurface(activity))
                                },
                            )
                            showErrors.take(3).forEach { entry ->
                                val message = entry.message.take(120)
                                addView(makeNote(activity, activity.getString(R.string.cs_field_errors_line, message, entry.count)))
                            }
                            if (showErrors.isNotEmpty() && hidden > 0) {
                                addView(makeNote(activity, activity.getString(R.string.cs_field_errors_floor_hint, hidden)))
                            }
                            // The full list, device-floor errors included, goes to
                            // describeFieldErrors. The fix button needs both a non-null prompt and
                            // the callback.
                            val fixPrompt = client.fieldErrorsPrompt(errors)
                            if (fixPrompt != null && onFixFieldErrors != null) {
                                addView(
                                    Components.button(
                                        activity,
                                        activity.getString(R.string.cs_fix_with_llm),
                                        Components.ButtonStyle.Tonal,
                                    ).apply {
                                        setOnClickListener {
                                            // The sheet closes before the prompt is handed off.
                                            sheet.dismiss()
                                            onFixFieldErrors(fixPrompt)
                                        }
                                        layoutParams = LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ).apply { topMargin = Space.sm }
                                    },
                                )
                            }
                        },
                    )
                }
            }

            // With a custom hostname the button names it; otherwise it is the manage label. Either
            // way it opens the cloud manager.
            val openLabel = if (customHostname != null) {
                activity.getString(R.string.cs_open_custom, customHostname)
            } else {
                activity.getString(R.string.cs_manage_sites)
            }
            retryButton(openLabel, Components.ButtonStyle.Tonal, Space.md) {
                CloudManagerDialog.showCloudManager(activity, client, appId) { load() }
            }

            // Republishes to the site's current domain without opening the cloud manager.
            retryButton(activity.getString(R.string.cs_publish_newer), null, Space.md) { showRemoteStatus(site.slug, false) }

            // Text-styled with a small gap. The returned view is recolored to the error color
            // after the call.
            retryButton(
                activity.getString(R.string.cs_delete_and_free),
                Components.ButtonStyle.Text,
                Space.xs,
            ) {
                // Deletion needs a confirmation dialog. A failure only shows a toast and leaves
                // this view as it is.
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.cs_delete_site_question))
                    .setMessage(activity.getString(R.string.cs_delete_site_body, site.host))
                    .setPositiveButton(activity.getString(R.string.cs_delete_and_free)) { _, _ ->
                        activity.lifecycleScope.launch {
                            try {
                                client.unpublishSite(appId)
                                Toast.makeText(
                                    activity,
                                    activity.getString(R.string.cs_unpublish_done),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                load() // re-runs → falls back to the import form
                            } catch (e: Exception) {
                                Toast.makeText(activity, e.message ?: activity.getString(R.string.cs_unpublish_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton(activity.getString(R.string.common_no), null)
                    .show()
            }.setTextColor(Tokens.error(activity))
        }

        // An unpublished site goes to the form, prefilled with the normalized app name as its
        // subdomain.
        fun applySiteStatus(site: SiteHostingClient.SiteStatus) {
            if (site.published) {
                showPublished(site)
            } else {
                showImportForm(SiteHostingClient.slugFromName(appName))
            }
        }

        // Shows the placeholder, then fetches status. Any failure shows a generic status error
        // whose retry calls load again.
        load = {
            showSignedOut()
            activity.lifecycleScope.launch {
                try {
                    applySiteStatus(client.siteStatus(appId))
                } catch (e: Exception) {
                    showError(activity.getString(R.string.cs_import_status_error))
                }
            }
        }

        // load fills the box with the placeholder synchronously, so the sheet never opens empty.
        load()
        sheet.show()
    }

    // --- sheet body builders ------------------------------------------------

    private fun makeTitle(context: Context, text: String) = TextView(context).apply {
        this.text = text
        AppType.apply(this, AppType.Role.TitleM, Tokens.onSurface(context))
    }

    /**
     * Builds a card that shows the URL with the https prefix and all trailing slashes removed, so
     * https plus a host plus a slash displays as the bare host. Copy, share and open all use the
     * full URL.
     */
    private fun makeUrlCard(context: Context, url: String): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = Components.surface(
                context,
                Tokens.surfaceVariant(context),
                Radius.md,
                Tokens.outlineSubtle(context),
            )
            setPadding(Space.md, Space.md, Space.md, Space.md)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = Space.md }
            addView(
                TextView(context).apply {
                    this.text = url.removePrefix("https://").trimEnd('/')
                    AppType.apply(this, AppType.Role.BodyStrong, Tokens.primary(context))
                    setTypeface(typeface, Typeface.BOLD)
                },
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // The three text actions sit right-aligned on one row below the URL.
                    gravity = Gravity.END
                    setPadding(0, Space.sm, 0, 0)
                    addView(makeActionButton(context, context.getString(R.string.cs_action_copy)) { copyToClipboard(context, url) })
                    addView(makeActionButton(context, context.getString(R.string.cs_action_share)) { shareText(context, url) })
                    addView(makeActionButton(context, context.getString(R.string.cs_action_open)) { openUrl(context, url) })
                },
            )
        }
    }

    // --- secondary actions ---------------------------------------------------

    private fun makeNote(context: Context, text: String) = makeCaption(context, text)

    private fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is plain text with a string-resource label, and a toast confirms the copy.
        cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.label_source), text))
        Toast.makeText(context, context.getString(R.string.cs_toast_copied), Toast.LENGTH_SHORT).show()
    }

    private fun shareText(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Sends a plain-text share through a chooser, so the user always picks the target app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.common_share)))
    }

    private fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // When startActivity throws, for example because no app handles the VIEW intent, the
            // user gets a toast instead of a crash.
            Toast.makeText(context, context.getString(R.string.cs_toast_no_browser), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wrap-content width lets the three actions share one row instead of each filling it.
     */
    private fun makeActionButton(context: Context, label: String, onTap: () -> Unit) =
        Components.button(context, label, Components.ButtonStyle.Text).apply {
            setOnClickListener { onTap() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        }

    /**
     * Below 1000 the number is shown as is; above, it is in thousands with one decimal. For
     * example, 999 gives 999 and 1234 gives 1.2k. The decimal separator follows the default
     * locale.
     */
    fun formatCount(n: Int): String =
        if (n < 1000) n.toString() else "${"%.1f".format(n / 1000.0)}k"

    /**
     * Missing JSON fields read as 0. The paid text needs an entitlement object with active true.
     * For example, usedBytes 52,428,800 gives 50 MB. The days left are clamped at 0 after expiry.
     * Otherwise only the used megabytes are shown with the free-tier text.
     */
    private fun showStorageUsage(view: TextView, info: JSONObject) {
        val usedMB = info.optLong("usedBytes", 0L) / (1024L * 1024L)
        val entitlement = info.optJSONObject("entitlement")
        val active = entitlement?.optBoolean("active", false) == true
        val text = if (active && entitlement != null) {
            val poolMB = entitlement.optLong("poolBytes", 0L) / (1024L * 1024L)
            val daysLeft = ((entitlement.optLong("expiresAt", 0L) - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0L)
            view.context.getString(R.string.cs_storage_usage, usedMB, poolMB, daysLeft)
        } else {
            view.context.getString(R.string.cs_storage_free_tier, usedMB)
        }
        view.text = text
    }
}
