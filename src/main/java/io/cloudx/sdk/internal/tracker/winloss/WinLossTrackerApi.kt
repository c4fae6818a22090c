/*
 * Builds an app-key-authenticated JSON POST for a win/loss payload, executes it with retries
 * inside withIOContext, and turns either the HTTP status or a thrown exception into a CXResult, so
 * callers get failures as values while cancellation and non-Exception throwables still propagate.
 */
package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts a win/loss JSON payload to [endpointUrl] with bearer auth (the app key),
 * retrying with exponential backoff. HTTP and I/O failures are mapped to [CXResult] failures.
 */
internal class WinLossTrackerApi(
    context: Context,
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {
    suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            runCatching {
                // The body is read as a string inside use, so the response is closed on every
                // path, and error results can carry the server's text.
                httpClient.executeWithRetry(
                    request = request,
                    strategy = RetryStrategy.Exponential(maxRetries = 2),
                ).use { response ->
                    val raw = response.body?.string().orEmpty()
                    // The exact 429 case is matched before the 400..499 range, so it yields
                    // NETWORK_TOO_MANY_REQUESTS without the body. For example, 404 with body "x"
                    // gives NETWORK_CLIENT_ERROR with "HTTP 404: x", and any 3xx falls through to
                    // NETWORK_ERROR.
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $raw")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $raw")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $raw")
                    }
                }
            }.getOrElse { throwable ->
                when (throwable) {
                    is CancellationException -> throw throwable
                    // runCatching also catches cancellation, so it is rethrown here rather than
                    // reported as a failure. InterruptedIOException is tested before its
                    // superclass IOException, so timeouts map to NETWORK_TIMEOUT.
                    !is Exception -> throw throwable
                    is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT.toFailure(throwable.message, throwable)
                    is IOException -> CloudXErrorCode.NETWORK_ERROR.toFailure(throwable.message, throwable)
                    else -> CloudXErrorCode.INTERNAL_ERROR.toFailure(throwable.message, throwable)
                }
            }
        }
    }
}
