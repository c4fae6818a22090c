package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Rewarded-specific event hierarchy = FullscreenEvent + extra Reward.
 */
internal sealed class RewardedWrapperEvent {

    /** Reflects the completion of a successful `load` from the Ad SDK. */
    data class Load(val ad: CloudXAd) : RewardedWrapperEvent()

    /** Reflects the completion of a successful `show` from the Ad SDK. */
    data class Show(val ad: CloudXAd) : RewardedWrapperEvent()

    /** Reflects the end of an ad’s presentation from the Ad SDK. */
    data class Hide(val ad: CloudXAd) : RewardedWrapperEvent()

    /** Reflects an impression event from the Ad SDK. */
    data class Impression(val ad: CloudXAd) : RewardedWrapperEvent()

    /** Reflects a click event from the Ad SDK. */
    data class Click(val ad: CloudXAd) : RewardedWrapperEvent()

    /** Paid revenue. */
    data class RevenuePaid(val ad: CloudXAd) : RewardedWrapperEvent()

    /** An operation failed in the ad SDK. */
    data class Error(val ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent()

    /** User is rewarded. */
    data class Reward(val ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent()
}
