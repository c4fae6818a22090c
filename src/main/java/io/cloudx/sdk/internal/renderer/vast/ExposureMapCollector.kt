package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure

import kotlinx.coroutines.flow.FlowCollector

internal class ExposureMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ViewExposure> {

    /**
     * Maps each exposure sample to a visible flag; 50% gives true, 49.9% gives false.
     */
    override suspend fun emit(value: ViewExposure) {
        // Counts as visible once at least half of the view is exposed.
        collector.emit(value.exposedPercentage >= 50f)
    }
}
