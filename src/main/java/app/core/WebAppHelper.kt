package app.core

import kotlin.text.RegexOption

object WebAppHelper {

    /** Stable app id built from the app name and a hash of the package name. */
    fun buildSlug(appName: String, packageName: String): String {
        // Each run of characters other than a-z and 0-9 becomes one hyphen, so "My App!" gives
        // "my-app".
        val base = appName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
            .ifEmpty { "app" }
        // Negative hash codes already give eight hex digits, and padding brings smaller ones up to
        // eight.
        val tag = Integer.toHexString(packageName.hashCode()).padStart(8, '0').take(8)
        // The name part is capped at 40 characters, so a slug has at most 49.
        return base.take(40) + "-" + tag
    }

    /**
     * Injects an error watcher into the page <head> that POSTs errors and unhandled
     * promise rejections to the /__amt/err endpoint (via sendBeacon when available),
     * capped and de-duplicated. Idempotent.
     */
    fun injectErrorReporter(html: String, appSlug: String): String {
        // The script id marks an earlier injection, so repeated calls return the input unchanged.
        if (html.contains("appmint-err-report")) return html
        val js = "<script id=\"appmint-err-report\">(function(){var sent={},n=0;" +
            "function ship(k,m,s){try{if(n>=5)return;m=String(m||'').slice(0,300);" +
            "var sig=k+'|'+m;if(sent[sig])return;sent[sig]=1;n++;" +
            "var b=JSON.stringify({k:k,m:m,s:String(s||'').slice(0,700),u:location.pathname," +
            "app:'$appSlug'});" +
            "if(navigator.sendBeacon){navigator.sendBeacon('https://reports.example/__amt/err',b);}" +
            "else{var x=new XMLHttpRequest();x.open('POST','https://reports.example/__amt/err',true);x.send(b);}" +
            "}catch(_){}}" +
            "addEventListener('error',function(e){ship('err',(e.error&&e.error.message)||e.message,e.error&&e.error.stack);},true);" +
            "addEventListener('unhandledrejection',function(e){ship('rej',(e.reason&&e.reason.message)||e.reason,e.reason&&e.reason.stack);});" +
            "})();</script>"
        val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        return if (headTag != null) {
            // The script goes right after the opening head tag, ahead of the head's own scripts.
            html.substring(0, headTag.range.last + 1) + js +
                html.substring(headTag.range.last + 1)
        } else {
            // When there is no head tag, the script is put at the very start.
            js + html
        }
    }
}
