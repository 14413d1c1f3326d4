package com.dorletec.generator.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import app.core.AiSessionStore
import com.dorletec.generator.AssetRewriter
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Live preview of a generated or imported site in a WebView. Extras: [EXTRA_APP_MODE] "offline"
 * with [EXTRA_ZIP_URI] previews a project ZIP offline (a built site is served as it is, a project
 * with a package.json is built first, anything else gets a notice); any other mode loads
 * [EXTRA_URL]. [EXTRA_AI_SESSION] ties the preview to an AI session: a failed build then goes back
 * to the caller with `fixError`/`autoFix`, and the page gets the error hook and inline select.
 */
class PreviewActivity : AppCompatActivity() {

    /** How an offline project is previewed. */
    sealed class OfflinePlan {
        /** A built site whose index.html is in [root]. */
        data class Serve(val root: File) : OfflinePlan()

        /** A project that needs a build step; its package.json is below [basePrefix] in the ZIP. */
        data class Build(val basePrefix: String) : OfflinePlan()

        /** Neither: no index.html and no package.json. */
        object Unsupported : OfflinePlan()
    }

    /** The toolbar's back and home buttons follow the page. */
    inner class Chrome(private val back: View, private val home: View) {
        fun onPageChanged() {
            back.isEnabled = webView.canGoBack()
            home.isEnabled = previewHomeUrl != null && webView.url != previewHomeUrl
        }
    }

    var assetLoader: WebViewAssetLoader? = null
    var offlineRoot: File? = null
    lateinit var webView: WebView
    lateinit var progress: View
    var statusView: TextView? = null
    var chrome: Chrome? = null
    /** The first page loaded; the home button returns to it. */
    var previewHomeUrl: String? = null
    /** The source can be fixed by the AI session that opened the preview. */
    var fixableSource = false
    /** The render check found content on the page. */
    var renderConfirmed = false

    private lateinit var content: FrameLayout
    private var sessionId: String? = null
    private val popupDialogs = mutableListOf<AlertDialog>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra(EXTRA_AI_SESSION)?.takeIf { it.isNotBlank() }
        fixableSource = sessionId != null
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tokens.background(this@PreviewActivity))
        }
        val bar = Components.topBar(this, intent.getStringExtra(EXTRA_APP_NAME) ?: getString(R.string.preview_title)) { finish() }
        val back = Components.iconButton(this, R.drawable.ic_back) { if (webView.canGoBack()) webView.goBack() }
            .apply { contentDescription = getString(R.string.preview_page_back) }
        val home = Components.iconButton(this, R.drawable.ic_preview_home) { previewHomeUrl?.let { webView.loadUrl(it) } }
            .apply { contentDescription = getString(R.string.preview_home) }
        val reload = Components.iconButton(this, R.drawable.ic_preview_reload) { webView.reload() }
            .apply { contentDescription = getString(R.string.preview_reload) }
        bar.addView(back); bar.addView(home); bar.addView(reload)
        root.addView(bar)
        statusView = TextView(this).apply {
            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@PreviewActivity))
            setPadding(Space.lg, 0, Space.lg, Space.xs)
            visibility = View.GONE
        }
        root.addView(statusView)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true }
        root.addView(progress, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
        }
        content = FrameLayout(this).apply {
            outlineProvider = PreviewOutlineProvider()
            clipToOutline = true
            addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        root.addView(content, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { setMargins(Space.sm, 0, Space.sm, Space.sm) })
        setContentView(root)
        chrome = Chrome(back, home).also { it.onPageChanged() }

        webView.webViewClient = PreviewWebViewClient(
            this,
            intent.getBooleanExtra(EXTRA_JSX_RUNTIME, false),
            intent.getStringExtra(EXTRA_CUSTOM_CSS).orEmpty(),
            intent.getStringExtra(EXTRA_CUSTOM_JS).orEmpty(),
        )
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress >= 100) {
                    progress.visibility = View.GONE
                    statusView?.visibility = View.GONE
                }
            }

            // A window the page opens gets its own WebView in a dialog, routed like the preview.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val popup = WebView(this@PreviewActivity).apply { settings.javaScriptEnabled = true }
                popup.webViewClient = OnCreateWindowWebViewClient(this@PreviewActivity, popup)
                val dialog = AlertDialog.Builder(this@PreviewActivity).setView(popup)
                    .setNegativeButton(R.string.preview_close, null).show()
                popupDialogs += dialog
                dialog.setOnDismissListener {
                    popupDialogs.remove(dialog)
                    popup.destroy()
                }
                popup.webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView?) = dismissSafelyDialog(dialog)
                }
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }

        if (intent.getStringExtra(EXTRA_APP_MODE) == MODE_OFFLINE) {
            val zipUri = intent.getStringExtra(EXTRA_ZIP_URI)
            if (zipUri.isNullOrBlank()) {
                replaceContentWithNotice("source")
                return
            }
            setStatus(getString(R.string.preview_status_preparing))
            val t0 = System.currentTimeMillis()
            lifecycleScope.launch { runOfflinePreview(zipUri, t0) }
        } else {
            val url = intent.getStringExtra(EXTRA_URL)
            if (url.isNullOrBlank()) replaceContentWithNotice("source") else webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        popupDialogs.toList().forEach { runCatching { it.dismiss() } }
        webView.destroy()
        super.onDestroy()
    }

    private fun dismissSafelyDialog(dialog: AlertDialog) {
        if (dialog.isShowing && !isFinishing && !isDestroyed) runCatching { dialog.dismiss() }
    }

    // ── Offline build ───────────────────────────────────────────────────────

    /**
     * Unpacks the project ZIP at [uri] into the cache and decides: a package.json (the
     * shallowest, outside node_modules) means a build step unless its dist/ or build/ already
     * holds an index.html; else the shallowest index.html is served; else unsupported.
     */
    fun planOffline(uri: Uri): OfflinePlan {
        val dir = File(cacheDir, "preview/" + digest(uri.toString()))
        dir.deleteRecursively()
        dir.mkdirs()
        val names = mutableListOf<String>()
        val input = contentResolver.openInputStream(uri) ?: return OfflinePlan.Unsupported
        ZipInputStream(input).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                val name = e.name.replace('\\', '/')
                if (e.isDirectory || name.split('/').any { it == ".." } || name.startsWith("/")) continue
                val out = File(dir, name)
                out.parentFile?.mkdirs()
                out.outputStream().use { zip.copyTo(it) }
                names += name
            }
        }
        fun depth(path: String) = path.count { it == '/' }
        val pkg = names.filter { (it == "package.json" || it.endsWith("/package.json")) && "node_modules/" !in it }
            .minByOrNull(::depth)
        if (pkg != null) {
            val base = pkg.removeSuffix("package.json")
            for (built in listOf("dist/", "build/")) {
                if (File(dir, base + built + "index.html").isFile) return OfflinePlan.Serve(File(dir, base + built))
            }
            return OfflinePlan.Build(base)
        }
        val index = names.filter { it == "index.html" || it.endsWith("/index.html") }.minByOrNull(::depth)
            ?: return OfflinePlan.Unsupported
        return OfflinePlan.Serve(File(dir, index.removeSuffix("index.html")))
    }

    suspend fun buildOfflinePlan(uri: Uri): OfflinePlan = coroutineScope { planOfflineTask(this@PreviewActivity, uri) }

    /** Writes a build's files into its output folder and returns that folder, the site root. */
    suspend fun loadBuildRoot(result: AssetRewriter.BuildResult): File = coroutineScope { writeProcessedRoot(this@PreviewActivity, result) }

    /** Writes [files] (site path to bytes) into a fresh [dir]; paths leaving [dir] are skipped. */
    fun writeProcessedFiles(files: Map<String, ByteArray>, dir: File): File {
        dir.deleteRecursively()
        dir.mkdirs()
        val rootPath = dir.canonicalPath + File.separator
        for ((path, bytes) in files) {
            val out = File(dir, path)
            if (!out.canonicalPath.startsWith(rootPath)) continue
            out.parentFile?.mkdirs()
            out.writeBytes(bytes)
        }
        return dir
    }

    /**
     * Makes [root] ready for the asset loader, which serves only app-private folders: a root
     * outside the app's files and cache folders is refused.
     */
    fun stageOfflineAssets(root: File, activity: Activity) {
        val path = root.canonicalPath
        val allowed = listOf(activity.filesDir, activity.cacheDir).any { path.startsWith(it.canonicalPath) }
        check(allowed) { "The preview folder is outside the app's storage." }
    }

    /**
     * Keeps sources a build repaired: they are written into the AI session's files, so the next
     * build starts from them. Without a session there is nowhere to keep them.
     */
    fun persistRepairedSources(sources: Map<String, String>) {
        if (sources.isEmpty()) return
        val id = sessionId ?: return
        val store = AiSessionStore.of(this)
        val session = store.findSession(id) ?: return
        store.saveSession(session.copy(files = session.files.orEmpty() + sources, updatedAt = System.currentTimeMillis()))
    }

    /** Shows a progress text; callable from any thread. */
    fun setStatus(text: String) {
        runOnUiThread {
            statusView?.text = text
            statusView?.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the preview with a notice: "source" for a project that cannot be previewed,
     * "error" for a failed build with its [msg].
     */
    fun replaceContentWithNotice(kind: String, msg: String? = null) {
        progress.visibility = View.GONE
        statusView?.visibility = View.GONE
        val (title, body) = when (kind) {
            "error" -> getString(R.string.preview_notice_error_title) to (msg ?: getString(R.string.preview_notice_error_body))
            else -> getString(R.string.preview_notice_source_title) to getString(R.string.preview_notice_source_body)
        }
        content.removeAllViews()
        content.addView(notice(title, body), FrameLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun notice(title: String, body: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Space.xl, Space.xl, Space.xl, Space.xl)
        tag = "notice"
        addView(TextView(context).apply {
            text = title
            AppType.apply(this, AppType.Role.TitleM, Tokens.onSurface(context))
        })
        addView(TextView(context).apply {
            text = body
            AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(context))
            setPadding(0, Space.sm, 0, 0)
        })
    }

    // ── Page hooks ──────────────────────────────────────────────────────────

    /** A page that sends the WebView on to [url]. */
    fun htmlRedirectResponse(url: String): WebResourceResponse {
        val quoted = JSONObject.quote(url)
        val html = "<!doctype html><html><head><meta http-equiv=\"refresh\" content=\"0;url=${url.replace("\"", "%22")}\">" +
            "<script>location.replace($quoted)</script></head><body></body></html>"
        return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)))
    }

    /** Sign-in pages of OAuth providers, which refuse to run inside a WebView. */
    fun isOAuthAuthorizeUrl(url: String): Boolean {
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = u.host?.lowercase().orEmpty()
        val path = u.path.orEmpty()
        return (host == "accounts.google.com" && (path.startsWith("/o/oauth2") || path.startsWith("/signin/oauth"))) ||
            path.endsWith("/auth/v1/authorize") ||
            (host == "github.com" && path.startsWith("/login/oauth/authorize")) ||
            (host.endsWith("facebook.com") && path.contains("/dialog/oauth")) ||
            (host == "appleid.apple.com" && path.startsWith("/auth/authorize"))
    }

    /** Schemes the preview shows itself; others (tel:, mailto:, intent:, ...) go to the phone. */
    fun rendersInPreview(scheme: String?): Boolean = scheme?.lowercase() in setOf("http", "https", "about", "data", "blob", "file")

    /** Opens [url] in another app; says so when none can. */
    fun launchExternalFromPreview(url: String, uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.preview_no_app_for_link, url), Toast.LENGTH_SHORT).show()
        }
    }

    /** Records page errors in `window.__previewErrors`, which the render check counts. */
    fun injectErrorHook(view: WebView?) {
        view?.evaluateJavascript(
            "(function(){if(window.__previewErrors)return;window.__previewErrors=[];" +
                "window.addEventListener('error',function(e){window.__previewErrors.push(String(e.message||e));});" +
                "window.addEventListener('unhandledrejection',function(e){window.__previewErrors.push(String(e.reason));});})()",
            null,
        )
    }

    /** A long press on an element logs its tag and text, so the AI session can name what to change. */
    fun injectInlineSelect(view: WebView?) {
        view?.evaluateJavascript(
            "(function(){if(window.__inlineSelect)return;window.__inlineSelect=true;" +
                "document.addEventListener('contextmenu',function(e){var t=e.target;if(!t)return;" +
                "console.log('[inline-select] '+t.tagName.toLowerCase()+' '+String(t.innerText||'').slice(0,120));});})()",
            null,
        )
    }

    /** The `process.env` shim that JSX bundles read. */
    fun injectJsxRuntime(view: WebView?) {
        view?.evaluateJavascript(
            "(function(){window.process=window.process||{env:{NODE_ENV:'production'}};})()",
            null,
        )
    }

    fun injectCss(view: WebView?, css: String) {
        view?.evaluateJavascript(
            "(function(){var s=document.createElement('style');s.textContent=${JSONObject.quote(css)};" +
                "(document.head||document.documentElement).appendChild(s);})()",
            null,
        )
    }

    /** Runs [js] on the page; with [jsxRuntime] it waits until the page has loaded. */
    fun injectJs(view: WebView?, js: String, jsxRuntime: Boolean) {
        val run = "try{(0,eval)(${JSONObject.quote(js)});}catch(e){console.error('[custom-js] '+e);}"
        view?.evaluateJavascript(
            if (jsxRuntime) "(function(){if(document.readyState==='complete'){$run}else{window.addEventListener('load',function(){$run});}})()"
            else "(function(){$run})()",
            null,
        )
    }

    /**
     * Reads the page snapshot [probe] (the JSON text, quoted again by evaluateJavascript): a
     * page with body content, a filled root (when it has one) and no errors confirms the render;
     * otherwise, until a render was confirmed, the recovery card shows what went wrong.
     */
    fun confirmRenderOrRecover(view: WebView?, probe: String?) {
        if (isFinishing || isDestroyed || renderConfirmed) return
        val snapshot = parseProbe(probe) ?: return
        val bodyLen = snapshot.get("bodyLen")?.asInt ?: 0
        val rootChildren = snapshot.get("rootChildren")?.asInt ?: -1
        val errors = snapshot.get("errors")?.asInt ?: 0
        if (bodyLen > 0 && rootChildren != 0 && errors == 0) {
            renderConfirmed = true
            return
        }
        val action = if (errors > 0) getString(R.string.preview_render_errors, errors) else getString(R.string.preview_render_blank)
        showRecoveryCard(getString(R.string.preview_render_title), action, "Preview rendered nothing: ${snapshot}")
    }

    private fun parseProbe(probe: String?): JsonObject? = runCatching {
        var el = JsonParser.parseString(probe ?: return null)
        if (el.isJsonPrimitive) el = JsonParser.parseString(el.asString)
        el.asJsonObject
    }.getOrNull()

    /**
     * For an AI session, writes what the preview showed at [tag] (page, render state) to
     * `files/agent_evidence/<session>.json`, where the session's agent reads it.
     */
    fun captureAgentEvidence(tag: String) {
        val id = sessionId ?: return
        if (isDestroyed) return
        val json = JSONObject()
            .put("tag", tag)
            .put("url", webView.url ?: "")
            .put("title", webView.title ?: "")
            .put("renderConfirmed", renderConfirmed)
            .put("at", System.currentTimeMillis())
        File(filesDir, "agent_evidence/$id.json").apply { parentFile?.mkdirs() }.writeText(json.toString())
    }

    /**
     * A card over the preview: [source] says what failed, [action] what it means; Reload tries
     * again and, for an AI session, "Fix with AI" hands [detail] back to the session.
     */
    fun showRecoveryCard(source: String, action: String, detail: String) {
        if (isFinishing || isDestroyed) return
        content.findViewWithTag<View>("recovery")?.let { content.removeView(it) }
        val card = notice(source, action).apply {
            tag = "recovery"
            background = Components.surface(
                this@PreviewActivity, Tokens.surfaceElevated(this@PreviewActivity), com.dorletec.generator.ui.design.Radius.md,
                Tokens.outlineSubtle(this@PreviewActivity),
            )
            addView(Components.button(this@PreviewActivity, getString(R.string.preview_reload)).apply {
                setOnClickListener {
                    content.findViewWithTag<View>("recovery")?.let { content.removeView(it) }
                    webView.reload()
                }
            })
            if (sessionId != null) {
                addView(Components.button(this@PreviewActivity, getString(R.string.preview_fix_with_ai), Components.ButtonStyle.Tonal).apply {
                    setOnClickListener {
                        setResult(Activity.RESULT_OK, Intent().putExtra("fixError", detail).putExtra("autoFix", false))
                        finish()
                    }
                })
            }
        }
        content.addView(card, FrameLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(Space.lg, Space.lg, Space.lg, Space.lg)
        })
    }

    private fun digest(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    companion object {
        const val EXTRA_APP_MODE = "appMode"
        const val EXTRA_ZIP_URI = "zipUri"
        const val EXTRA_URL = "url"
        const val EXTRA_APP_NAME = "appName"
        const val EXTRA_AI_SESSION = "aiSessionId"
        const val EXTRA_JSX_RUNTIME = "jsxRuntime"
        const val EXTRA_CUSTOM_CSS = "customCss"
        const val EXTRA_CUSTOM_JS = "customJs"
        const val MODE_OFFLINE = "offline"
    }
}
