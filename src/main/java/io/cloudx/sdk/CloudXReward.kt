package io.cloudx.sdk

/**
 * Reward granted to a user by a [CloudXRewardedAd].
 */
interface CloudXReward {
    /** Amount to be rewarded. */
    val amount: Int

    /** Type of reward, e.g. `"coins"`. */
    val label: String
}
