package io.cloudx.sdk.internal.renderer.mraid

/** MRAID placement type; [value] is the name `mraid.getPlacementType()` reports. */
internal enum class MraidPlacementType(val value: String) {
    /**
     * Creatives only ever see [value]; renaming a constant does not change what they read.
     */
    INLINE("inline"),
    INTERSTITIAL("interstitial"),
}
