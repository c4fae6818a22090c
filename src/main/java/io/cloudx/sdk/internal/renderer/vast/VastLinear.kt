package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Creative form of a `<Linear>` node. */
internal data class VastLinear(
    val duration: Duration?,
    val skipOffset: VastSkipOffset?,
    val mediaFiles: List<VastMediaFile>,
    /** Event → URL templates (macros not yet substituted). */
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
    val progressEvents: List<VastProgressEvent>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
)
