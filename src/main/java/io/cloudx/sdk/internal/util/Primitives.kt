package io.cloudx.sdk.internal.util

/**
 * 1 for true, 0 for false.
 */
internal fun Boolean.toInt(): Int = if (this) 1 else 0
