/*
 * Runs the block and returns its value, or any thrown Exception, as a Result.
 */
@file:JvmName("CloudXResilientDnsKt")

package io.cloudx.sdk.internal.httpclient

internal fun <T> resolveCatching(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (e: Exception) {
    Result.failure(e)
}
