package io.cloudx.sdk.internal.renderer.mraid

/**
 * Receives the creative's MRAID calls decoded by [MraidBridge], on the main thread.
 */
internal interface MraidBridgeHandler {
    /** `mraid.open(url)`. */
    fun onOpen(url: String)

    /** `mraid.close()`. */
    fun onClose()

    /** `mraid.unload()`. */
    fun onUnload()

    /** A media element of the creative (image, video, ...) failed to load. */
    fun onContentError(mediaType: String, src: String, error: String)

    /** `mraid.setOrientationProperties(...)`. */
    fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)

    /** A call this renderer does not support, such as `expand`, `resize` or `useCustomClose`. */
    fun onUnsupportedFeature(feature: String)
}
