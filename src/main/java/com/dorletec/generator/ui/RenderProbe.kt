/*
 * Suspends until the page load settles. Files in dir are served through WebViewAssetLoader,
 * console output collects in logAcc, and the web view client receives the continuation. The done
 * flag lets the WebView be torn down at most once.
 */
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
            // Scripts and DOM storage are enabled for the generated page.
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            // A mutable flag shared by the lambdas below and the web view client.
            val done = kotlin.jvm.internal.Ref.BooleanRef()
            // Tears the probe down only once and resumes with the outcome if the caller still waits.
            val finish: (AiAppCreationActivity.RenderOutcome) -> Unit = { outcome ->
                if (!done.element) {
                    done.element = true
                    try { wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
                    if (cont.isActive) cont.resume(outcome)
                }
            }
            wv.webChromeClient = RenderProbeChromeClient(activity, logAcc)
            wv.webViewClient = RenderProbeWebViewClient(loader, done, activity, logAcc, wv, cont)
            // Cancellation only tears down the WebView and does not resume, since the coroutine is
            // already cancelled.
            cont.invokeOnCancellation {
                if (!done.element) {
                    done.element = true
                    try { wv.stopLoading(); wv.destroy() } catch (e: Exception) {}
                }
            }
            // The host and the /assets/www/ prefix match the path handler, so this URL resolves to
            // index.html inside dir.
            wv.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
        }
}
