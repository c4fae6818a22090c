package io.cloudx.sdk.internal.renderer.vast

/** A `<Tracking event="progress">`: fires once the playhead passes [offset]. */
internal data class VastProgressEvent(
    val offset: VastSkipOffset,
    val urls: List<String>,
)
