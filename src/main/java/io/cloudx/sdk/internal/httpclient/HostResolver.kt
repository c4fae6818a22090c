package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/**
 * Resolves a hostname to its addresses. Implementations may block and may throw; an
 * [java.net.UnknownHostException] (or one of its subclasses) reports a failed lookup.
 */
fun interface HostResolver {
    /**
     * An empty list is allowed; it counts as NXDOMAIN.
     */
    fun resolve(hostname: String): List<InetAddress>
}
