package io.cloudx.sdk.internal.renderer

/**
 * Kind of creative a CloudX bid carries; it selects the renderer that draws the bid.
 */
internal enum class CreativeType {
    /** HTML or MRAID markup, drawn in an MRAID WebView. */
    HTML,

    /** A VAST document, played by the VAST video renderer. */
    VAST,

    /** An OpenRTB native response, drawn by the native renderer. */
    NATIVE,
}
