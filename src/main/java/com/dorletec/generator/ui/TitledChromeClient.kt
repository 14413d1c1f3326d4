package com.dorletec.generator.ui

import android.app.Activity
import android.app.AlertDialog
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText

/**
 * WebChromeClient that renders the JS alert / confirm / prompt dialogs itself,
 * titled with the text supplied by [title].
 */
open class TitledChromeClient(
    private val activity: Activity,
    private val title: () -> CharSequence,
) : WebChromeClient() {

    /**
     * Build & show a dialog titled with [title]. OK runs [onOk]; cancel runs
     * [onCancel], or [onOk] when there is no [onCancel]. Always returns true
     * (the dialog is handled here).
     */
    private fun show(
        message: String?,
        onOk: () -> Unit,
        onCancel: (() -> Unit)?,
        input: EditText? = null,
    ): Boolean {
        // The activity may already be finishing or destroyed when the callback
        // arrives; then no dialog is shown and the result is settled at once.
        if (activity.isFinishing || activity.isDestroyed) {
            // Each path must confirm or cancel exactly once, or the page's script call stays
            // blocked waiting for the result.
            if (onCancel != null) onCancel() else onOk()
            return true
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(title())
            .setMessage(message ?: "")
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .setOnCancelListener { if (onCancel != null) onCancel() else onOk() }
        if (input != null) builder.setView(input)
        if (onCancel != null) {
            // Only confirm and prompt get a Cancel button; an alert shows OK alone.
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
        }
        try {
            builder.show()
        } catch (e: Exception) {
            // show() can throw if the window token is gone; fall back to the
            // same auto-confirm/auto-cancel.
            if (onCancel != null) onCancel() else onOk()
        }
        // Returning true keeps WebView from showing its own dialog as well.
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        show(message, onOk = { result?.confirm() }, onCancel = null)

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        show(message, onOk = { result?.confirm() }, onCancel = { result?.cancel() })

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        // The field is read when OK is pressed, so the prompt returns whatever was typed then, not
        // the default value.
        val input = EditText(activity).apply { setText(defaultValue ?: "") }
        return show(
            message,
            onOk = { result?.confirm(input.text.toString()) },
            onCancel = { result?.cancel() },
            input = input,
        )
    }
}
