/*
 * Defines the events a rewarded ad adapter wrapper can emit, as one sealed type that callers can
 * match on exhaustively. Only Error and Reward carry a payload.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

internal sealed class RewardedAdapterWrapperEvent {
    internal object Load : RewardedAdapterWrapperEvent()
    internal data class Error(val error: CloudXError) : RewardedAdapterWrapperEvent()
    internal object Show : RewardedAdapterWrapperEvent()
    internal object Impression : RewardedAdapterWrapperEvent()
    internal object Click : RewardedAdapterWrapperEvent()
    internal object Hide : RewardedAdapterWrapperEvent()
    internal data class Reward(val reward: CloudXReward) : RewardedAdapterWrapperEvent()
}
