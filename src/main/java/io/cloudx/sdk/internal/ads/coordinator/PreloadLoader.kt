/*
 * A suspending, single-method source that attempts one preload and reports its outcome.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal fun interface PreloadLoader {
    suspend fun load(): PreloadOutcome
}
