package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError

/** Builds a typed VAST failure carrying the spec `[ERRORCODE]` for the wrapping [CloudXError]. */
internal fun vastFailure(
    vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    wrapperErrorUrls: List<String> = emptyList(),
): CXResult.Failure {
    // Every VAST failure is reported as ADAPTER_INTERNAL_ERROR; the VAST code travels only in the
    // VastException cause.
    val error = toCloudXError(
        CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
        message,
        VastException(vastErrorCode, message, cause, wrapperErrorUrls),
    )
    // Callers read the code back with toVastErrorCode, which returns null when the cause is not a
    // VastException.
    return toFailure(error)
}

/** The VAST `[ERRORCODE]` carried by this failure, or `null` when it is not a VAST failure. */
internal fun CloudXError.toVastErrorCode(): Int? = (cause as? VastException)?.vastErrorCode

/** `<Error>` URLs from wrapper documents carried by this failure, or empty when there are none. */
internal fun CloudXError.toVastWrapperErrorUrls(): List<String> =
    (cause as? VastException)?.wrapperErrorUrls ?: emptyList()
