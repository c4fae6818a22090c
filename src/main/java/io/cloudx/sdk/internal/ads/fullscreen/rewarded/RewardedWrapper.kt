package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/**
 * Marker interface for RewardedWrapper — fullscreen events plus reward.
 */
internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
