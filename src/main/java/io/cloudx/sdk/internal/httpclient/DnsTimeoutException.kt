package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/**
 * Marker subclass of [UnknownHostException] for DNS lookups that timed out.
 */
internal class DnsTimeoutException(message: String) : UnknownHostException(message)
