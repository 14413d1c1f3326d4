/*
 * Builds the Android dialogs that connect a Supabase project, either by starting a browser OAuth
 * flow or by pasting credentials, and reports the connection state it reads back from AiKeyStore.
 * show opens a chooser whose two cards each dismiss it before handing off to beginOAuth or
 * showManual. showManual checks the form, then writes the URL, the service role key and an
 * optional anon key to the store before calling onConnected. status works out the connected and
 * publish flags and a label from the stored keys, and uses projectRefOf to add the project
 * subdomain to that label.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.core.AiKeyStore
import app.core.OAuthClient
import app.core.ResourceIds
import app.core.ThemeRes
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Tokens

/**
 * Wires the Supabase connection feature for a host [Activity].
 *
 * Two ways to connect (both land in [AiKeyStore]):
 *  1. **OAuth (recommended)** — [OAuthClient] opens the authorize page in the
 *     browser; [SupabaseOAuthCallbackActivity] handles the return.
 *  2. **Manual paste (advanced)** — the Project URL + service_role key.
 *
 * [status] drives the Backend-card badge.
 */
object SupabaseConnectFlow {

    /**
     * Snapshot built by status(): canPublish is true only when connected is true, while projectRef
     * comes from the URL alone and can be non-null even when not connected.
     */
    data class Status(
        val connected: Boolean,
        val canPublish: Boolean,
        val projectRef: String?,
        val label: String,
    )

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. 16 at density
     * 2.75 gives 44.0 and so 44, and 10 at density 1.5 gives 15.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun status(activity: Activity): Status {
        val keys = AiKeyStore.of(activity)
        val url = keys.supabaseUrl?.trim().orEmpty()
        /**
         * Connected needs both a non-blank URL and an anon key, so a stored service role key alone
         * still counts as not connected.
         */
        val connected = url.isNotBlank() && !keys.supabaseAnonKey.isNullOrBlank()
        val canPublish = connected && !keys.serviceRoleKey.isNullOrBlank()
        /**
         * A blank URL yields null here, because projectRefOf finds no host and returns null.
         */
        val ref = projectRefOf(url)
        /**
         * Holds " · abcd" for a ref of abcd and nothing otherwise, and is passed as the format
         * argument to both connected labels.
         */
        val suffix = "" + (ref?.let { " · $it" } ?: "")
        /**
         * Order matters: the not-connected case is tested first, so the read-only label appears
         * only when connected is true but no service role key is stored.
         */
        val label = when {
            !connected -> activity.getString(ResourceIds.supabase_status_not_connected)
            !canPublish -> activity.getString(ResourceIds.supabase_status_read_only, suffix)
            else -> activity.getString(ResourceIds.supabase_status_connected, suffix)
        }
        return Status(connected, canPublish, ref, label)
    }

    /** Opens the Supabase connect chooser (OAuth recommended vs. manual paste). */
    fun show(activity: Activity, onConnected: () -> Unit = {}) {
        // Read once here and passed to the manual form, which prefills from this store and saves
        // back into it.
        val keys = AiKeyStore.of(activity)

        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
        }
        val intro = TextView(activity).apply {
            text = activity.getString(ResourceIds.supabase_connect_intro)
            AppType.apply(this, AppType.Role.Body, Tokens.onSurface(activity))
            setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(10))
        }
        body.addView(intro)
        // Created before the cards are added so each card's tap lambda can capture and dismiss it.
        val dialog = AlertDialog.Builder(activity, ThemeRes.dialog_theme)
            .setView(android.widget.ScrollView(activity).apply {
                isFillViewport = true
                addView(body)
            })
            .setNegativeButton(activity.getString(ResourceIds.cancel), null)
            .create()

        // Path 1 — OAuth (recommended)
        body.addView(pathCard(
            activity,
            title = activity.getString(ResourceIds.supabase_oauth_title),
            subtitle = activity.getString(ResourceIds.supabase_oauth_subtitle),
            badge = activity.getString(ResourceIds.ai_key_get_recommended),
            accent = Tokens.success(activity),
        ) {
            // The chooser closes before the browser flow starts, so it is not left behind the
            // browser.
            dialog.dismiss()
            beginOAuth(activity)
        })

        // Path 2 — Manual paste (advanced)
        body.addView(pathCard(
            activity,
            title = activity.getString(ResourceIds.supabase_manual_title),
            subtitle = activity.getString(ResourceIds.supabase_manual_subtitle),
            badge = activity.getString(ResourceIds.supabase_manual_badge),
            accent = Tokens.onSurfaceVariant(activity),
        ) {
            dialog.dismiss()
            // Only the manual path forwards onConnected; the OAuth path does not call it from
            // here.
            showManual(activity, keys, onConnected)
        })

        dialog.show()
        Components.enableDialogKeyboard(dialog)
    }

    // ── path cards ────────────────────────────────────────────────────────

    private fun pathCard(
        activity: Activity,
        title: String,
        subtitle: String,
        badge: String,
        accent: Int,
        onTap: () -> Unit,
    ): LinearLayout {
        // Returns a vertical card with the badge in the accent colour, then the title, then the
        // subtitle, and the whole card handles the tap.
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // The bottom margin spaces the stacked cards apart inside the chooser's vertical body.
            lp.bottomMargin = activity.dp(10)
            layoutParams = lp
            setPadding(
                activity.dp(14), activity.dp(12),
                activity.dp(14), activity.dp(12),
            )
            // The accent colour is passed in at alpha 40 together with the surface and outline
            // tokens.
            background = Components.surface(
                activity, Tokens.surface(activity), Radius.md, Tokens.outline(activity),
                Components.colorWithAlpha(accent, 40),
            )
            // Clickable and focusable together let the card respond to touch and to keyboard or
            // focus navigation.
            isClickable = true
            isFocusable = true
            setOnClickListener { onTap() }

            addView(TextView(activity).apply {
                text = badge
                AppType.apply(this, AppType.Role.Caption, accent)
            })
            addView(TextView(activity).apply {
                text = title
                AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(activity))
                setPadding(0, activity.dp(2), 0, activity.dp(2))
            })
            addView(TextView(activity).apply {
                text = subtitle
                AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
            })
        }
    }

    // ── OAuth ─────────────────────────────────────────────────────────────

    fun beginOAuth(activity: Activity) {
        val client = OAuthClient(activity)
        try {
            // Called before startActivity so the return is recorded by the time the browser comes
            // back to SupabaseOAuthCallbackActivity.
            SupabaseOAuthCallbackActivity.rememberReturn(activity)
            activity.startActivity(client.buildIntent())
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                activity.getString(ResourceIds.supabase_oauth_start_failed, e.message.orEmpty()),
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Reached only after the browser launch succeeds, so this hint never follows a failed
        // start.
        AlertDialog.Builder(activity, ThemeRes.dialog_theme)
            .setTitle(activity.getString(ResourceIds.supabase_connect_title))
            .setMessage(activity.getString(ResourceIds.supabase_oauth_browser_message))
            .setPositiveButton(activity.getString(ResourceIds.supabase_oauth_dismiss), null)
            .show()
    }

    // ── manual paste ──────────────────────────────────────────────────────

    private fun showManual(
        activity: Activity,
        keys: AiKeyStore,
        onConnected: () -> Unit,
    ) {
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(4))
        }
        // The first argument is only the hint text; the field starts with the stored URL, or empty
        // if none is stored.
        val url = field(activity, "https://xxxx.supabase.co", keys.supabaseUrl.orEmpty(), secret = false)
        val service = field(
            activity, activity.getString(ResourceIds.supabase_service_role_key),
            keys.serviceRoleKey.orEmpty(), secret = true,
        )
        val anon = field(
            activity, activity.getString(ResourceIds.supabase_anon_key_hint),
            keys.supabaseAnonKey.orEmpty(), secret = true,
        )
        // Stays hidden until a validation fails, then shows the latest error message.
        val error = TextView(activity).apply {
            AppType.apply(this, AppType.Role.Caption, Tokens.error(activity))
            visibility = View.GONE
            setPadding(0, activity.dp(6), 0, 0)
        }

        // Local helper that gives each field heading the same style and vertical spacing.
        fun label(text: String): TextView = TextView(activity).apply {
            this.text = text
            AppType.apply(this, AppType.Role.Label, Tokens.onSurface(activity))
            setPadding(0, activity.dp(10), 0, activity.dp(4))
        }

        val intro = TextView(activity).apply {
            text = activity.getString(ResourceIds.supabase_manual_intro)
            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
        }
        form.addView(intro)
        form.addView(label(activity.getString(ResourceIds.supabase_project_url)))
        form.addView(url)
        form.addView(label(activity.getString(ResourceIds.supabase_service_role_key)))
        form.addView(service)
        form.addView(label(activity.getString(ResourceIds.supabase_anon_key_label)))
        form.addView(anon)
        form.addView(error)

        // The positive button gets a null listener here and is rewired in the show listener below.
        val dialog = AlertDialog.Builder(activity, ThemeRes.dialog_theme)
            .setTitle(activity.getString(ResourceIds.supabase_connect_title))
            .setView(android.widget.ScrollView(activity).apply {
                isFillViewport = true
                addView(form)
            })
            .setPositiveButton(activity.getString(ResourceIds.supabase_save), null)
            .setNegativeButton(activity.getString(ResourceIds.cancel), null)
            .create()

        dialog.setOnShowListener {
            // Own click handler so a failed validation keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val u = url.text?.toString()?.trim().orEmpty().trimEnd('/')
                val s = service.text?.toString()?.trim().orEmpty()

                fun fail(msg: String, field: EditText) {
                    error.text = msg
                    error.visibility = View.VISIBLE
                    field.requestFocus()
                }
                when {
                    !u.startsWith("https://") && !u.startsWith("http://") ->
                        fail(activity.getString(ResourceIds.supabase_error_url), url)
                    // The service role key is required; the anon key is optional and is not
                    // checked.
                    s.isBlank() ->
                        fail(activity.getString(ResourceIds.supabase_error_service_key), service)
                    else -> {
                        keys.setSupabaseUrl(u)
                        keys.setServiceRoleKey(s)
                        val a = anon.text?.toString()?.trim().orEmpty()
                        // A blank anon field does not overwrite the stored anon key, which stays
                        // unchanged.
                        if (a.isNotBlank()) keys.setSupabaseAnonKey(a)
                        // Dismissed only on success; a failure keeps the dialog open with the
                        // error shown and focus moved to the field that failed.
                        dialog.dismiss()
                        Toast.makeText(
                            activity, activity.getString(ResourceIds.supabase_connected_toast), Toast.LENGTH_SHORT,
                        ).show()
                        onConnected()
                    }
                }
            }
        }
        dialog.show()
        Components.enableDialogKeyboard(dialog)
    }

    /**
     * Creates one prefilled single-line text field; secret changes only the keyboard variation.
     */
    private fun field(
        activity: Activity, hint: String, initial: String, secret: Boolean,
    ): EditText = EditText(activity).apply {
        this.hint = hint
        setText(initial)
        setTextColor(Tokens.onSurface(activity))
        setHintTextColor(Tokens.onSurfaceVariant(activity))
        // Keys stay readable (visible-password) so pasted tokens can be checked; URLs use the URI keyboard.
        inputType = (if (secret) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI) or
            InputType.TYPE_CLASS_TEXT
    }

    /** Best-effort project ref = the subdomain of the Supabase URL (`https://<ref>.supabase.co`). */
    fun projectRefOf(url: String): String? {
        // A string with no scheme, such as "abcd.supabase.co", parses as a relative URI with no
        // host, so it yields an empty host and then null.
        val host = try {
            Uri.parse(url.trim()).host?.lowercase().orEmpty()
        } catch (_: Exception) {
            ""
        }
        // A blank host gives null, so callers show no ref suffix.
        if (host.isBlank()) return null
        // `<ref>.supabase.co` and `<ref>.supabase.in` → take the leading label.
        return if (host.endsWith(".supabase.co") || host.endsWith(".supabase.in")) {
            host.substringBefore('.').ifBlank { null }
        } else {
            host
        }
    }
}
