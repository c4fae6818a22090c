/*
 * Extension helpers wrap a value, a CloudXError or an error code directly into the matching
 * CXResult variant.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun <R> R.toSuccess(): CXResult.Success<R> = CXResult.Success<R>(this)

internal fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

@JvmOverloads
internal fun CloudXErrorCode.toFailure(
    message: String? = null,
    cause: Throwable? = null
): CXResult.Failure = toCloudXError(message, cause).toFailure()
