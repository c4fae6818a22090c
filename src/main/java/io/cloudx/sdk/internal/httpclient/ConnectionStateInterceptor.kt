package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * A network interceptor that adds the `X-CloudX-Conn` header, taken from the request's
 * [CXConnectionState] tag, to tagged requests.
 */
internal class ConnectionStateInterceptor : Interceptor {

    /**
     * As a network interceptor this runs once a connection is chosen, after the event listener has
     * recorded new or reused.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Requests without a connection-state tag pass through unchanged.
        val connectionState = request.tag(CXConnectionState::class.java) ?: return chain.proceed(request)

        // The header is replaced rather than appended, so there is never more than one
        // X-CloudX-Conn value.
        return chain.proceed(
            request.newBuilder()
                .header(
                    "X-CloudX-Conn",
                    connectionState.consumeHeaderValue(),
                )
                .build(),
        )
    }
}
