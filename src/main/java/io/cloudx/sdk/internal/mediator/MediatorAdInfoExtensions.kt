/*
 * Maps ad info reported by a mediator into the SDK's public ad object and into the lifecycle data
 * used by MediatorAdLifecycleTracker. The caller supplies the ad unit ID, placement and custom
 * data, because the mediator info does not hold them.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/**
 * Converts a [CloudXMediatorAdInfo] to a [CloudXAd] for the given CloudX ad unit ID.
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String): CloudXAd =
    CloudXAdDto(
        adFormat = adFormat,
        adUnitId = cloudXAdUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision
    )

/**
 * Blank network names and creative IDs become null, so a network name of "  " yields null and
 * leaves winningBidderName unset in the tracker's telemetry.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?
): MediatorAdLifecycleData = MediatorAdLifecycleData(
    placement = placement,
    customData = customData,
    networkName = networkName.ifBlank { null },
    creativeId = creativeId?.ifBlank { null },
    revenueUsd = revenue,
    revenuePrecision = revenuePrecision
)
