package io.cloudx.sdk

/**
 * A rewarded ad type that can load and be shown full screen.
 */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>
