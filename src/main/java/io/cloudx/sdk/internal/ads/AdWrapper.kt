package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/**
 * Common contract for all CloudX ad wrappers: loading, destruction and the shared
 * [LastErrorEvent] contract.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {
    /**
     * Loads an ad asynchronously and returns a result.
     */
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>
}
