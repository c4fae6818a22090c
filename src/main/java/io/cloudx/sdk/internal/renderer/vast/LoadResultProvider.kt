/*
 * Runs the banner's load pipeline and returns its result unchanged.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult

internal class LoadResultProvider(
    private val banner: VastBidBanner,
) {
    suspend operator fun invoke(): CXResult<Unit> = banner.loadPipeline()
}
