package com.dorletec.generator.ui

import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

// Loads the generated site from dir in an off-screen WebView and waits for its render outcome.
internal class RenderProbe(
    private val activity: AiAppCreationActivity,
    private val dir: File,
) {
    suspend fun run(scope: CoroutineScope): AiAppCreationActivity.RenderOutcome =
        suspendCancellableCoroutine { cont ->
            val loader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/www/", WebViewAssetLoader.InternalStoragePathHandler(activity, dir))
                .build()
            val logAcc = StringBuilder()
            val wv = WebView(activity)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            var finished = false
            // Tears the probe down only once and resumes with the outcome if the caller still waits.
            val finish: (AiAppCreationActivity.RenderOutcome) -> Unit = { outcome ->
                if (!finished) {
                    finished = true
                    try { wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
                    if (cont.isActive) cont.resume(outcome)
                }
            }
            wv.webChromeClient = ProbeChromeClient(activity, logAcc)
            wv.webViewClient = ProbeWebViewClient(loader, activity, logAcc, finish)
            // Cancellation only tears down, since the continuation is already cancelled; the
            // shared flag stops finish from destroying the WebView a second time.
            cont.invokeOnCancellation {
                if (!finished) {
                    finished = true
                    try { wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
                }
            }
            // The host is the asset loader's default domain and the path matches the handler
            // prefix, so index.html is served from dir.
            wv.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
        }
}
