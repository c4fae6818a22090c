package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory

/**
 * The SDK renderer's format factories, used for bids of network `cloudx` instead of the
 * per-network adapter factories: [banner] for banners and MRECs, [interstitial] for interstitials
 * and app-open ads, [rewarded] for rewarded ads. Native CloudX bids go to the native renderer.
 */
internal class CloudXRendererFactorySet(
    val banner: CloudXRendererAdViewFactory,
    val interstitial: CloudXRendererInterstitialFactory,
    val rewarded: CloudXRendererRewardedFactory,
)
