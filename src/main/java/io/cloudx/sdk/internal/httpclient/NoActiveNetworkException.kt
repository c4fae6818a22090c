package io.cloudx.sdk.internal.httpclient

/**
 * [DnsUnavailableException] for when the device has no active network to resolve through.
 */
internal class NoActiveNetworkException(message: String) : DnsUnavailableException(message)
