/*
 * A preload request: ad unit, backend type and buffered ad count, defaulting to one.
 */
package io.cloudx.adapter.googlecommon

data class PreloadConfig(
    val adUnitId: String,
    val type: PlacementType,
    val bufferSize: Int = 1,
)
