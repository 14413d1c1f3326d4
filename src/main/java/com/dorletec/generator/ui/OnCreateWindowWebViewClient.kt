package com.dorletec.generator.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Routes navigations of a window opened by the preview page: renderable URLs load in that window,
// everything else is handed to the OS.
class OnCreateWindowWebViewClient(private val activity: PreviewActivity, private val view: WebView?) :
    WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val u = request?.url?.toString() ?: return false
        // Loads into the window given at construction, not the callback's view; true is returned
        // either way since this client handles every URL.
        if (activity.rendersInPreview(request.url.scheme)) this.view?.loadUrl(u)
        else activity.launchExternalFromPreview(u, request.url)
        return true
    }
}
