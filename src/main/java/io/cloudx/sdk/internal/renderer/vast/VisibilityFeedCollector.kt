/*
 * Turns each exposure update into a visibility signal for the host's impression gate; exactly 50%
 * counts as visible.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

internal class VisibilityFeedCollector(private val host: VastFullscreenAd) :
    FlowCollector<ViewExposure> {
    override suspend fun emit(value: ViewExposure) {
        host.impressionGate.onVisibilityChanged(value.exposedPercentage >= 50f)
    }
}
