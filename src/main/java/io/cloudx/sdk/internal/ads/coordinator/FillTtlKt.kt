/*
 * Picks a fill's TTL: the format expiry (or the default when it is Long.MAX_VALUE), capped by a
 * positive server cache TTL.
 */
@file:JvmName("FillTtlKt")

package io.cloudx.sdk.internal.ads.coordinator

internal fun resolveFillTtl(serverCacheTtlMs: Int, formatExpiryMs: Long, defaultTtlMs: Long): Long {
    val formatExpiry = if (formatExpiryMs == Long.MAX_VALUE) defaultTtlMs else formatExpiryMs
    // E.g. server 30000 and format 60000 give 30000; server 0 gives 60000.
    return if (serverCacheTtlMs > 0) minOf(serverCacheTtlMs.toLong(), formatExpiry) else formatExpiry
}
