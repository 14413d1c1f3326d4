package com.dorletec.generator.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.dorletec.generator.R

/**
 * The marketplace web store in a WebView. Opened by the `storefront.example/marketplace` app link
 * (Splash) and by a house promo's in-app link, with extra `market_path` (the path and query after
 * `/marketplace`) and, for a debug origin, `market_debug_origin`.
 */
class MarketplaceActivity : AppCompatActivity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.marketplace_title)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Pages of the store stay here; any other link opens outside the app.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.toString().startsWith(origin())) return false
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
            }
        }
        setContentView(web)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })
        web.loadUrl(storeUrl())
    }

    private fun origin(): String = intent.getStringExtra("market_debug_origin")?.trimEnd('/') ?: ORIGIN

    /** The store page: the origin's `/marketplace` plus the forwarded path. */
    fun storeUrl(): String {
        val path = intent.getStringExtra("market_path").orEmpty()
        return origin() + "/marketplace" + if (path.isEmpty() || path.startsWith("/") || path.startsWith("?")) path else "/$path"
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val ORIGIN = "https://storefront.example"
    }
}
