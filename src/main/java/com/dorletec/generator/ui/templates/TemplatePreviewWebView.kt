package com.dorletec.generator.ui.templates

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection

/**
 * The live page of one template: a WebView that serves the template's own files (bundled or
 * downloaded, through [TemplateFiles.open]) at [TemplatePreviewPolicy.pageUrl] and answers every
 * other request the [TemplatePreviewPolicy] refuses with an empty response.
 */
object TemplatePreviewWebView {

    /** The template [id] with its files, or null when it cannot be opened. */
    fun open(ctx: Context, id: String): Pair<TemplateInfo, TemplateFiles>? = TemplateSource.open(ctx, id)

    /** A WebView for [template]; [onGone] runs with it when its renderer process dies. */
    @SuppressLint("SetJavaScriptEnabled")
    fun create(
        activity: Activity,
        template: TemplateInfo,
        files: TemplateFiles,
        onGone: (WebView) -> Unit,
    ): WebView {
        val loader = WebViewAssetLoader.Builder()
            .setDomain(TemplatePreviewPolicy.ASSET_HOST)
            .addPathHandler("/assets/templates/${template.id}/") { path -> serve(files, path) }
            .build()
        return WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url
                    loader.shouldInterceptRequest(url)?.let { return it }
                    return if (TemplatePreviewPolicy.allows(url.host, url.scheme, template.network)) null else empty(403, "Blocked")
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !TemplatePreviewPolicy.allows(request.url.host, request.url.scheme, template.network)

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    onGone(view)
                    return true
                }
            }
        }
    }

    /** Opens the template's index page, or restores [savedState] when one was kept. */
    fun load(webView: WebView, template: TemplateInfo, savedState: Bundle? = null) {
        if (savedState == null || webView.restoreState(savedState) == null) {
            webView.loadUrl(TemplatePreviewPolicy.pageUrl(template.id))
        }
    }

    fun destroy(webView: WebView) {
        webView.stopLoading()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    /** One file of the pack at [path] (relative to the template folder), or 404. */
    fun serve(files: TemplateFiles, path: String): WebResourceResponse = try {
        WebResourceResponse(mimeType(path), null, files.open(path))
    } catch (e: IOException) {
        empty(404, "Not Found")
    }

    private fun mimeType(path: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(TemplateCode.extension(path))
            ?: URLConnection.guessContentTypeFromName(path)
            ?: "application/octet-stream"

    private fun empty(code: Int, reason: String) =
        WebResourceResponse("text/plain", null, code, reason, emptyMap(), ByteArrayInputStream(ByteArray(0)))
}
