/*
 * Sends one JSON payload to a telemetry endpoint as an authenticated POST and turns the outcome
 * into a CXResult. post builds the request, gets a client from clientFor and runs the call with
 * retries on the IO context. It then maps the HTTP status or the thrown exception to a
 * CloudXErrorCode. Calls share no state beyond the constructor values.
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

class RemoteLogTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient? = null,
) {

    private fun clientFor(endpointUrl: String): OkHttpClient {
        // An injected client takes precedence; otherwise the client comes from
        // CloudXHttpClient.gzipClientFor for this context and URL.
        return httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)
    }

    suspend fun post(
        endpointUrl: String,
        payload: JSONObject,
    ): CXResult<Unit> {
        // The payload is serialized here, before switching to the IO context, so later changes to
        // the JSONObject do not affect this request.
        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = clientFor(endpointUrl)

        return withIOContext {
            try {
                // use closes the response after mapping, even if mapping throws. The body is
                // always read first so failure messages can include it, even though 200 and 204
                // discard it.
                client.executeWithRetry(request, RetryStrategy.Exponential(3), null).use { response ->
                    val responseString = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        // 429 is matched before the 400..499 range, so it gets its own code and no
                        // body text. For example, a 404 falls through to NETWORK_CLIENT_ERROR with
                        // "HTTP 404: <body>".
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseString"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseString"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseString"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow so coroutine cancellation propagates.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception becomes INTERNAL_ERROR, so post returns a failure instead of
                // throwing; cancellation is the one exception rethrown.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
