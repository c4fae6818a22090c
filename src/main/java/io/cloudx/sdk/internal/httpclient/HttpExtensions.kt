package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * HTTP extension functions for OkHttpClient to simplify API calls.
 * Provides automatic error mapping to CloudXErrorCode and integration with CXResult.
 */

// =============================================================================
// Content Type Extensions
// =============================================================================

/**
 * Default JSON content type for HTTP requests
 */
val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

// =============================================================================
// Request Builder Extensions
// =============================================================================

/**
 * Adds Bearer authentication header to the request.
 *
 * @param appKey The application key for authentication
 * @return This builder for method chaining
 */
internal fun Request.Builder.withBearerAuth(appKey: String): Request.Builder =
    header("Authorization", "Bearer $appKey")

/**
 * Sent with every request built through withPayloadVersionV3; header() replaces any earlier value
 * rather than adding a duplicate.
 */
const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"

const val PAYLOAD_VERSION_V3 = "3"

/**
 * Uses header, not addHeader, so calling this twice still leaves one version header.
 */
internal fun Request.Builder.withPayloadVersionV3(): Request.Builder =
    header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)

// =============================================================================
// Response Handling Extensions
// =============================================================================


/**
 * Converts HTTP Response to CXResult based on status code.
 * Automatically maps common HTTP status codes to appropriate CloudXErrorCode values.
 *
 * @param T The success data type
 * @param onOk Callback for 200 OK responses with JSON body
 * @param onNoContent Callback for 204 No Content responses
 * @return CXResult with either success data or error
 */
@Suppress("UNCHECKED_CAST")
internal suspend inline fun <T> Response.toResult(
    crossinline onOk: suspend (Response, String) -> CXResult<T>,
    crossinline onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> {
    // The body is read once, before branching, because OkHttp response bodies can be consumed only
    // a single time; a missing body becomes "". Error branches embed it in the message, e.g. "HTTP
    // 404: not found".
    val body = this.body?.string().orEmpty()
    return when (code) {
        200 -> {
            // Success case - delegate parsing to caller
            onOk(this, body)
        }

        // The body is still passed to onNoContent, though for 204 it is normally empty.
        204 -> {
            // No content
            onNoContent(this, body)
        }

        // 429 must precede the 400..499 range, since when takes the first matching branch; moving
        // it below would report rate limiting as a generic client error. No body is attached here.
        429 -> {
            // Too many requests
            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
        }

        in 400..499 -> {
            // Client errors
            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${this.code}: $body")
        }

        in 500..599 -> {
            // Server errors
            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${this.code}: $body")
        }

        else -> {
            // Unexpected status codes
            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${this.code}: $body")
        }
    }
}

// =============================================================================
// Execution Extensions
// =============================================================================

/**
 * Executes the HTTP request and converts the response to CXResult.
 *
 * @param T The success data type
 * @param onOk Callback for successful responses with JSON body
 * @param onNoContent Callback for 204 No Content responses
 * @return CXResult with either success data or error
 */
internal suspend inline fun <T> OkHttpClient.executeRequest(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    crossinline onOk: suspend (Response, String) -> CXResult<T>,
    crossinline onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> =
    withIOContext {
        // The whole pipeline runs inside withIOContext because execute and body reads block the
        // thread. Order of catches matters: InterruptedIOException is a subclass of IOException,
        // so it must be caught first to map timeouts to NETWORK_TIMEOUT rather than NETWORK_ERROR.
        return@withIOContext try {
            // use closes the response even when a callback throws, releasing the connection back
            // to OkHttp's pool.
            executeWithRetry(
                request = request,
                strategy = retry,
                timeoutMs = timeoutMs
            ).use { response ->
                response.toResult(onOk, onNoContent)
            }
        } catch (e: CancellationException) {
            // CancellationException extends Exception, so without this rethrow the final catch
            // would turn coroutine cancellation into an INTERNAL_ERROR result.
            throw e // Preserve cancellation semantics
        } catch (e: InterruptedIOException) {
            // Covers socket and call timeouts, which OkHttp reports as InterruptedIOException.
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        } catch (e: IOException) {
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        } catch (e: Exception) {
            // Anything not I/O related, including exceptions thrown by the onOk/onNoContent
            // callbacks, ends up here.
            CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
        }
    }

/**
 * Executes the HTTP request and converts the response to CXResult (simple version).
 * Assumes the response body contains JSON data to be parsed.
 *
 * @param T The success data type
 * @param onOk Callback for successful responses with JSON body
 * @return CXResult with either success data or error; 204 No Content yields a Unit success
 */
@Suppress("UNCHECKED_CAST")
internal suspend inline fun <T> OkHttpClient.executeRequest(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    crossinline onOk: suspend (Response, String) -> CXResult<T>,
): CXResult<T> = withIOContext {
    // Same catch order and cancellation rethrow as the two-callback overload; see the notes there.
    try {
        executeWithRetry(
            request = request,
            strategy = retry,
            timeoutMs = timeoutMs
        ).use { response ->
            val body = response.body?.string().orEmpty()
            // Status mapping duplicates Response.toResult except for 204; keep both in step when
            // codes change.
            when (val code = response.code) {
                // Only exactly 200 counts as success; other 2xx codes such as 201 fall through to
                // NETWORK_ERROR.
                200 -> onOk(response, body)
                // This cast is unchecked: a caller whose T is not Unit receives a Unit success
                // typed as T, and the mismatch only surfaces where the value is used.
                204 -> Unit.toSuccess() as CXResult<T>
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP $code: $body")
                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP $code: $body")
                else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP $code: $body")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the coroutine machinery instead of becoming
        // INTERNAL_ERROR.
        throw e
    } catch (e: InterruptedIOException) {
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

/**
 * Standard CloudX response handler for 204 No Content responses.
 * Reads the X-CloudX-Status header to determine the specific error type.
 *
 * Common status values:
 * - "SDK_DISABLED": SDK is disabled for this app
 * - "ADS_DISABLED": Ads are disabled
 * - Other/missing: NO_FILL (normal no fill scenario)
 *
 * Usage:
 * ```kotlin
 * onNoContent = standardCloudXNoContentHandler()
 * ```
 *
 * @return Handler that parses X-CloudX-Status header and returns appropriate CXResult failure
 */
internal fun standardCloudXNoContentHandler():  (Response, String) -> CXResult<Nothing>
    = { response, _ ->
        val status = response.header("X-CloudX-Status")

        when (status) {
            "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
            "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
            else -> CloudXErrorCode.NO_FILL.toFailure()
        }
    }
