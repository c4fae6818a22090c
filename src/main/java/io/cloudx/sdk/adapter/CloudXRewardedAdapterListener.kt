/*
 * Receives the events of one rewarded ad, including the reward earned; extraInfo is optional
 * network data.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXReward

interface CloudXRewardedAdapterListener : CloudXAdapterErrorListener {

    fun onAdLoaded(extraInfo: Bundle? = null)

    fun onAdDisplayed(extraInfo: Bundle? = null)

    fun onAdImpression(extraInfo: Bundle? = null)

    fun onAdClicked(extraInfo: Bundle? = null)

    fun onAdHidden(extraInfo: Bundle? = null)

    /**
     * Reports the reward the user earned.
     */
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}
