package io.cloudx.sdk.internal.ads.banner

/**
 * Banner events as [observeBannerEvents] tells them apart. The [AdViewWrapperEvent]s implement the
 * kinds they carry; the rest are matched by type only.
 */
internal sealed interface AdEvent {
    /**
     * Interfaces rather than objects, so one event can be several kinds at once.
     */
    interface Impression : AdEvent
    interface Clicked : AdEvent
    interface Hidden : AdEvent
    interface LeftApplication : AdEvent
    interface Expanded : AdEvent
}
