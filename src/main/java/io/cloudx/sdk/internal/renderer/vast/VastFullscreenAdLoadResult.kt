package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult

/** Runs the load pipeline — see [VastFullscreenAd.loadPipeline]. */
internal suspend fun VastFullscreenAd.loadResult(): CXResult<Unit> = loadPipeline()
