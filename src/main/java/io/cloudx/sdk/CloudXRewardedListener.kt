package io.cloudx.sdk

/**
 * [CloudXFullscreenAdListener] with additional event handler that calls when user finished ad
 * and deserves reward.
 * */
interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /**
     * Called when an Ad is completed and rewarded. User deserves reward.
     * */
    fun onUserRewarded(cloudXAd: CloudXAd?, reward: CloudXReward?)
}
