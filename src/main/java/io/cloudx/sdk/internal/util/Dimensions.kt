package io.cloudx.sdk.internal.util

import kotlin.math.roundToInt

/**
 * Converts this pixel size to dp for the given display [density], rounded to the nearest dp.
 */
internal fun Int.pxToDp(density: Float): Int = (this / density).roundToInt()
