package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult

/**
 * Generic ad loader that knows how to fetch an ad ([LoadedAd] of [T]) and how to clean it up.
 */
internal interface AdLoader<out T : AdWrapper> {
    /**
     * Defaults of zero start time and null orchestration id let callers omit tracing data.
     */
    suspend fun load(loadStartTimeMs: Long = 0, orchestrationId: String? = null): CXResult<LoadedAd<T>>
    /**
     * UnsafeVariance lets release accept T despite the out projection; pass only ads this loader
     * produced.
     */
    fun release(loadedAd: LoadedAd<@UnsafeVariance T>)

    /**
     * Clears any cross-wrapper bid dedup kept for [auctionId].
     *
     * Default is a no-op.
     */
    fun clearAuctionDedup(auctionId: String) {}
}
