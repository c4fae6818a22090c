/*
 * Per-ad values that MediatorAdLifecycleTracker attaches to impression, click, reward and
 * display-error telemetry.
 */
package io.cloudx.sdk.internal.mediator

internal data class MediatorAdLifecycleData(
    val placement: String?,
    val customData: String?,
    val networkName: String?,
    val creativeId: String?,
    val revenueUsd: Double?,
    val revenuePrecision: String?
)
