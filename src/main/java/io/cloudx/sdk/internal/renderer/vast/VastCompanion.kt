package io.cloudx.sdk.internal.renderer.vast

/**
 * A `<Companion>` of a `<CompanionAds>` block, shown as an end card. At most one of the three
 * resource kinds is used: [htmlResource] first, then [iframeResourceUrl], then
 * [staticResourceUrl] (of [staticResourceMimeType]).
 */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val staticResourceMimeType: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val altText: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    /** Event → URL templates; only `creativeView` is fired for companions. */
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
)
