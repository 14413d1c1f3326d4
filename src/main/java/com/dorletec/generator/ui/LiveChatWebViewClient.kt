/*
 * Drives the live chat WebView's loading dialog. The dialog is dismissed when the page finishes
 * loading or when the main page fails. A main-page failure also shows a localized failure toast in
 * the host activity.
 */
package com.dorletec.generator.ui

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.R
import java.util.Objects

class LiveChatWebViewClient(
    private val progressDialog: AlertDialog,
    private val activity: HomeActivity
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs for every finished load, so the progress dialog closes even if the page content
        // itself failed.
        progressDialog.dismiss()
    }

    /**
     * This runs for any failing resource, not only the main page. Only a main page failure dismisses
     * the dialog and shows a toast.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // A missing request counts as not the main frame, so the handler returns early.
        if (request?.isForMainFrame != true) return
        progressDialog.dismiss()
        Objects.toString(error?.description)
        Toast.makeText(activity, activity.getString(R.string.live_support_failed), Toast.LENGTH_SHORT).show()
    }
}
