/*
 * Forwards each visibility value to the banner's playback control first and then to its impression
 * gate.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.FlowCollector

internal class VisibilityCollector(
    private val banner: VastBidBanner,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        banner.updatePlaybackVisibility(value)
        banner.impressionGate.onVisibilityChanged(value)
    }
}
