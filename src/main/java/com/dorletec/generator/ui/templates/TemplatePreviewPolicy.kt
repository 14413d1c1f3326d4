package com.dorletec.generator.ui.templates

/** What the editor's template preview may load. */
object TemplatePreviewPolicy {

    /** Host the preview's own files are served from; always allowed over https. */
    const val ASSET_HOST = "appassets.androidplatform.net"

    /**
     * data: and blob: always load, and so does https on [ASSET_HOST]. Anything else needs
     * [templateUsesNetwork], an http, https, ws or wss scheme, and a host that is not an
     * ad/tracker one.
     */
    fun allows(host: String?, scheme: String?, templateUsesNetwork: Boolean): Boolean {
        // Lowercasing lets "HTTPS" or "Data" match; a null scheme passes none of the scheme checks
        // below.
        val s = scheme?.lowercase()
        if (s == "data" || s == "blob") return true
        // data: and blob: are decided before this, since they carry no host; any other URL without
        // a host is refused.
        val h = host?.lowercase() ?: return false
        if (s == "https" && h == ASSET_HOST) return true
        // The asset host is checked before this flag, so templates that don't use the network
        // still load their own files.
        if (!templateUsesNetwork) return false
        if (s != "https" && s != "http" && s != "wss" && s != "ws") return false
        return !isAdHost(h)
    }

    /** True if [host] is, or is a subdomain of, a known ad network / tracker. */
    fun isAdHost(host: String): Boolean {
        // A trailing dot is dropped, so "admob.com." matches like "admob.com".
        val h = host.lowercase().trimEnd('.')
        // The leading dot stops look-alikes: "x.admob.com" matches "admob.com", but "notadmob.com"
        // does not.
        return AD_HOST_SUFFIXES.any { h == it || h.endsWith(".$it") }
    }

    /** The page the preview loads for a template. */
    fun pageUrl(id: String): String = "https://$ASSET_HOST/assets/templates/$id/index.html"

    /** Ad network and tracker domains, listed by base domain so every subdomain is caught. */
    private val AD_HOST_SUFFIXES = listOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "googletagservices.com",
        "adservice.google.com", "app-measurement.com", "googleads.g.doubleclick.net",
        "admob.com", "applovin.com", "applvn.com",
        "unityads.unity3d.com", "adcolony.com", "vungle.com", "inmobi.com", "chartboost.com",
        "ironsrc.com", "ironsrc.mobi",
        "connect.facebook.net", "an.facebook.com",
        "adnxs.com", "amazon-adsystem.com",
        "moatads.com", "taboola.com", "outbrain.com",
        "pubmatic.com", "rubiconproject.com", "criteo.com",
    )
}
