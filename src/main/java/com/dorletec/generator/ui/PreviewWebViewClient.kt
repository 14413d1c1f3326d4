/*
 * Drives the preview WebView by serving offline files, choosing which navigations stay in place,
 * and decorating each finished page. When activity.offlineRoot is set, main-frame loads on the
 * appassets host are first redirected under /assets/www and then answered from that root, with
 * index.html as the fallback. All other requests go to activity.assetLoader. After each page
 * finishes, optional hooks, CSS and JS are injected, the page is probed, and timed callbacks run
 * the render check and evidence capture. Main-frame load errors before the render is confirmed
 * show the activity's recovery card.
 */
package com.dorletec.generator.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.ResourceIds
import java.io.File
import java.io.FileInputStream

class PreviewWebViewClient(
    private val activity: PreviewActivity,
    private val jsxRuntime: Boolean,
    private val customCss: String,
    private val customJs: String,
) : WebViewClient() {
    override fun doUpdateVisitedHistory(v: WebView?, url: String?, reload: Boolean) {
        super.doUpdateVisitedHistory(v, url, reload)
        // Runs on every history update, reloads included, so chrome hears about page changes both
        // here and from onPageFinished; a null chrome is skipped.
        activity.chrome?.onPageChanged()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // Without an asset loader nothing is intercepted, the offline rewrites included, and the
        // WebView fetches every request itself.
        val loader = activity.assetLoader ?: return null
        val url = request?.url ?: return null
        // Offline preview: main-frame pages outside /assets/ are redirected under
        // /assets/www, and empty, directory or missing paths there get index.html.
        activity.offlineRoot?.let {
            if (
                request.isForMainFrame &&
                url.host == "appassets.androidplatform.net" &&
                url.path?.startsWith("/assets/") != true
            ) {
                val rewritten =
                    "https://appassets.androidplatform.net/assets/www" +
                        (url.path ?: "/") +
                        (url.query?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")
                return activity.htmlRedirectResponse(rewritten)
            }
            if (request.isForMainFrame && url.host == "appassets.androidplatform.net") {
                val p = url.path
                if (p != null && p.startsWith("/assets/www/")) {
                    val rel = p.removePrefix("/assets/www/")
                    val f = File(it, rel)
                    // Gives single-page routing: /assets/www/ (empty rel), /assets/www/docs/ and
                    // /assets/www/about with no such file all get the root's index.html; if
                    // index.html is missing too, the request falls through to the asset loader.
                    if (
                        rel.isEmpty() ||
                            rel.endsWith("/") ||
                            !f.isFile
                    ) {
                        val idx = File(it, "index.html")
                        if (idx.isFile)
                            return WebResourceResponse(
                                "text/html",
                                "UTF-8",
                                FileInputStream(idx),
                            )
                    }
                }
            }
        }
        // Handles subresources, other hosts and any main-frame path the offline branches did not
        // answer; a null result lets the WebView load it normally.
        return loader.shouldInterceptRequest(url)
    }

    // OAuth authorize URLs open in the browser; messaging and store hosts, and
    // schemes the preview can't render, are handed to the OS.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val u = request?.url ?: return false
        val url = u.toString()
        // The URL is consumed even when startActivity throws, so the WebView never loads the
        // authorize page itself.
        if (activity.isOAuthAuthorizeUrl(url)) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
            }
            return true
        }
        // The host is lowercased and matched exactly, so WA.ME matches but a subdomain such as
        // x.t.me does not.
        val host = request.url.host?.lowercase().orEmpty()
        val waHosts = setOf(
            "wa.me", "api.whatsapp.com", "web.whatsapp.com",
            "chat.whatsapp.com", "whatsapp.com", "www.whatsapp.com",
            "t.me", "telegram.me", "m.me", "play.google.com",
        )
        val rendersInPreview = activity.rendersInPreview(request.url.scheme)
        val externalHost = host in waHosts
        // Returning false lets the WebView navigate in place; everything else is consumed and
        // launched externally, so an https link to wa.me still leaves the preview.
        if (rendersInPreview && !externalHost) {
            return false
        }
        activity.launchExternalFromPreview(url, request.url)
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The first real page becomes the preview's home.
        if (activity.previewHomeUrl == null && !url.isNullOrBlank() && url != "about:blank") {
            activity.previewHomeUrl = url
        }
        activity.chrome?.onPageChanged()
        // Injection order for each page is error hook, inline select, JSX runtime, custom CSS,
        // then custom JS, which is also told whether the JSX runtime is on.
        if (activity.fixableSource) activity.injectErrorHook(view)
        if (activity.fixableSource) activity.injectInlineSelect(view)
        if (jsxRuntime) activity.injectJsxRuntime(view)
        if (customCss.isNotBlank()) activity.injectCss(view, customCss)
        if (customJs.isNotBlank()) activity.injectJs(view, customJs, jsxRuntime)
        // Wraps window.fetch once to log status and body of /functions/v1/ calls to the console.
        view?.evaluateJavascript(
            "(function(){if(window.__appmintFetchWrap)return;window.__appmintFetchWrap=true;var orig=window.fetch;window.fetch=function(input,init){var url=typeof input==='string'?input:(input&&input.url)||'';var p=orig.apply(this,arguments);if(/\\/functions\\/v1\\//.test(url)){  p.then(function(r){var rc=r.clone();rc.text().then(function(t){console.log('[fetch-probe] '+r.status+' '+url+' body='+(t||'').slice(0,500));}).catch(function(){});}).catch(function(e){console.log('[fetch-probe] EX '+url+' '+e);});}return p;};})()",
            null,
        )
        // Snapshot of the rendered page; it is handed to the render check below.
        view?.evaluateJavascript(
            "(function(){try{var r=document.getElementById('root')||document.getElementById('app')||document.body;return JSON.stringify({title:document.title,bodyLen:(document.body&&document.body.innerHTML||'').length,rootChildren:r?r.children.length:-1,scripts:document.scripts.length,errors:(window.__previewErrors||[]).length});}catch(x){return JSON.stringify({err:String(x)});}})()",
        ) { probe ->
            view?.evaluateJavascript(
                "(function(){try{var c=window.supabaseConfig;return JSON.stringify({hasConfig:!!c,keys:c?Object.keys(c):[],authRedirect:c?c.authRedirect:null});}catch(x){return JSON.stringify({err:String(x)});}})()",
            ) { raw -> }
            // Logs the stored Supabase session state once the page has settled.
            Handler(Looper.getMainLooper()).postDelayed({
                // Fires 3000 ms after the snapshot returns and only logs: storage keys starting
                // with sb- or containing supabase, and the session from __appmintData.getClient
                // when present.
                view?.evaluateJavascript(
                    "(function(){try{var hashLen=(window.location.hash||'').length;var lsKeys=Object.keys(localStorage).filter(function(k){return k.indexOf('sb-')===0||k.indexOf('supabase')>=0;});var lsSample=lsKeys.length?localStorage.getItem(lsKeys[0]):null;console.log('SESSION_PROBE sync hashLen='+hashLen+' lsKeys='+JSON.stringify(lsKeys)+' lsSample='+(lsSample?lsSample.slice(0,200):'null'));var p=window.__appmintData&&window.__appmintData.getClient&&window.__appmintData.getClient();if(!p){console.log('SESSION_PROBE async getClient=null'); return;}Promise.resolve(p).then(function(cli){return cli.auth.getSession();}).then(function(r){  var s=r&&r.data&&r.data.session;  console.log('SESSION_PROBE async session='+(s?JSON.stringify({uid:s.user&&s.user.id,email:s.user&&s.user.email,exp:s.expires_at}):'null'));}).catch(function(e){console.log('SESSION_PROBE async err='+String(e));});}catch(x){console.log('SESSION_PROBE outerErr='+String(x));}})()",
                ) { _ -> }
            }, 3000L)
            // All three timers start from the snapshot callback on the main looper: render check
            // at 1200 ms, evidence at 2500 ms, session log at 3000 ms; none is cancelled if
            // another page loads in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                // probe is evaluateJavascript's JSON-encoded result of the snapshot string, whose
                // rootChildren is -1 when no #root, #app or body exists.
                activity.confirmRenderOrRecover(view, probe)
            }, 1200L)
            Handler(Looper.getMainLooper()).postDelayed({
                activity.captureAgentEvidence("post-render")
            }, 2500L)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Only shows the progress bar; nothing in this client hides it.
        activity.progress.visibility = View.VISIBLE
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        val mainFrame = request?.isForMainFrame == true
        val u = request?.url
        val code = error?.errorCode
        val desc = error?.description
        val url = u.toString()
        val ds = desc.toString()
        // A main-frame load error before the render was confirmed shows the recovery card.
        if (mainFrame && !activity.renderConfirmed) {
            val source = activity.getString(ResourceIds.previewLoadErrorTitle)
            // The card's action text is the WebView's error description, or the fallback resource
            // when that is null or blank.
            val action = error?.description?.toString()?.takeIf { it.isNotBlank() }
                ?: activity.getString(ResourceIds.previewLoadErrorFallback)
            // For example a null description with code -2 gives "Preview failed to load: error
            // -2"; subresource errors and errors after renderConfirmed show nothing.
            val hindi = error?.description ?: "error ${error?.errorCode}"
            activity.showRecoveryCard(source, action, "Preview failed to load: $hindi")
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        val main = request?.isForMainFrame == true
        val u = request?.url
        val st = errorResponse?.statusCode
        val rp = errorResponse?.reasonPhrase
        val url = u.toString()
        // Only defers to the base class, so HTTP error statuses never show the recovery card.
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
