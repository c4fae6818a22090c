package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.testing.CXDebugConfig

/**
 * Forwards certification control actions (CTA click, mute toggle) to
 * [VastFullscreenAd]'s internals.
 */
class VastFullscreenAdCertControlSurface internal constructor(
    private val ad: VastFullscreenAd,
) : CXDebugConfig.VastCertControlSurface {
    /**
     * Does nothing when no coordinator exists yet, so no click trackers fire.
     */
    override fun clickCta() {
        ad.coordinator?.fireClickTrackings()
    }

    /**
     * Flips the stored flag first so the web view always receives the new state.
     */
    override fun toggleMuted() {
        ad.certMuted = !ad.certMuted
        ad.vastWebView.setVideoMuted(ad.certMuted)
    }
}
