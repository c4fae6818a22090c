package io.cloudx.sdk.internal.ads

/**
 * Lowest load time, in milliseconds, to leave an adapter.
 */
private const val MIN_ADAPTER_LOAD_BUDGET_MS = 100L
