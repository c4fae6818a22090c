package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Error reported by the SDK: a [CloudXErrorCode], a human-readable message and an optional cause.
 */
interface CloudXError {
    /**
     * The error code; see [CloudXErrorCode] for the ranges per layer.
     */
    val code: CloudXErrorCode

    /**
     * Human-readable description of what went wrong.
     */
    val message: String

    /**
     * The throwable behind the error, if any.
     */
    val cause: Throwable?

    /**
     * Code name, number and message in one line, e.g. "NO_FILL (302): No ad available.".
     */
    val formattedMessage: String
}

/**
 * Builds a [CloudXError] with this code; a null [errorMessage] falls back to the code's
 * [CloudXErrorCode.description].
 */
fun CloudXErrorCode.toCloudXError(
    errorMessage: String? = null,
    cause: Throwable? = null,
): CloudXError = CXError(this, errorMessage ?: description, cause)

/**
 * Builds a [CloudXError] from [code], [message] and [cause]; a null [message] falls back to the
 * code's [CloudXErrorCode.description].
 */
// Without its own JVM name it would clash with the extension form above, which compiles to the
// same static signature.
@JvmName("toCloudXErrorOf")
fun toCloudXError(
    code: CloudXErrorCode,
    message: String?,
    cause: Throwable? = null,
): CloudXError = code.toCloudXError(message, cause)

/**
 * Wraps an unexpected throwable: timeouts become [CloudXErrorCode.NETWORK_TIMEOUT], other I/O
 * failures [CloudXErrorCode.NETWORK_ERROR], anything else [CloudXErrorCode.INTERNAL_ERROR]. The
 * throwable is kept as the cause, and its class name stands in for a missing message.
 */
fun Throwable.toCloudXError(): CloudXError {
    // The order matters: InterruptedIOException is a subclass of IOException, so it must be tested
    // first or timeouts would become NETWORK_ERROR.
    val code = when (this) {
        is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT
        is IOException -> CloudXErrorCode.NETWORK_ERROR
        else -> CloudXErrorCode.INTERNAL_ERROR
    }
    // A null message is replaced by the simple class name, e.g. "SocketTimeoutException"; a
    // non-null message is kept as it is.
    return code.toCloudXError(message ?: javaClass.simpleName, this)
}

/**
 * True for client errors (4xx other than 429) that will fail the same way if sent again, so the
 * request is dropped instead of being queued for a retry. Codes are compared by number.
 */
internal fun isNonRetryableClientError(code: CloudXErrorCode): Boolean =
    code.code == CloudXErrorCode.NETWORK_CLIENT_ERROR.code
