package app.core

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Resolves host names to IP addresses.
 */
fun interface DnsResolver {
    /**
     * Returns the IP addresses of `hostname`.
     */
    @Throws(UnknownHostException::class)
    fun lookup(hostname: String): List<@JvmSuppressWildcards InetAddress>

    class SystemDnsResolver : DnsResolver {
        override fun lookup(hostname: String): List<InetAddress> {
            try {
                return InetAddress.getAllByName(hostname).toList()
            } catch (e: NullPointerException) {
                throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                    initCause(e)
                }
            }
        }
    }

    companion object {
        /**
         * Resolver that delegates to the system resolver.
         */
        @JvmField
        val systemResolver: DnsResolver = SystemDnsResolver()
    }
}
