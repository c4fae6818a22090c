package io.cloudx.sdk.internal.renderer.mraid

/** MRAID container state; [value] is the name `mraid.getState()` reports. */
internal enum class MraidState(val value: String) {
    /**
     * Creatives only ever see [value]; renaming a constant does not change what they read.
     */
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden"),
}
