/*
 * Combines the last-error, destroyable and ad contracts with a suspending load that reports
 * success or failure as a CXResult.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

internal interface CXAdapterWrapper: LastErrorEvent, CloudXDestroyable, CloudXAd {
    suspend fun load(): CXResult<Unit>
}
