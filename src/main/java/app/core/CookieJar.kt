package app.core

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookie storage for HTTP requests and responses.
 */
interface CookieJar {
    /**
     * Saves [cookies] received for [url].
     */
    fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>)

    /**
     * Returns the cookies to send with a request to [url].
     */
    fun loadForRequest(url: HttpUrl): List<Cookie>

    companion object {
        /** A cookie jar that never retains any cookies. */
        @JvmField
        val NO_COOKIES: CookieJar = NoCookieJar()

        // It keeps no state, so one shared NO_COOKIES instance can serve every client.
        private class NoCookieJar : CookieJar {
            // Received cookies are thrown away, so loadForRequest never has anything to return.
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // Returns an empty list for every url, so requests never carry cookies.
                return emptyList()
            }
        }
    }
}
