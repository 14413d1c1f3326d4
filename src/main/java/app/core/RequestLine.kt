/*
 * Builds an HTTP/1.1 request line for an OkHttp request; plain HTTP through an HTTP proxy sends
 * the full URL, and every other case sends only the path and query.
 */
package app.core
import okhttp3.Request
import okhttp3.HttpUrl

import java.net.Proxy

object RequestLine {
  internal fun buildRequestLine(
    request: Request,
    proxyType: Proxy.Type,
  ): String = buildString {
    append(request.method); append(' ')
    if (useAbsoluteForm(request, proxyType)) append(request.url)
    else append(requestPath(request.url))
    append(" HTTP/1.1")
  }

  private fun useAbsoluteForm(
    request: Request,
    proxyType: Proxy.Type,
  ): Boolean = !request.isHttps && proxyType == Proxy.Type.HTTP

  fun requestPath(url: HttpUrl): String {
    val path = url.encodedPath; val query = url.encodedQuery
    // For example, "/a?b=1", or just "/a" when there is no query.
    return if (query != null) "$path?$query" else path
  }
}
