package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXReward

/**
 * Reward configured for a rewarded ad unit; the currency from the config is the reward's label.
 */
internal data class CXReward(
    override val amount: Int,
    val currency: String,
) : CloudXReward {

    /**
     * Example: CXReward(10, "coins") has label "coins".
     */
    override val label: String
        get() = currency
}
