/*
 * Parsed VAST response: an inline ad, or a wrapper pointing to another tag.
 */
package io.cloudx.sdk.internal.renderer.vast

internal sealed interface VastDocument {
    data class Inline(val ad: VastAd) : VastDocument

    data class Wrapper(
        val adTagUri: String,
        val wrapperAd: VastAd,
    ) : VastDocument
}
