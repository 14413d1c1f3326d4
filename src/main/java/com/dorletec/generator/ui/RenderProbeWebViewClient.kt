/*
 * Drives a render probe: each finished page load schedules the probe task 2500 ms later, and every
 * resource request is routed through the asset loader.
 */
package com.dorletec.generator.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

/** Runs the DOM probe 2.5s after load so the result can be judged. */
internal class RenderProbeWebViewClient(
    private val loader: WebViewAssetLoader,
    private val done: Ref.BooleanRef,
    private val activity: AiAppCreationActivity,
    private val consoleErrors: StringBuilder,
    private val wv: WebView,
    private val cont: CancellableContinuation<AiAppCreationActivity.RenderOutcome>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // The delay lets page scripts run and log console errors before the DOM is inspected. If
        // the probe was cancelled in the meantime, the task sees the done flag and does nothing.
        view?.postDelayed(
            RenderProbeFinishTask(done, view, activity, consoleErrors, wv, cont),
            2500,
        )
    }

    /**
     * A null request or URL returns null so the WebView loads it normally; otherwise the asset
     * loader's answer is used.
     */
    override fun shouldInterceptRequest(
        view: WebView?, req: WebResourceRequest?,
    ): WebResourceResponse? = req?.url?.let(loader::shouldInterceptRequest)
}
