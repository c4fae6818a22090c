package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import java.io.IOException
import kotlin.time.TimeSource
import okhttp3.Interceptor

/**
 * Builds an interceptor that logs each request line and its response code and duration.
 * Bodies are not read, so the caller still gets them untouched.
 */
internal fun createLoggingInterceptor(): Interceptor {
    val logger = CXLogger.forComponent("HttpClient")
    return Interceptor { chain ->
        val request = chain.request()
        // Logs the full URL, query string included, at verbose level.
        logger.v("--> ${request.method} ${request.url}")
        val start = TimeSource.Monotonic.markNow()
        // The failure is logged with its elapsed time and rethrown, so callers see the same
        // exception.
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            logger.d("<-- FAILED ${request.method} ${request.url} (${start.elapsedNow().inWholeMilliseconds}ms): $e")
            throw e
        }
        // The duration runs until the response headers arrive; the body has not been read yet.
        logger.v("<-- ${response.code} ${request.method} ${request.url} (${start.elapsedNow().inWholeMilliseconds}ms)")
        response
    }
}
