/*
 * Callbacks a rewarded mediator reports through its listener property: the interstitial set plus a
 * reward grant. Each callback carries an extras Bundle, and only load failure comes without a
 * CloudXMediatorAdInfo.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

interface CloudXRewardedMediatorListener {

    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * The only callback beyond the interstitial set; it passes the CloudXReward earned together
     * with the ad info.
     */
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)

    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}
