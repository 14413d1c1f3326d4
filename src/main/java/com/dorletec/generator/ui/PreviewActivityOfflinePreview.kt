package com.dorletec.generator.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.webkit.WebViewAssetLoader
import app.core.ResourceIds
import app.Translations
import com.dorletec.generator.AssetRewriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Live Preview for OfflineWeb projects:
 *   - Pre-built site -> served as-is.
 *   - Project that needs a build step -> repaired and built first, then served.
 *   - Anything else -> a notice is shown instead of a preview.
 */
internal suspend fun PreviewActivity.runOfflinePreview(zipUriStr: String, t0: Long) {
    try {
        val uri = Uri.parse(zipUriStr)
        val plan = withContext(Dispatchers.IO) { buildOfflinePlan(uri) }
        // The activity may have finished while the plan was built on IO; returning here keeps a
        // dead activity's views and WebView untouched.
        if (isFinishing || isDestroyed) return
        val root: File? = when (plan) {
            is PreviewActivity.OfflinePlan.Serve -> {
                plan.root
            }
            is PreviewActivity.OfflinePlan.Build -> {
                setStatus(getString(ResourceIds.statusBuilding))
                val forceSandbox = intent.getBooleanExtra("forceSandbox", false)
                val jsxOnly = intent.getBooleanExtra("jsxImport", false)
                // Repair runs when the sandbox is forced or for a JSX import, while import repair
                // stays allowed only for JSX imports.
                val repair = forceSandbox || jsxOnly
                val articleBuildNoImport = !jsxOnly
                val articleBuildErrorHint = if (jsxOnly)
                    "Your code is built exactly as given (no AI repair in JSX to APK). Fix the error below in your code and build again"
                else
                    "This project is built exactly as exported (no AI repair on imports). Fix it in Google AI Studio and download again"
                // The build runs on IO. If it throws a RepairException, the sources
                // repaired so far are persisted before rethrowing.
                val result = withContext(Dispatchers.IO) {
                    try {
                        AssetRewriter(this@runOfflinePreview).repairAndBuild(
                            uri = uri, basePrefix = plan.basePrefix,
                            aiOwned = forceSandbox, repairEnabled = repair,
                            noImportRepair = articleBuildNoImport, errorHint = articleBuildErrorHint,
                            onStatus = { s -> setStatus(Translations.translate(this@runOfflinePreview, s)) }
                        )
                    } catch (re: com.dorletec.generator.AssetRewriter.RepairException) {
                        persistRepairedSources(re.repairedSources)   // keep partial progress
                        throw re
                    }
                }
                // Persist the repaired sources of the finished build.
                persistRepairedSources(result.repairedSources)
                withContext(Dispatchers.IO) { loadBuildRoot(result) }
            }
            PreviewActivity.OfflinePlan.Unsupported -> {
                null
            }
        }
        if (isFinishing || isDestroyed) return
        // Serving always starts at index.html, so a root without it is treated like an unsupported
        // project.
        if (root == null || !File(root, "index.html").exists()) {
            replaceContentWithNotice("source")
            return
        }
        // Staging finishes before the root and loader are published, so the loader never serves an
        // unstaged root.
        withContext(Dispatchers.IO) { stageOfflineAssets(root, this@runOfflinePreview); injectIndexConfigs(root, this@runOfflinePreview) }
        offlineRoot = root
        // Serve the root directory under the asset loader's https origin.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(
                "/assets/www/",
                WebViewAssetLoader.InternalStoragePathHandler(this@runOfflinePreview, root)
            )
            .build()
        setStatus(getString(ResourceIds.statusLoading))
        // The path must start with the "/assets/www/" prefix registered above, and the host is the
        // asset loader's default domain; otherwise the loader does not intercept the request.
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    } catch (e: Exception) {
        if (isFinishing || isDestroyed) return
        // When an AI session drives this preview, a repair failure is handed back
        // to the caller as the result so it can fix the error automatically.
        val sessionId = intent.getStringExtra("aiSessionId")
        // Without a session id, a repair failure falls through to the ordinary error notice.
        if (e is AssetRewriter.RepairException && !sessionId.isNullOrBlank()) {
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("fixError", e.message ?: "Runtime error during preview build")
                    .putExtra("autoFix", true)
            )
            // setResult must come before finish() so the caller receives the error and the autoFix
            // flag.
            finish()
            return
        }
        // Replace the progress indicator with the error notice.
        progress.visibility = View.GONE; statusView?.visibility = View.GONE
        replaceContentWithNotice("error", e.message)
    }
}
