package io.cloudx.sdk.internal.httpclient

/**
 * A named [HostResolver] entry.
 */
class ResolverRung(val name: String, val resolver: HostResolver)
