/*
 * Requests a bid for an auction and returns it as a CXResult<BidResponse>. requestBid first asks
 * the override loader: a success is parsed like a 200 body, a failure is returned unchanged, and
 * only a null result leads to the network. The request POSTs the payload JSON with bearer auth,
 * version and type tags, and is retried with a constant strategy up to maxRetries under the given
 * timeout. HTTP status codes and thrown exceptions are each mapped to a CloudXErrorCode failure.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class BidApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMillis: Long,
    private val maxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {
    suspend fun requestBid(
        appKey: String,
        payload: BidRequestPayload,
        telemetryAuction: TelemetryAuctionContext,
    ): CXResult<BidResponse> {
        // An override response, when present, replaces the network request.
        bidResponseOverrideLoader.loadBidResponseOverride().let {
            when (it) {
                is CXResult.Success -> return parseSuccessBid(it.value)
                is CXResult.Failure -> return it
                // A null result falls through to the real request below.
                null -> Unit
            }
        }

        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .tag(TelemetryAuctionContext::class.java, telemetryAuction)
            .post(payload.bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val retry = RetryStrategy.Constant(maxRetries)

        val handler = standardCloudXNoContentHandler()

        // The blocking call and the body read run on the IO context, and use closes the response
        // once the body has been read.
        return withIOContext {
            try {
                httpClient
                    .executeWithRetry(request, strategy = retry, timeoutMs = timeoutMillis)
                    .use { response ->
                        val body = response.body?.string().orEmpty()
                        // Order matters: 429 is checked before the 400..499 range, so it gets its
                        // own code; a 404 instead becomes NETWORK_CLIENT_ERROR with "HTTP 404: "
                        // plus the body.
                        when {
                            response.code == 200 -> parseSuccessBid(body)
                            response.code == 204 -> handler(response, body)
                            response.code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                            response.code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                            response.code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                            else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                        }
                    }
            } catch (t: CancellationException) {
                // Rethrown so the coroutine really cancels; it has to come before the catch-all
                // Exception branch.
                throw t
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception, such as one thrown while parsing a 200 body, becomes
                // INTERNAL_ERROR.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    /**
     * Used by both the override path and the 200 path, so both parse in the same way.
     */
    private suspend fun parseSuccessBid(responseJson: String) =
        responseJson.jsonToBidResponse(eventTelemetryTracker)
}
