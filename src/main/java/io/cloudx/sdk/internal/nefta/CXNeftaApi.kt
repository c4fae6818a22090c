/*
 * Sends a JSON POST to a fixed URL and turns the reply into a CXResult holding the parsed nuid or
 * an error code. The init method builds the request with the caller's headers, runs it inside
 * withIOContext through executeWithRetry with no retries requested, and maps the status code;
 * parseInitResponse handles 200 bodies. Transport and parsing exceptions become failures, while
 * coroutine cancellation is rethrown.
 */
package io.cloudx.sdk.internal.nefta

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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.InterruptedIOException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Nefta API client.
 *
 * Handles init handshake requests and request-side error handling.
 */
internal class CXNeftaApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {

    suspend fun init(
        requestBody: JSONObject,
        headers: Map<String, String>,
    ): CXResult<CXNeftaInitResponse> {
        val requestBuilder = Request.Builder()
            .url(url)
        // addHeader appends rather than replaces, so each map entry becomes its own header line.
        headers.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val retryStrategy = RetryStrategy.Constant(
            maxRetries = 0,
        )
        return withIOContext {
            try {
                // use closes the response even when parsing throws; the body is read once so error
                // failures can quote it.
                httpClient.executeWithRetry(request, retryStrategy, null).use { response ->
                    val bodyString = response.body?.string().orEmpty()
                    // 429 is matched before the 400..499 range, so it gets its own code; for
                    // example 404 gives NETWORK_CLIENT_ERROR with "HTTP 404: <body>", and 302
                    // falls to NETWORK_ERROR.
                    when (response.code) {
                        200 -> parseInitResponse(bodyString)
                        @Suppress("UNCHECKED_CAST")
                        204 -> Unit.toSuccess() as CXResult<CXNeftaInitResponse>
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $bodyString")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $bodyString")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $bodyString")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the caller instead of being caught below as an
                // internal error.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException because it is a subclass; socket timeouts arrive here.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // A malformed 200 body makes the JSONObject constructor throw, which ends up here
                // as INTERNAL_ERROR.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

}

// Reads `nuid` from a 200 body; a missing `nuid` becomes an empty string.
private fun parseInitResponse(json: String): CXResult<CXNeftaInitResponse> {
    val obj = JSONObject(json)
    val nuid = obj.optString("nuid", "")
    return CXNeftaInitResponse(
        nuid = nuid,
    ).toSuccess()
}
