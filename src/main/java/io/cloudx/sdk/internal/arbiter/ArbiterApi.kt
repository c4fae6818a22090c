/*
 * Sends an arbiter request to a fixed endpoint and turns the HTTP outcome into a CXResult of
 * ArbiterResponse. runArbiter builds a JSON POST and runs it once, with no retries, on the IO
 * context. It then maps status codes and thrown exceptions to CloudX error codes. Only a 200 body
 * is parsed, and that is handed to jsonToArbiterResponse.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Unless a client is passed in, a gzip client is built from the context and endpoint. A null
 * timeoutMs is passed straight through to executeWithRetry.
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {

    /**
     * The request is built before switching to the IO context. It carries the appKey as a bearer
     * token, is marked internal and is tagged ARBITER.
     */
    suspend fun runArbiter(appKey: String, requestJson: JSONObject): CXResult<ArbiterResponse> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .markInternal()
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        return withIOContext {
            // runCatching also catches coroutine cancellation, so getOrElse rethrows it to let
            // cancellation propagate. InterruptedIOException is checked before IOException because
            // it is a subclass, and it is reported as a timeout. Throwables that are not
            // Exceptions are rethrown.
            runCatching {
                httpClient.executeWithRetry(
                    request = request,
                    strategy = RetryStrategy.None,
                    timeoutMs = timeoutMs,
                ).use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    // The first matching branch wins, so 429 gives NETWORK_TOO_MANY_REQUESTS
                    // rather than the generic client error. A missing body becomes an empty
                    // string, so a bodiless 503 reads "HTTP 503: ".
                    when (response.code) {
                        200 -> jsonToArbiterResponse(responseBody)

                        // No content is a success that means no winner: the NONE platform, a null
                        // bidId and no extras.
                        204 -> ArbiterResponse(
                            CloudXArbiterPlatform.NONE, CloudXArbiterPlatform.NONE.name, null, emptyMap()
                        ).toSuccess()

                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody",
                        )
                    }
                }
            }.getOrElse { throwable ->
                when (throwable) {
                    is CancellationException -> throw throwable

                    is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT.toFailure(
                        throwable.message,
                        throwable,
                    )

                    is IOException -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                        throwable.message,
                        throwable,
                    )

                    is Exception -> CloudXErrorCode.INTERNAL_ERROR.toFailure(
                        throwable.message,
                        throwable,
                    )

                    else -> throw throwable
                }
            }
        }
    }
}
