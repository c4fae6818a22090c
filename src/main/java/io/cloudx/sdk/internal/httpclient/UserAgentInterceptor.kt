package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every outgoing request with the SDK `User-Agent` from [userAgentProvider].
 *
 * Uses [UserAgentProvider.userAgentOrFallback], so an interceptor call never triggers the WebView
 * lookup itself.
 */
internal class UserAgentInterceptor(
    private val userAgentProvider: UserAgentProvider,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent the caller set, so every request carries the SDK's
        // value.
        val request = chain.request().newBuilder()
            .header(HEADER_USER_AGENT, userAgentProvider.userAgentOrFallback())
            .build()
        return chain.proceed(request)
    }

    private companion object {
        const val HEADER_USER_AGENT = "User-Agent"
    }
}
