/*
 * Cleans bottom-navigation tab lists, picks an icon type for each tab and finds which tab matches
 * the current URL. Icon choice first tries the tab's explicit icon name through parseTabType, then
 * falls back to keyword matching on the label, which ends at GRID. URL matching runs the current
 * URL and every tab URL through normalizeUrl and keeps the longest matching tab URL. toJsonArray
 * reuses sanitizeTabs, so serialized lists hold at most five tabs.
 */
package app.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TabClassifier {
    /**
     * These 18 types are the only names parseTabType accepts, and they are what getTabTypes
     * exposes.
     */
    private val tabTypes: List<NavIconView.TabType> = listOf(
        NavIconView.TabType.HOME, NavIconView.TabType.SEARCH, NavIconView.TabType.GRID,
        NavIconView.TabType.LIST, NavIconView.TabType.NEWS, NavIconView.TabType.PLAY,
        NavIconView.TabType.CART, NavIconView.TabType.HEART, NavIconView.TabType.STAR,
        NavIconView.TabType.BELL, NavIconView.TabType.CHAT, NavIconView.TabType.MAIL,
        NavIconView.TabType.PHONE, NavIconView.TabType.PIN, NavIconView.TabType.CALENDAR,
        NavIconView.TabType.PERSON, NavIconView.TabType.SETTINGS, NavIconView.TabType.INFO
    )

    /**
     * The lists are scanned in this order and the first hit wins, so a label containing both
     * "news" and "video" becomes NEWS. GRID has no entry because it is the fallback.
     */
    private val keywordsByType: List<Pair<NavIconView.TabType, List<String>>> = listOf(
        NavIconView.TabType.HOME to listOf("home", "inicio", "start", "accueil", "início", "", "", "", "", "beranda", "trang chủ", "", ""),
        NavIconView.TabType.SEARCH to listOf("search", "buscar", "find", "explore", "discover", "suche", "recherche"),
        NavIconView.TabType.CART to listOf("cart", "shop", "store", "carrito", "tienda", "basket", "order", "pedido"),
        NavIconView.TabType.HEART to listOf("favorite", "favourite", "like", "wishlist", "favorito", "saved"),
        NavIconView.TabType.BELL to listOf("notification", "alert", "notificaci", "aviso"),
        NavIconView.TabType.CHAT to listOf("chat", "message", "mensaje", "forum", "community", "comunidad"),
        NavIconView.TabType.MAIL to listOf("contact", "mail", "contacto", "email"),
        NavIconView.TabType.PERSON to listOf("profile", "account", "perfil", "cuenta", "", "login", "user"),
        NavIconView.TabType.SETTINGS to listOf("setting", "ajuste", "config", "preferenc"),
        NavIconView.TabType.NEWS to listOf("news", "blog", "noticia", "article", "post", "feed"),
        NavIconView.TabType.PLAY to listOf("video", "watch", "play", "live", "", "música", "music"),
        NavIconView.TabType.CALENDAR to listOf("event", "calendar", "evento", "agenda", "schedule", "booking", "reserva"),
        NavIconView.TabType.PIN to listOf("map", "location", "mapa", "ubicaci", "near", "direction"),
        NavIconView.TabType.INFO to listOf("about", "info", "acerca", "help", "ayuda", ""),
        NavIconView.TabType.LIST to listOf("menu", "list", "categor", "catalog", "lista"),
        NavIconView.TabType.STAR to listOf("top", "best", "rating", "review", "popular", "deal", "oferta"),
        NavIconView.TabType.PHONE to listOf("call", "phone", "llamar", "teléfono")
    )

    fun findCurrentTabIndex(resolvedTabUrls: List<String?>, currentUrl: String?): Int {
        val normalizedCurrent = if (currentUrl != null) normalizeUrl(currentUrl) else return -1
        if (normalizedCurrent == null) return -1
        var bestIndex = -1
        var bestLength = -1
        for (i in resolvedTabUrls.indices) {
            val tabUrl = resolvedTabUrls[i] ?: continue
            val normalizedTab = normalizeUrl(tabUrl) ?: continue
            // Despite its name, this holds the current URL: its fragment is kept only when the tab
            // URL has one, so hash-routed tabs can compare fragments.
            val normalizedTabNoHash = if (normalizedTab.contains('#')) normalizedCurrent else normalizedCurrent.substringBefore('#')
            if (normalizedTabNoHash == normalizedTab ||
                normalizedTabNoHash.startsWith("$normalizedTab/") ||
                normalizedTabNoHash.startsWith("$normalizedTab?") ||
                normalizedTabNoHash.startsWith("$normalizedTab#")) {
                val len = normalizedTab.length
                if (len > bestLength) {
                    bestLength = len
                    bestIndex = i
                }
            }
        }
        return bestIndex
    }

    /**
     * Trims label and URL, trims and lowercases the icon, drops tabs with an empty label or URL,
     * then keeps the first five in their original order.
     */
    fun sanitizeTabs(tabs: List<BottomTab>): List<BottomTab> {
        val cleaned = tabs.map { BottomTab(it.label.trim(), it.url.trim(), it.icon.trim().lowercase()) }
        return cleaned.filter { it.label.isNotEmpty() && it.url.isNotEmpty() }.take(5)
    }

    fun getTabTypes(): List<NavIconView.TabType> = tabTypes

    /**
     * An explicit, recognised icon name always overrides the label.
     */
    fun classifyTab(tab: BottomTab): NavIconView.TabType {
        return parseTabType(tab.icon) ?: classifyLabel(tab.label)
    }

    /**
     * A blank label returns GRID straight away. Otherwise the label is lowercased and tested
     * against every keyword list.
     */
    fun classifyLabel(label: String): NavIconView.TabType {
        val normalized = label.trim().lowercase()
        if (normalized.isEmpty()) return NavIconView.TabType.GRID
        val words = normalized.split("".toRegex()).filter { it.isNotEmpty() }
        for (entry in keywordsByType) {
            for (keyword in entry.second) {
                // Keywords of three characters or fewer must be a whole word, so "top" does not
                // fire inside "laptop"; longer keywords match as substrings. Example: "My Orders"
                // contains "order" and becomes CART.
                val matches = normalized == keyword ||
                    (if (keyword.length <= 3) words.contains(keyword) else normalized.contains(keyword))
                if (matches) return entry.first
            }
        }
        return NavIconView.TabType.GRID
    }

    /**
     * Matching is case-insensitive through uppercasing. Null, blank, or names outside tabTypes
     * give null, which lets classifyTab fall back to the label.
     */
    fun parseTabType(name: String?): NavIconView.TabType? {
        val trimmed = name?.trim()?.uppercase() ?: return null
        if (trimmed.isEmpty()) return null
        return tabTypes.find { it.name == trimmed }
    }

    fun normalizeUrl(url: String): String? {
        var cleaned = url.trim()
        val hashIndex = cleaned.indexOf('#')
        val hashPart = if (hashIndex >= 0) cleaned.substring(hashIndex) else ""
        cleaned = cleaned.substringBefore('#')

        val protocolEnd = cleaned.indexOf("://")
        if (protocolEnd > 0) {
            val afterProtocol = cleaned.substring(protocolEnd + 3)
            val authority = afterProtocol.substringBefore('/').substringBefore('?')
            val host = authority.lowercase().removePrefix("")
            val path = afterProtocol.substring(authority.length)
            val scheme = cleaned.substring(0, protocolEnd).lowercase()
            cleaned = "$scheme://$host$path"
        }

        val queryIndex = cleaned.indexOf('?')
        val queryPart = if (queryIndex >= 0) cleaned.substring(queryIndex) else ""
        cleaned = cleaned.substringBefore('?')
        cleaned = cleaned.removeSuffix("/index.html").removeSuffix("/index.htm").trimEnd(*charArrayOf())
        cleaned += queryPart
        cleaned += if (hashPart == "#" || hashPart == "#/") "" else hashPart.trimEnd(*charArrayOf())
        return cleaned
    }

    @Throws(JSONException::class)
    fun toJsonArray(tabs: List<BottomTab>): JSONArray {
        val array = JSONArray()
        for (tab in sanitizeTabs(tabs)) {
            array.put(
                JSONObject()
                    .put("label", tab.label)
                    .put("url", tab.url)
                    .put("icon", tab.icon)
            )
        }
        return array
    }
}
