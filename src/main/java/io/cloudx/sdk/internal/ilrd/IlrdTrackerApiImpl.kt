/*
 * Posts a JSON payload to the ILRD endpoint with bearer authentication and turns the outcome into
 * a CXResult. It makes exactly one attempt, using RetryStrategy.None, on the I/O context. Status
 * codes 200 and 204 succeed. Status 429 gets its own error code. Other 4xx and 5xx codes, and any
 * remaining status, fail with the code and response body in the message. Exceptions map to
 * timeout, network or internal errors, while coroutine cancellation is rethrown.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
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
 * Implementation of [IlrdTrackerApi] backed by OkHttp.
 *
 * @param appKey Bearer token injected via the Authorization header.
 * @param endpointUrl Full URL of the ILRD tracker endpoint.
 * @param httpClient [OkHttpClient] that executes the request via
 *   [executeWithRetry] using [RetryStrategy.None].
 */
internal class IlrdTrackerApiImpl(
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient,
) : IlrdTrackerApi {

    /**
     * The request is built before switching to the I/O context because building it does no network
     * work.
     */
    override suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                httpClient
                    .executeWithRetry(request, RetryStrategy.None)
                    .use { response ->
                        val body = response.body?.string().orEmpty()
                        // 429 must be checked before the 400..499 range or it would become a
                        // client error. A 404 yields NETWORK_CLIENT_ERROR with "HTTP 404: <body>".
                        // Other 2xx codes such as 201 fall to else as NETWORK_ERROR.
                        when (response.code) {
                            200 -> Unit.toSuccess()
                            204 -> Unit.toSuccess()
                            429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                            in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR
                                .toFailure("HTTP ${response.code}: $body")
                            in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR
                                .toFailure("HTTP ${response.code}: $body")
                            else -> CloudXErrorCode.NETWORK_ERROR
                                .toFailure("HTTP ${response.code}: $body")
                        }
                    }
            } catch (e: CancellationException) {
                // Rethrown ahead of the generic Exception catch so that cancelling the coroutine
                // is not turned into a failure result.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException because it is a subclass, which gives timeouts their
                // own error code.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception, such as a runtime error while executing the request,
                // becomes INTERNAL_ERROR.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
