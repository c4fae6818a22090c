/*
 * Sends a batch of telemetry events as one JSON array in a POST request and turns the HTTP outcome
 * into a CXResult. post builds the request with version, bearer-auth and internal markers, then
 * runs it through executeWithRetry with an exponential strategy. The status code maps to success
 * or to a specific CloudXErrorCode, and I/O and other exceptions become failures instead of
 * escaping.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * API client for sending a batch of event telemetry records
 * to the event telemetry endpoint.
 */
class EventTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val maxRetries: Int = 3,
    private val baseDelayMs: Long = 1000L,
    private val httpClient: OkHttpClient? = null
) {
    /**
     * An injected client always wins. Otherwise the client comes from
     * CloudXHttpClient.gzipClientFor for this endpoint.
     */
    private fun clientFor(endpointUrl: String): OkHttpClient =
        httpClient ?: CloudXHttpClient.gzipClientFor(context, endpointUrl)

    suspend fun post(
        endpointUrl: String,
        events: List<JSONObject>
    ): CXResult<Unit> {
        // An empty batch succeeds at once with no network call.
        if (events.isEmpty()) return Unit.toSuccess()

        val request = Request.Builder()
            .url(endpointUrl)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .post(JSONArray().apply { events.forEach { put(it) } }.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val client = clientFor(endpointUrl)
        // With the defaults this is 3 retries and a 1000 ms base delay.
        val strategy = RetryStrategy.Exponential(maxRetries, baseDelayMs)

        return withIOContext {
            try {
                // use closes the response after its body has been read once.
                client.executeWithRetry(request, strategy, null).use { response ->
                    val body = response.body?.string() ?: ""
                    when {
                        // Only 200 and 204 count as success. A 201, for example, falls to the else
                        // branch and becomes NETWORK_ERROR.
                        response.code == 200 || response.code == 204 -> Unit.toSuccess()
                        // 429 is tested before the 400..499 range so that it gets its own code.
                        response.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        // For example, a 404 becomes NETWORK_CLIENT_ERROR with the message "HTTP
                        // 404: " followed by the body.
                        response.code in 400..499 ->
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        response.code in 500..599 ->
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else ->
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation propagates instead of
                // being turned into a failure by the generic catch.
                throw e
            } catch (e: InterruptedIOException) {
                // This catch must come before IOException because InterruptedIOException is a
                // subclass of it; socket timeouts land here.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception, such as an invalid URL given to Request.Builder, becomes
                // INTERNAL_ERROR.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

}
