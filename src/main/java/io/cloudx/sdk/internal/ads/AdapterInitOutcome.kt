package io.cloudx.sdk.internal.ads

/**
 * Outcome of an adapter init attempt.
 *
 * @property waitedMs Elapsed time (ms) for this init attempt.
 * @property failed True when init did not complete successfully.
 */
internal data class AdapterInitOutcome(
    val waitedMs: Long,
    val failed: Boolean,
)
