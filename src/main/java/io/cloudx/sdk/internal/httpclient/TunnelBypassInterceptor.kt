package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the `bypass-tunnel-reminder` header to requests sent to localtunnel hosts
 * so the tunnel's reminder page is skipped.
 *
 * Requests to any other host are passed through unchanged.
 */
class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host.lowercase()

        // The host is lowercased first, so these comparisons ignore case; the exact apex matches
        // are needed because endsWith with a leading dot does not cover them.
        val isLocaltunnel = host.endsWith(".loca.lt") ||
            host == "loca.lt" ||
            host.endsWith(".localtunnel.me") ||
            host == "localtunnel.me"

        val outgoing = if (isLocaltunnel) {
            // header() replaces any existing value rather than adding a duplicate.
            request.newBuilder()
                .header("bypass-tunnel-reminder", "1")
                .build()
        } else {
            request
        }
        return chain.proceed(outgoing)
    }
}
