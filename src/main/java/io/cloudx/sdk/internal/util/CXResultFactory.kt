package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Function forms of [toSuccess] and [toFailure], for call sites that pass the value as an argument.
 */
internal fun <R> toSuccess(value: R): CXResult.Success<R> = CXResult.Success(value)

internal fun toFailure(error: CloudXError): CXResult.Failure = CXResult.Failure(error)

/**
 * Shorthand for toFailure(errorCode.toCloudXError(message, cause)); message and cause may both be
 * null.
 */
internal fun toFailure(
    errorCode: CloudXErrorCode,
    message: String? = null,
    cause: Throwable? = null,
): CXResult.Failure = CXResult.Failure(errorCode.toCloudXError(message, cause))
