/*
 * Builds and drives the GitHub connection dialog entirely from views created in code.
 * showTokenDialog wraps a vertical container in a scrolling dialog, and populateLayout fills it
 * from AiKeyStore. The connected state shows the login, a repo visibility toggle and a disconnect
 * button. Otherwise it shows a manual token field, plus device-flow sign-in when GitHubDeviceAuth
 * is configured. Toggling, disconnecting and saving a token rebuild the same container, while
 * device sign-in dismisses the dialog and opens a new one. Token checks and device sign-in run as
 * coroutines in the activity's lifecycleScope, and failures appear as long toasts.
 */
package app.core

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * UI-слой для входа в GitHub: диалоги, device flow, открытие ссылок.
 */
object TokenLoginUi {

    /**
     * The content is filled after create() and before show(), so the dialog reference can be
     * handed to the button handlers that later dismiss or rebuild it.
     */
    fun showTokenDialog(activity: AppCompatActivity) {
        val store = AiKeyStore.getInstance(activity)

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A100D.toInt())
            val pad = toPx(activity, 22)
            setPadding(pad, pad, pad, pad)
        }

        val dialog = AlertDialog.Builder(activity)
            .setView(
                ScrollView(activity).apply {
                    addView(container)
                }
            )
            .create()

        // A transparent window background lets the container's own colour and padding form the
        // visible panel.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        populateLayout(container, store, activity, dialog)
        dialog.show()
    }

    private fun populateLayout(
        container: LinearLayout,
        store: AiKeyStore,
        activity: AppCompatActivity,
        dialog: AlertDialog
    ) {
        // Clearing first makes each call a full rebuild from the store's current values, so
        // refreshes replace the content instead of appending duplicate views.
        container.removeAllViews()

        // refresh captures this container, store and dialog, so the save callback can redraw the
        // same dialog after a token is accepted.
        fun refresh() = populateLayout(container, store, activity, dialog)

        container.addView(createTitleView(activity, "GitHub"))

        val login = store.githubLogin
        // The connected view needs both a token and a stored login. A token without a login falls
        // to the not-connected branch and shows the entry form again.
        if (store.hasGithubToken() && login != null) {
            container.addView(createBodyText(activity, activity.getString(ResourceIds.githubConnectedAs, login)))
            val repoMode = TextView(activity).apply {
                text = activity.getString(
                    if (store.isGithubReposPrivate) ResourceIds.githubReposPrivateLabel else ResourceIds.githubReposPublicLabel
                )
                textSize = 14f
                setTextColor(0xFFEAF4EF.toInt())
                setPadding(0, toPx(activity, 4), 0, toPx(activity, 4))
            }
            container.addView(repoMode)
            // The label offers the opposite of the current setting, e.g. while repos are private
            // the button reads as making them public.
            container.addView(
                createSecondaryButton(
                    activity,
                    activity.getString(
                        if (store.isGithubReposPrivate) ResourceIds.githubMakeReposPublic else ResourceIds.githubMakeReposPrivate
                    )
                ) {
                    toggleTokenMode(store, container, activity, dialog)
                }
            )
            container.addView(
                createSecondaryButton(activity, activity.getString(ResourceIds.githubDisconnect)) {
                    removeToken(store, activity, container, dialog)
                }
            )
        } else {
            container.addView(createBodyText(activity, activity.getString(ResourceIds.githubNotConnected)))

            // The device-flow button and the "or" divider appear only when
            // GitHubDeviceAuth.isConfigured(); the manual token field is shown either way.
            if (GitHubDeviceAuth.isConfigured()) {
                container.addView(
                    createPrimaryButton(activity, activity.getString(ResourceIds.githubSignIn)) {
                        chooseAccount(activity, dialog)
                    }
                )

                val orLabel = TextView(activity).apply {
                    text = "— or —"
                    textSize = 12f
                    setTextColor(0xFF87A395.toInt())
                    gravity = Gravity.CENTER
                    setPadding(0, toPx(activity, 12), 0, toPx(activity, 8))
                }
                container.addView(orLabel)
            }

            val tokenHint = TextView(activity).apply {
                text = activity.getString(ResourceIds.githubTokenLabel)
                textSize = 12f
                setTextColor(0xFF87A395.toInt())
                setPadding(0, 0, 0, toPx(activity, 6))
            }
            container.addView(tokenHint)

            val input = EditText(activity).apply {
                hint = activity.getString(ResourceIds.githubTokenHint)
                setHintTextColor(0xFF87A395.toInt())
                setTextColor(0xFFEAF4EF.toInt())
                textSize = 14f
                background = GradientDrawable().apply {
                    setColor(0xFF121B16.toInt())
                    cornerRadius = toPx(activity, 10).toFloat()
                    setStroke(toPx(activity, 1), 0xFF23332B.toInt())
                }
                setPadding(
                    toPx(activity, 14),
                    toPx(activity, 12),
                    toPx(activity, 14),
                    toPx(activity, 12)
                )
            }
            container.addView(input)

            container.addView(
                createPrimaryButton(activity, activity.getString(ResourceIds.githubSaveToken)) {
                    // Input is trimmed, so whitespace-only text produces the empty-token toast and
                    // no request is made.
                    val token = input.text.toString().trim()
                    if (token.isBlank()) {
                        toast(activity, activity.getString(ResourceIds.githubTokenEmpty))
                        return@createPrimaryButton
                    }
                    // The redraw runs only after fetchLogin has accepted the token and both values
                    // have been stored.
                    saveToken(activity, token) { refresh() }
                }
            )

            if (GitHubDeviceAuth.isConfigured()) {
                container.addView(
                    createSecondaryButton(activity, activity.getString(ResourceIds.githubCreateToken)) {
                        openTokenSettings(activity)
                    }
                )
            }
        }
    }

    /**
     * The device flow runs in order: request a code, show it, open the verification page, poll for
     * a token, fetch the login, store both, then replace the dialog. A failure before the store
     * writes leaves the stored credentials unchanged.
     */
    private fun chooseAccount(activity: AppCompatActivity, parent: AlertDialog) {
        val store = AiKeyStore.getInstance(activity)
        activity.lifecycleScope.launch {
            try {
                val code = GitHubDeviceAuth.requestDeviceCode()
                val codeDialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(ResourceIds.githubDeviceCodeTitle))
                    .setMessage(
                        activity.getString(
                            ResourceIds.githubDeviceCodeMessage,
                            code.userCode
                        )
                    )
                    .setPositiveButton(activity.getString(ResourceIds.githubOpenVerification)) { _, _ ->
                        openLinkFrom(activity, code.verificationUri)
                    }
                    .setNegativeButton(activity.getString(ResourceIds.githubDeviceCodeClose), null)
                    .setCancelable(false)
                    .create()
                codeDialog.show()

                // The verification page opens right away; the dialog's positive button opens it
                // again if the user comes back to the app.
                openLinkFrom(activity, code.verificationUri)

                // pollForAccessToken suspends this coroutine until it yields a token or throws.
                // Meanwhile the non-cancelable code dialog can be closed only with its negative
                // button.
                val token = GitHubDeviceAuth.pollForAccessToken(code)
                val login = GitHubSyncer(activity).fetchLogin(token)
                store.setGithubToken(token)
                store.setGithubLogin(login)

                codeDialog.dismiss()
                toast(activity, activity.getString(ResourceIds.githubConnectedToast, login))
                // The old dialog is dismissed and a fresh one is built, so the new one opens in
                // the connected state.
                parent.dismiss()
                showTokenDialog(activity)
            } catch (e: Exception) {
                // The exception's own message is shown when it has one; otherwise a generic
                // sign-in failure text is used.
                Toast.makeText(
                    activity,
                    e.message ?: activity.getString(ResourceIds.githubSignInFailed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The token is stored only after fetchLogin succeeds with it, and the login from that same
     * call is saved alongside it. The non-cancelable progress dialog is dismissed on both the
     * success and failure paths.
     */
    private fun saveToken(
        activity: AppCompatActivity,
        token: String,
        onDone: () -> Unit
    ) {
        val store = AiKeyStore.getInstance(activity)
        val progress = AlertDialog.Builder(activity)
            .setMessage(activity.getString(ResourceIds.githubCheckingToken))
            .setCancelable(false)
            .create()
        progress.show()

        activity.lifecycleScope.launch {
            try {
                val login = GitHubSyncer(activity).fetchLogin(token)
                store.setGithubToken(token)
                store.setGithubLogin(login)
                progress.dismiss()
                toast(activity, activity.getString(ResourceIds.githubConnectedToast, login))
                onDone()
            } catch (e: Exception) {
                progress.dismiss()
                Toast.makeText(
                    activity,
                    e.message ?: activity.getString(ResourceIds.githubTokenFailed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Any exception from startActivity, such as no app handling the URI, is dropped, so callers
     * continue without feedback.
     */
    private fun openLinkFrom(activity: AppCompatActivity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun openTokenSettings(activity: AppCompatActivity) {
        openLinkFrom(
            activity,
            "https://github.com/settings/tokens?type=beta"
        )
    }

    private fun toggleTokenMode(
        store: AiKeyStore,
        container: LinearLayout,
        activity: AppCompatActivity,
        dialog: AlertDialog
    ) {
        // The stored flag is flipped before the rebuild, so the label and button text read the new
        // value.
        store.setGithubReposPrivate(!store.isGithubReposPrivate)
        populateLayout(container, store, activity, dialog)
    }

    private fun removeToken(
        store: AiKeyStore,
        activity: AppCompatActivity,
        container: LinearLayout,
        dialog: AlertDialog
    ) {
        // After clearGithub the store has no token, so the rebuild shows the not-connected form.
        store.clearGithub()
        toast(activity, activity.getString(ResourceIds.githubDisconnected))
        populateLayout(container, store, activity, dialog)
    }

    private fun createTitleView(activity: AppCompatActivity, title: String): TextView {
        return TextView(activity).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFFEAF4EF.toInt())
            setPadding(0, 0, 0, toPx(activity, 6))
        }
    }

    private fun createBodyText(activity: AppCompatActivity, text: String): TextView {
        return TextView(activity).apply {
            this.text = text
            textSize = 13f
            setTextColor(0xFFA9DEC4.toInt())
            setLineSpacing(0f, 1.25f)
            setPadding(0, 0, 0, toPx(activity, 14))
        }
    }

    /**
     * This button and createSecondaryButton differ only in styling. Both fill the container width,
     * sit 8dp below the previous view, and forward clicks to onClick.
     */
    private fun createPrimaryButton(
        activity: AppCompatActivity,
        label: String,
        onClick: () -> Unit
    ): TextView {
        return TextView(activity).apply {
            text = label
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFF0A241A.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF4BE0A5.toInt())
                cornerRadius = toPx(activity, 12).toFloat()
            }
            val pad = toPx(activity, 13)
            setPadding(0, pad, 0, pad)
            // MATCH_PARENT width makes each button span the container, and the top margin
            // separates stacked buttons.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = toPx(activity, 8) }
            setOnClickListener { onClick() }
        }
    }

    private fun createSecondaryButton(
        activity: AppCompatActivity,
        label: String,
        onClick: () -> Unit
    ): TextView {
        return TextView(activity).apply {
            text = label
            textSize = 14f
            setTextColor(0xFF4BE0A5.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF0D1512.toInt())
                cornerRadius = toPx(activity, 12).toFloat()
                setStroke(toPx(activity, 1), 0xFF2C4A3C.toInt())
            }
            val pad = toPx(activity, 12)
            setPadding(0, pad, 0, pad)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = toPx(activity, 8) }
            setOnClickListener { onClick() }
        }
    }

    private fun toast(activity: AppCompatActivity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The dp-to-pixel result is truncated, not rounded. For example, 22dp at density 2.75 gives
     * 60.5, which becomes 60 px.
     */
    private fun toPx(activity: AppCompatActivity, dp: Int): Int {
        return (dp * activity.resources.displayMetrics.density).toInt()
    }
}
