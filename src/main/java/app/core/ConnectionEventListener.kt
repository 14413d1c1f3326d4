/*
 * Declares the hooks a caller uses while finding a connection, with no state or default bodies.
 * They cover start and end events for proxy selection, DNS, connect and the secure handshake, plus
 * notices when a connection is acquired, released, ready or closed. Connect plans can be
 * registered for cancelling, and there are queries for cancellation, health-check depth and a
 * candidate connection. Implementations supply all behavior, and nothing here enforces the order
 * in which the start/end pairs are called.
 */
package app.core

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.Socket

/** Hooks invoked while a connection is resolved, connected and handed out. */
interface ConnectionEventListener {
    fun doExtensiveHealthChecks(): Boolean
    fun connectionAcquired(connection: RealConnection)
    fun connectionReleased(connection: RealConnection)
    fun addPlanToCancel(connectPlan: ConnectPlan)
    fun connectionOpened(connection: Connection)
    fun acquireConnectionNoEvents(connection: RealConnection)
    fun connectionConnectEnd(connection: Connection, route: Route)
    fun proxySelectEnd(url: HttpUrl, proxies: List<Proxy>)
    fun dnsEnd(socketHost: String, result: List<InetAddress>)
    fun connectFailed(route: Route, protocol: Protocol, e: IOException)
    fun connectionClosed(connection: RealConnection)
    fun connectStart(route: Route)
    fun secureConnectStart(route: Route)
    fun connectEnd(route: Route, protocol: Protocol)
    fun connectionReady(connection: RealConnection)
    fun removePlanToCancel(connectPlan: ConnectPlan)
    fun isCanceled(): Boolean
    fun connectionFinished(connection: Connection)
    fun secureConnectEnd(handshake: Handshake)
    fun dnsStart(socketHost: String)
    fun proxySelectStart(url: HttpUrl)
    fun noNewExchanges()
    fun releaseConnectionNoEvents(): Socket?
    fun candidateConnection(): RealConnection?
}
