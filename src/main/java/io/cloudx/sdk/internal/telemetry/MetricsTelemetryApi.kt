/*
 * Sends one JSON telemetry payload to a given URL and turns the outcome into a CXResult. post
 * builds an authenticated POST and picks a client through clientFor. It runs the request through
 * executeWithRetry with an exponential strategy, then maps the HTTP status or the thrown exception
 * to a CloudXErrorCode. No state is kept between calls beyond the constructor arguments.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException

class MetricsTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * A supplied httpClient is reused for every endpoint; without one, a client is obtained per
     * call from the context and the URL.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * Succeeds only on status 200 or 204. Any other status and any Exception becomes a failure,
     * while cancellation and non-Exception throwables propagate to the caller.
     */
    suspend fun post(
        endpointUrl: String,
        payload: JSONObject
    ): CXResult<Unit> {
        // The bearer token is the appKey given at construction, and the body is the payload's
        // string form sent as JSON.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)

        // A new strategy allowing at most 3 retries is created on every call and passed to
        // executeWithRetry.
        val retryStrategy = RetryStrategy.Exponential(
            maxRetries = 3
        )

        return withIOContext {
            // runCatching catches every Throwable, including CancellationException, so getOrElse
            // must rethrow it to keep coroutine cancellation working. InterruptedIOException is a
            // subclass of IOException, so its branch must come first to yield NETWORK_TIMEOUT
            // rather than NETWORK_ERROR.
            runCatching {
                // use closes the response even if reading the body throws. The body is read before
                // the status check so failure messages can include it, and a null body becomes an
                // empty string.
                client.executeWithRetry(
                    request = request,
                    strategy = retryStrategy
                ).use { response ->
                    val responseStr = response.body?.string().orEmpty()
                    // The first matching branch wins, so 429 must stay above the 400..499 range.
                    // For example, 404 gives NETWORK_CLIENT_ERROR with the message "HTTP 404: "
                    // plus the body, and a 302 falls to the else branch as NETWORK_ERROR.
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseStr"
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseStr"
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseStr"
                        )
                    }
                }
            }.getOrElse { error ->
                when (error) {
                    is CancellationException -> throw error
                    is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                        cause = error,
                        message = error.message
                    )

                    is IOException -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                        cause = error,
                        message = error.message
                    )

                    is Exception -> CloudXErrorCode.INTERNAL_ERROR.toFailure(
                        cause = error,
                        message = error.message
                    )

                    // Non-exception throwables (errors) are not turned into failures.
                    else -> throw error
                }
            }
        }
    }
}
