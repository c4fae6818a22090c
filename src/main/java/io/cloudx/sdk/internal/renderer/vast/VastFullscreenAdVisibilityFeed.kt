package io.cloudx.sdk.internal.renderer.vast

/** Feeds on-screen visibility to the impression gate (visible at >= 50% exposure). */
internal suspend fun VastFullscreenAd.feedVisibility() {
    // Suspends for as long as the exposure flow emits, so run it in its own coroutine.
    visibilityTracker.exposure.collect(VisibilityFeedCollector(this))
}
