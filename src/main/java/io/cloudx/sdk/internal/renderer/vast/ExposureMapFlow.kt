/*
 * Adapts a ViewExposure flow into a Boolean flow that emits true at 50% or more exposure, mapping
 * each value as the source is collected.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExposureMapFlow(
    private val source: Flow<ViewExposure>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ExposureMapCollector(collector))
    }
}
