/*
 * Decides which remote-config prompt, if any, an activity should show, and renders it as an
 * app-styled dialog or a bottom banner card. maybeShowPrompts works in a fixed priority order: a
 * forced update, then a feature block that finishes the activity, then, on the home activity only,
 * a maintenance notice, a throttled soft update, an unseen announcement and a banner. Every dialog
 * goes through showDialog, which records it in a weak per-activity map so a call made while one is
 * still showing returns early. Store and link buttons end in openUrl, which launches only URLs
 * that RemoteConfigUtils.isAllowedUrl accepts.
 */
package app.core

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object AppPrompts {

    /**
     * Weak keys let a destroyed activity drop out of the map, and the weak value does not keep a
     * dismissed dialog alive.
     */
    private val dialogsByActivity = WeakHashMap<Activity, WeakReference<Dialog>>()

    /**
     * Set the first time the maintenance notice is shown and never cleared here, so the notice
     * appears at most once while this object lives, not once per home screen.
     */
    @Volatile
    private var promptShown = false

    /**
     * Drops the tracked dialog, so the next maybeShowPrompts call no longer treats it as showing.
     */
    fun forgetActivity(activity: Activity) {
        dialogsByActivity.remove(activity)
    }

    fun maybeShowPrompts(activity: Activity) {
        if (activity.isFinishing) return

        // Despite the name, this holds the fully qualified class name, which the comparisons below
        // and getRequiredFeatures receive.
        val simple = activity.javaClass.name
        if (simple == "com.dorletec.generator.ui.SplashActivity") return

        // A dialog still showing for this activity blocks a new one, so repeated calls do not
        // stack dialogs; a dismissed or collected dialog does not block.
        val existing = dialogsByActivity[activity]?.get()
        if (existing != null && existing.isShowing) return

        val control = AppControl.instance
        val cfg = control.getConfig(activity)
        val code = control.getVersionCode(activity)
        val updateMode = RemoteConfigUtils.getUpdateMode(code, cfg)

        // A forced update wins over everything else and applies to every activity except the
        // splash screen.
        if (updateMode == PromptMode.FORCE) {
            showConfigDialog(activity, cfg)
            return
        }

        // Any failure reading the extra becomes null, so an unreadable source is treated the same
        // as no source.
        val importSource = runCatching {
            activity.intent?.getStringExtra("import_source")
        }.getOrNull()
        val features = RemoteConfigUtils.getRequiredFeatures(simple, importSource)
        val featureBlocked = RemoteConfigUtils.featureBlockMessage(cfg, features)
        if (featureBlocked != null) {
            showInfoDialog(activity, featureBlocked)
            return
        }

        // Maintenance, soft update and announcements are checked only here; any other activity
        // ends after the feature check.
        if (simple == "com.dorletec.generator.ui.HomeActivity") {
            if (cfg.maintenanceEnabled && cfg.maintenanceMessage.isNotBlank() && !promptShown) {
                // The flag is set before showing, so a notice dropped by showDialog on a finishing
                // activity is not retried.
                promptShown = true
                val title = cfg.maintenanceTitle.ifBlank { activity.getString(R.string.app_control_default_maintenance_title) }
                showMessageDialog(
                    activity = activity,
                    title = title,
                    message = cfg.maintenanceMessage,
                    positiveText = activity.getString(android.R.string.ok),
                    onPositive = null,
                    cancelable = true,
                )
                return
            }

            // Recording the showing before the dialog is built counts it even if showDialog then
            // skips it.
            if (RemoteConfigUtils.getUpdateMode(code, cfg) == PromptMode.SOFT && control.shouldShowSoftUpdate(activity, cfg)) {
                control.recordSoftUpdateShown(activity, cfg)
                val title = cfg.updateTitle.ifBlank { activity.getString(R.string.app_control_default_update_title) }
                val message = cfg.updateMessage.ifBlank { activity.getString(R.string.app_control_default_update_message) }
                showMessageDialog(
                    activity = activity,
                    title = title,
                    message = message,
                    positiveText = activity.getString(R.string.app_control_open_store),
                    onPositive = { openStoreFromDialog(activity) },
                    cancelable = true,
                    negativeText = activity.getString(R.string.app_control_later),
                )
                return
            }

            // filterAnnouncements gets the seen IDs and the current time, and the first entry not
            // yet seen becomes a dialog; it is marked seen before it is shown.
            val now = System.currentTimeMillis()
            val seen = control.seenAnnouncements(activity)
            val eligible = RemoteConfigUtils.filterAnnouncements(cfg, seen, now)
            val next = eligible.firstOrNull { !it.seen }
            if (next != null) {
                control.markAnnouncementSeen(activity, next.id)
                // A URL rejected by isAllowedUrl counts as no URL. For example, an allowed URL
                // with a blank buttonText gives the default open-link label plus a dismiss button,
                // while a rejected URL gives a plain OK and no second button.
                val safeUrl = next.url.takeIf { RemoteConfigUtils.isAllowedUrl(it) }
                val buttonText = if (safeUrl != null) {
                    next.buttonText.ifBlank { activity.getString(R.string.app_control_open_link) }
                } else {
                    activity.getString(android.R.string.ok)
                }
                val onPositive = if (safeUrl != null) {
                    { openAnnouncementLink(activity, next, safeUrl) }
                } else {
                    null
                }

                showMessageDialog(
                    activity = activity,
                    title = next.title,
                    message = next.message,
                    positiveText = buttonText,
                    onPositive = onPositive,
                    cancelable = true,
                    negativeText = if (safeUrl != null) activity.getString(R.string.app_control_dismiss) else null,
                )
            }

            // The banner takes the first entry already flagged seen in this list, so it is never
            // the announcement just shown as a dialog, and a dialog and a banner can appear
            // together.
            val banner = eligible.firstOrNull { it.seen }
            if (banner != null) {
                showBanner(activity, banner)
            }
            return
        }
    }

    /**
     * Back and outside taps cannot close this dialog, and OK finishes the activity, so the user
     * cannot stay on a blocked screen.
     */
    fun showInfoDialog(activity: Activity, message: String) {
        val title = activity.getString(R.string.app_control_default_info_title)
        val builder = buildMessageDialog(activity, title, message)
            .setCancelable(false)
            .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ ->
                activity.finish()
            }
        showDialog(activity, builder.create())
    }

    /**
     * Blank update texts fall back to the force-update strings, not to the soft-update defaults
     * used on the home screen.
     */
    fun showConfigDialog(activity: Activity, cfg: RemoteConfig) {
        val title = cfg.updateTitle.ifBlank { activity.getString(R.string.app_control_force_update_title) }
        val message = cfg.updateMessage.ifBlank { activity.getString(R.string.app_control_force_update_message) }

        val builder = buildMessageDialog(activity, title, message)
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.app_control_update_now), null)

        val dialog = builder.create()
        // The click listener is set after showing so that the button does not dismiss the dialog.
        dialog.setOnShowListener { attachRateClick(dialog, activity) }
        showDialog(activity, dialog)
    }

    /**
     * Runs from the show listener, once the positive button exists; a null button is skipped.
     */
    private fun attachRateClick(dialog: AlertDialog, activity: Activity) {
        val rateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        rateButton?.setOnClickListener { onRateClicked(activity) }
    }

    /**
     * Opens the store but leaves the dialog up, so the forced update still blocks when the user
     * returns.
     */
    private fun onRateClicked(activity: Activity) {
        openStore(activity)
    }

    /**
     * onPositive runs from the button handler before the dialog closes itself; with null, the
     * button only closes the dialog. A negative button, when given, also only closes it.
     */
    fun showMessageDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        onPositive: (() -> Unit)?,
        cancelable: Boolean,
        negativeText: String? = null,
    ) {
        val builder = buildMessageDialog(activity, title, message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveText) { _, _ ->
                onPositive?.invoke()
            }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null)
        }

        showDialog(activity, builder.create())
    }

    /**
     * Returns a builder rather than a dialog so that callers add the buttons and the cancelable
     * setting; the message sits in a padded TextView with body type and 5dp extra line spacing.
     */
    fun buildMessageDialog(activity: Activity, title: String, message: String): AlertDialog.Builder {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.xl, Space.sm, Space.xl, Space.sm)
        }
        val body = TextView(activity).apply {
            text = message
            AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(activity))
            setLineSpacing(dp(5).toFloat(), 1.0f)
        }
        content.addView(body)
        return AlertDialog.Builder(activity, R.style.AppControlAlertDialog)
            .setTitle(title)
            .setView(content)
    }

    /**
     * Does nothing for a finishing or destroyed activity, where showing a window would fail.
     */
    fun showDialog(activity: Activity, dialog: Dialog) {
        if (activity.isFinishing) return
        if (activity.isDestroyed) return

        dialogsByActivity[activity] = WeakReference(dialog)
        // The identity check keeps a newer dialog's entry when an older dialog for the same
        // activity is dismissed afterwards.
        dialog.setOnDismissListener {
            if (dialogsByActivity[activity]?.get() === dialog) {
                dialogsByActivity.remove(activity)
            }
        }

        // If show throws, the entry is removed so a dialog that never appeared does not block
        // later calls; the error is not passed on.
        try {
            dialog.show()
        } catch (_: Throwable) {
            dialogsByActivity.remove(activity)
        }
    }

    private fun openAnnouncementLink(activity: Activity, announcement: Announcement, url: String) {
        AppControl.instance.sendAckAsync(activity, announcement.id, "click")
        openUrl(activity, url)
    }

    private fun openStoreFromDialog(activity: Activity) {
        openStore(activity)
    }

    /**
     * Tries the store app's market URI first; when no activity handles it, falls back to the web
     * store page through openUrl, which still applies the allow check.
     */
    fun openStore(activity: Activity) {
        val packageName = activity.packageName

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            activity.startActivity(market)
            return
        } catch (_: ActivityNotFoundException) {
            val web = "https://play.google.com/store/apps/details?id=$packageName"
            openUrl(activity, web)
        }
    }

    /**
     * Rejected URLs are ignored without notice; the check runs on the raw string, the Intent uses
     * the trimmed one, and any launch failure is swallowed.
     */
    fun openUrl(activity: Activity, url: String) {
        if (!RemoteConfigUtils.isAllowedUrl(url)) return
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * Needs the content root to be a FrameLayout, and stops if a card with the banner tag is
     * already attached, so the window holds at most one banner.
     */
    fun showBanner(activity: Activity, announcement: Announcement) {
        val container = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: return
        if (container.findViewWithTag<View>("app_control_banner") != null) return

        // The announcement is marked seen when the banner is built, not when it is dismissed.
        AppControl.instance.markAnnouncementSeen(activity, announcement.id)

        val safeUrl = announcement.url.takeIf { RemoteConfigUtils.isAllowedUrl(it) }

        val card = LinearLayout(activity).apply {
            tag = "app_control_banner"
            orientation = LinearLayout.VERTICAL
            background = Components.surface(activity, Tokens.surfaceElevated(activity), Radius.lg, Tokens.primary(activity))
            elevation = dp(8).toFloat()
            setPadding(Space.lg, Space.md, Space.lg, Space.md)
            // Clickable so that taps on the card are consumed rather than reaching views beneath
            // it.
            isClickable = true
        }

        val title = TextView(activity).apply {
            text = announcement.title
            AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(activity))
        }
        card.addView(title)

        if (announcement.message.isNotBlank()) {
            val msg = TextView(activity).apply {
                text = announcement.message
                AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(activity))
                setPadding(0, Space.xs, 0, 0)
            }
            card.addView(msg)
        }

        val buttonRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, Space.sm, 0, 0)
        }

        val dismiss = Components.button(activity, activity.getString(R.string.app_control_banner_dismiss), Components.ButtonStyle.Text).apply {
            setOnClickListener { dismissBanner(card) }
        }
        buttonRow.addView(dismiss)

        // The open button appears only for an allowed URL; it sends a click ack, opens the link
        // and then removes the banner.
        if (safeUrl != null) {
            val openText = announcement.buttonText.ifBlank { activity.getString(R.string.app_control_banner_open) }
            val open = Components.button(activity, openText, Components.ButtonStyle.Primary).apply {
                setOnClickListener {
                    AppControl.instance.sendAckAsync(activity, announcement.id, "click")
                    openUrl(activity, safeUrl)
                    dismissBanner(card)
                }
            }
            val openLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = Space.sm
            }
            buttonRow.addView(open, openLp)
        }

        card.addView(buttonRow)

        // Full width, pinned to the bottom over existing content, with equal side and bottom
        // margins.
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            val m = Space.lg
            setMargins(m, 0, m, m)
        }

        container.addView(card, lp)
    }

    /**
     * Detaches the card from whatever parent holds it; an already detached card is ignored.
     */
    private fun dismissBanner(card: LinearLayout) {
        (card.parent as? ViewGroup)?.removeView(card)
    }
}
