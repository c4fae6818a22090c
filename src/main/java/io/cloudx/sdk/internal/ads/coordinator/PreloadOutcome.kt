/*
 * A preload ends either Loaded, carrying its fill entry, or Failed, with no detail.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal sealed class PreloadOutcome {
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()
    data object Failed : PreloadOutcome()
}
