package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Ad type of this ad unit, as the rest of the SDK names formats.
 */
internal fun Config.AdUnit.toAdType(): AdType? = when (this) {
    is Config.AdUnit.AdView.Banner -> AdType.AdView.Banner
    is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.Rewarded -> AdType.Rewarded
    is Config.AdUnit.AppOpen -> AdType.AppOpen
    is Config.AdUnit.Native -> AdType.Native
}

/**
 * The arbiter runs for an ad unit only when the unit enables it and the config names an arbiter
 * endpoint.
 */
internal fun isArbiterEnabledFor(config: Config, adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && config.arbiterEndpointUrl != null

/**
 * Post-bid runs for an ad unit only when the unit enables it and the AppLovin mediator that
 * post-bid goes through is configured.
 */
internal fun isPostBidEnabledFor(config: Config, adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && config.mediators.any { it.mediatorName == APPLOVIN_MEDIATOR_NAME }

/**
 * The ad unit's own limit of concurrent loads, else the device-wide one; 0 means no limit.
 */
internal fun resolveMaxConcurrentLoads(config: Config, adUnit: Config.AdUnit): Int =
    adUnit.maxConcurrentLoads.takeIf { it > 0 } ?: config.deviceConfig.maxConcurrentLoadsPerAdUnit

/**
 * Each validator narrows the ad unit to its format's subtype; the format name only feeds the
 * failure message.
 */
internal fun validateInterstitialAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Interstitial> =
    validateAdUnit(config, adUnitId, "interstitial")

internal fun validateRewardedAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Rewarded> =
    validateAdUnit(config, adUnitId, "rewarded")

internal fun validateAppOpenAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.AppOpen> =
    validateAdUnit(config, adUnitId, "app open")

internal fun validateNativeAdUnit(config: Config, adUnitId: String): CXResult<Config.AdUnit.Native> =
    validateAdUnit(config, adUnitId, "native")

/**
 * Fails with INVALID_AD_UNIT when the config has no ad unit with this id, or has one of another
 * format.
 */
private inline fun <reified T : Config.AdUnit> validateAdUnit(
    config: Config,
    adUnitId: String,
    formatName: String,
): CXResult<T> {
    // A missing id and a wrong format fail with the same INVALID_AD_UNIT code; only the message
    // tells them apart.
    val adUnit = config.adUnits[adUnitId]
        ?: return CloudXErrorCode.INVALID_AD_UNIT.toFailure("No ad unit with id '$adUnitId' in config")
    // T is reified, so this cast checks the real subtype: a banner unit looked up as interstitial
    // fails here, not later.
    return (adUnit as? T)?.toSuccess()
        ?: CloudXErrorCode.INVALID_AD_UNIT.toFailure("Ad unit '$adUnitId' is not a $formatName ad unit")
}

/**
 * Compared with == against mediatorName, so the match is case-sensitive.
 */
private const val APPLOVIN_MEDIATOR_NAME = "applovin"
