package com.dorletec.generator.ui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ResourceIds
import app.core.PushServicesStore
import com.dorletec.generator.FirebaseConfig

/**
 * Form rows for picking the JSON config of a package: a hint, a status line
 * and a pick button. The host launches the picker from [addTo]'s onPick and
 * hands the chosen document back to [Controls.onPicked].
 */
object PushServicesForm {

    class Controls(
        private val ctx: Context,
        private val packageName: String,
        private val status: TextView,
    ) {
        internal fun show(msg: String, ok: Boolean) {
            status.text = msg
            // Green for success, red for any failure or missing state.
            status.setTextColor(Color.parseColor(if (ok) "#2E7D32" else "#C62828"))
        }

        /** Handles a picked document; a null [uri] is ignored. */
        fun onPicked(uri: Uri?) {
            if (uri != null) {
                // A failed, missing or oversized read counts as no text.
                val text = runCatching {
                    ctx.contentResolver.openInputStream(uri)?.use { stream ->
                        val bytes = stream.readBytes()
                        // The size is checked only after the whole stream is read, so anything
                        // over MAX_BYTES counts as no text and shows the invalid message.
                        if (bytes.size > MAX_BYTES) null else String(bytes, Charsets.UTF_8)
                    }
                }.getOrNull()
                // A cheap shape test before parsing: text must open with "{" and contain a
                // "client" key. Anything else, including unreadable input, gets the invalid
                // message.
                if (text != null && text.trimStart().startsWith("{") && text.contains("\"client\"")) {
                    // A file is saved only if it passes the shape test and holds a client for this
                    // package.
                    if (PushServicesForm.check(text, packageName) == Check.WRONG_PACKAGE) {
                        show(ctx.getString(ResourceIds.push_v2_sa_wrong_package, packageName), false)
                    } else {
                        // Stored under this package name, replacing an earlier file.
                        PushServicesStore.saveGoogleServices(ctx, packageName, text)
                        show(ctx.getString(ResourceIds.push_v2_sa_saved), true)
                    }
                } else {
                    show(ctx.getString(ResourceIds.push_v2_sa_invalid), false)
                }
            }
        }
    }

    /** A hint, a status line and a pick button. [onPick] runs on click. */
    fun addTo(ctx: Context, layout: LinearLayout, packageName: String, dark: Boolean, onPick: () -> Unit): Controls {
        // This view holds the fixed hint. Status messages go to statusView below it.
        val status = TextView(ctx).apply {
            text = ctx.getString(ResourceIds.push_v2_sa_hint)
            textSize = 13f
            setTextColor(Color.parseColor(if (dark) "#BBBBBB" else "#555555"))
            setPadding(0, dp(ctx, 16), 0, dp(ctx, 4))
        }
        layout.addView(status)

        val statusView = TextView(ctx).apply { textSize = 13f }
        layout.addView(statusView)

        val pick = Button(ctx).apply {
            text = ctx.getString(ResourceIds.push_v2_pick_service_account)
            isAllCaps = false
            setOnClickListener { onPick() }
        }
        layout.addView(pick)

        val controls = Controls(ctx, packageName, statusView)
        controls.apply {
            // The initial status shows whether a file is already stored for this package.
            if (PushServicesStore.googleServicesUri(ctx, packageName) != null) {
                show(ctx.getString(ResourceIds.push_v2_sa_already), true)
            } else {
                show(ctx.getString(ResourceIds.push_v2_sa_missing), false)
            }
        }
        return controls
    }

    /** Whether [json] holds a client for [packageName]. */
    fun check(json: String, packageName: String): Check =
        if (FirebaseConfig.clientFor(json, packageName) != null) Check.OK else Check.WRONG_PACKAGE

    enum class Check { OK, WRONG_PACKAGE }

    /**
     * 2 MiB, that is 2,097,152 bytes.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024

    /**
     * Truncates toward zero; for example, 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
