/*
 * Sends one tracking event as an HTTP GET to the base endpoint plus a path segment, with
 * impression data, campaign id and event name as query parameters. The request runs on the IO
 * context through executeWithRetry with an exponential strategy. Every outcome becomes a CXResult:
 * 200 and 204 succeed, while other HTTP codes and exceptions map to CloudXErrorCode failures,
 * except cancellation, which is rethrown.
 */
package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.InterruptedIOException
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.Unit
import kotlin.text.Charsets
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The client defaults to the gzip instance built from the context, and a caller may pass another
 * OkHttpClient.
 */
internal class EventTrackerApi(
    context: Context,
    private val baseEndpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    suspend fun send(
        pathSegment: String,
        encodedData: String,
        campaignId: String,
        eventName: String
    ): CXResult<Unit> {
        // The URL is built before the try block, so if toHttpUrl rejects a malformed base plus
        // path, the exception escapes send instead of becoming a failure result.
        val url = (baseEndpointUrl + "/" + pathSegment).toHttpUrl().newBuilder()
            .addQueryParameter("impression", URLEncoder.encode(encodedData, Charsets.UTF_8.name()))
            .addQueryParameter("campaignId", URLEncoder.encode(campaignId, Charsets.UTF_8.name()))
            .addQueryParameter("eventName", eventName)
            .build()

        val request = Request.Builder().url(url).get().build()
        val retryStrategy = RetryStrategy.Exponential(maxRetries = 3)

        return withIOContext {
            try {
                httpClient.executeWithRetry(
                    request = request,
                    strategy = retryStrategy
                ).use { response ->
                    val body = response.body?.string().orEmpty()
                    // The when takes the first match, so 429 must stay above the 400..499 range;
                    // for example, 404 gives NETWORK_CLIENT_ERROR with "HTTP 404: <body>", and 302
                    // falls to NETWORK_ERROR.
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being reported as
                // a failure.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException, its superclass, so timeouts map to NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(cause = e, message = e.message)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(cause = e, message = e.message)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(cause = e, message = e.message)
            }
        }
    }
}
