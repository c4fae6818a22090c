/*
 * Posts a batch of events to one endpoint and maps the outcome to a CXResult. send serializes the
 * batch with toJson and runs the request on the IO context through executeWithRetry. It then turns
 * the status code, or any thrown exception, into a success or a CloudXErrorCode failure.
 */
package io.cloudx.sdk.internal.tracker.bulk

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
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

internal class EventTrackerBulkApi(
    context: Context,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    /**
     * Sends a bulk of events to the backend.
     * Returns a successful CXResult on success, or a failure on error/timeout.
     */
    suspend fun send(items: List<EventAM>): CXResult<Unit> {
        // An empty list still sends a body, {"items":[]}.
        val body = items.toJson().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(endpointUrl)
            .post(body)
            .build()
        val retryStrategy = RetryStrategy.Exponential(3)

        return withIOContext {
            try {
                // use closes the response after the body is read. The body is read for every
                // status, but only failure messages include it.
                httpClient.executeWithRetry(request, retryStrategy, null)
                    .use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        // Only 200 and 204 count as success, so any other code, such as 201, falls
                        // to the else branch as NETWORK_ERROR.
                        when (response.code) {
                            200 -> Unit.toSuccess()
                            204 -> Unit.toSuccess()
                            // This is checked before the 400..499 range, so 429 is reported as too
                            // many requests rather than as a client error.
                            429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                            in 400..499 -> {
                                CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                                    "HTTP ${response.code}: $responseBody",
                                )
                            }

                            in 500..599 -> {
                                CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                                    "HTTP ${response.code}: $responseBody",
                                )
                            }

                            else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                                "HTTP ${response.code}: $responseBody",
                            )
                        }
                    }
            } catch (e: CancellationException) {
                // This is rethrown so coroutine cancellation propagates instead of reaching the
                // Exception branch and becoming a failure.
                throw e // Always rethrow cancellation

            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // for timeouts to be reported separately.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                    e.message,
                    e
                )
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(
                    e.message,
                    e
                )
            } catch (e: Exception) {
                // Any other exception thrown inside the try becomes INTERNAL_ERROR.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(
                    e.message,
                    e
                )
            }
        }
    }
}
