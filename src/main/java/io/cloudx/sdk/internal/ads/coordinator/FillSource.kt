/*
 * Tags naming where a fill came from; FillEntry defaults to PRESERVED.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal object FillSource {
    const val PRELOAD: String = "preload"
    const val AUCTION: String = "auction"
    const val PRESERVED: String = "preserved"
}
