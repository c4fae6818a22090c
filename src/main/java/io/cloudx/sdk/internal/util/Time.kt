package io.cloudx.sdk.internal.util

/**
 * Current time as milliseconds since the Unix epoch (UTC).
 */
internal fun utcNowEpochMillis(): Long = System.currentTimeMillis()
