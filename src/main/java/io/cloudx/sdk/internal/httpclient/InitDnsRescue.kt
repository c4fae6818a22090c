package io.cloudx.sdk.internal.httpclient

import android.os.Build
import okhttp3.OkHttpClient

/**
 * Builds the cache-bypass rescue client used by the init fetch when the system resolver looks
 * broken.
 */
internal object InitDnsRescue {

    /** Per-lookup budget of the cache-bypass resolver. */
    private const val RESCUE_DNS_TIMEOUT_MS = 5_000L

    /**
     * [client] with its DNS replaced by the cache-bypass resolver, or null below Android Q (API 29),
     * where that resolver does not exist.
     */
    fun rescueClientFor(client: OkHttpClient): OkHttpClient? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val dns = CloudXResilientDns(
            rungs = listOf(ResolverRung("cacheBypass", CacheBypassHostResolver(RESCUE_DNS_TIMEOUT_MS))),
        )
        // newBuilder shares the original client's connection pool and dispatcher; only the DNS
        // differs.
        return client.newBuilder().dns(dns).build()
    }
}
