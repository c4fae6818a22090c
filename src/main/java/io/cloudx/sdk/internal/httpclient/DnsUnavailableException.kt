package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/**
 * Marker subclass of [UnknownHostException] for when DNS resolution is unavailable altogether.
 */
internal open class DnsUnavailableException(message: String) : UnknownHostException(message)
