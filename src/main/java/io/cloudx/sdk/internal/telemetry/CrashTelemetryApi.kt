/*
 * Sends one crash telemetry JSON object as an authenticated POST and reports the outcome as a
 * CXResult instead of throwing. post builds the request with version, bearer and internal markers.
 * It then takes the injected client or a gzip client for the endpoint and runs the call on the IO
 * context with an exponential retry strategy. The status code, or the type of exception caught,
 * decides which error code a failure carries.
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
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin HTTP client for posting crash telemetry.
 *
 * Uses a gzip-enabled client by default when no [httpClient] is supplied.
 *
 * Response codes:
 *  - 200 → success
 *  - 204 → success
 *  - 429 → [CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS]
 *  - other 4xx → [CloudXErrorCode.NETWORK_CLIENT_ERROR]
 *  - 5xx → [CloudXErrorCode.NETWORK_SERVER_ERROR]
 *  - anything else → [CloudXErrorCode.NETWORK_ERROR]
 */
internal class CrashTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {
    /**
     * Returns the injected client whenever one was supplied. Otherwise it asks CloudXHttpClient
     * for a gzip client keyed by the endpoint URL on every call.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    /**
     * POST [payload] to [endpointUrl] (the full crash telemetry URL).
     */
    suspend fun post(
        endpointUrl: String,
        payload: JSONObject,
    ): CXResult<Unit> {
        // Built outside the try below, so an exception from the builder, such as one for a
        // malformed URL, is thrown from post rather than returned as a failure.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)
        val strategy = RetryStrategy.Exponential(maxRetries = 2)

        return withIOContext {
            try {

                // Whatever response executeWithRetry finally returns is classified below by its
                // status code.
                val response = client.executeWithRetry(request, strategy, null)

                response.use {
                    // Read for every code so that error messages can include it, and a missing
                    // body becomes an empty string.
                    val bodyContent = it.body?.string().orEmpty()
                    when {
                        it.code == 200 -> Unit.toSuccess()
                        it.code == 204 -> Unit.toSuccess()
                        // Checked before the 400..499 range so that 429 maps here and not to
                        // NETWORK_CLIENT_ERROR, and unlike the other failures it carries no body
                        // text.
                        it.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        it.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${it.code}: $bodyContent")
                        it.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${it.code}: $bodyContent")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${it.code}: $bodyContent")
                    }
                }

            } catch (e: CancellationException) {
                // Rethrown so the coroutine still cancels instead of returning a failure result.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException extends IOException, so it must come first to be reported
                // as NETWORK_TIMEOUT; a java.net.SocketTimeoutException, for example, lands here.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception raised inside the IO block becomes INTERNAL_ERROR, with the
                // exception attached.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

}
