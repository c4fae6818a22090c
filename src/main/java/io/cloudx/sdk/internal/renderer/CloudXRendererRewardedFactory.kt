/*
 * Builds a rewarded adapter by choosing an engine constructor from the creative type and wrapping
 * it in FullscreenBidRewarded. The engine is not built here: the chosen lambda receives the
 * listener that FullscreenBidRewarded supplies while building its delegate, so engine callbacks
 * reach that adapter's listener, which grants the reward on completion.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.mraid.MraidFullscreenAd
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastFullscreenAd
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Builds the rewarded adapter for a CloudX bid: a [FullscreenBidRewarded] over the rewarded form
 * of the MRAID ([MraidFullscreenAd]) or VAST ([VastFullscreenAd]) engine, chosen by creative type.
 * A native creative has no rewarded form and is refused with [IllegalArgumentException].
 */
internal object CloudXRendererRewardedFactory {

    /**
     * Same inputs as the interstitial factory plus the reward, which is passed on to
     * FullscreenBidRewarded.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        telemetry: RendererTelemetry,
        bidId: String,
        adomain: List<String>?,
    ): CloudXRewardedAdapter {
        // Computed once and captured by both engine lambdas.
        val omidCreativeInfo = OmidCreativeInfo(bidId, OmidSessionFactory.contentUrlFromAdomain(adomain))
        // A lambda rather than an engine, because the engine's listener only exists inside
        // FullscreenBidRewarded.
        val createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = when (creativeType) {
            // The MRAID WebView keeps the interstitial placement type even for rewarded ads; the
            // trailing true is positional, so reordering the engine's parameters would change what
            // it sets.
            CreativeType.HTML -> { engineListener ->
                MraidFullscreenAd(
                    context,
                    adm,
                    MraidWebView(
                        context = context,
                        placementType = MraidPlacementType.INTERSTITIAL,
                        externalLinkHandler = ExternalLinkHandlerImpl(context),
                        rendererTelemetry = telemetry,
                        omidCreativeInfo = omidCreativeInfo,
                    ),
                    resolveCloseButtonDelay(playerConfig?.closeDelay),
                    engineListener,
                    telemetry,
                    true,
                )
            }
            // The VAST engine takes its positional true right after playerConfig, in a different
            // position than the MRAID engine.
            CreativeType.VAST -> { engineListener ->
                VastFullscreenAd(
                    context,
                    adm,
                    VastWebView(context, telemetry),
                    playerConfig,
                    true,
                    omidCreativeInfo,
                    engineListener,
                    telemetry,
                )
            }
            // Thrown while the when is evaluated, before any adapter exists, not later when the
            // lambda would run.
            CreativeType.NATIVE -> throw IllegalArgumentException("CloudX native creative can't be shown as a rewarded ad")
        }
        // The TTL and time provider keep FullscreenBidRewarded's defaults.
        return FullscreenBidRewarded(
            reward = reward,
            listener = listener,
            rendererTelemetry = telemetry,
            createFullscreenAd = createFullscreenAd,
        )
    }
}
