/*
 * prepareRequest delegates to ensureRequestBody. That function returns the request itself unless
 * c() is non-null and i() either passes HttpMethods.permitsRequestBody or equals "POST".
 */
package app.core

import app.core.gt6

internal fun prepareRequest(request: gt6): gt6 = request.ensureRequestBody()

internal fun gt6.ensureRequestBody(): gt6 {
    val body = this.c() ?: return this
    if (!HttpMethods.permitsRequestBody(this.i()) && this.i() != "POST") return this
    return this.j().f().v(body).d(null).b()
}
