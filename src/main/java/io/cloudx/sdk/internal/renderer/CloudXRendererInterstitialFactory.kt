/*
 * Turns a CloudX bid into an interstitial adapter by choosing the engine from the creative type
 * and giving it its own WebView, telemetry and OM measurement info built from the bid. Each call
 * builds new engine, WebView and time provider objects, so nothing is shared between calls.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Builds the interstitial adapter for a CloudX bid from its creative type: HTML/MRAID markup
 * goes to [MraidBidInterstitial], a VAST document to [VastBidInterstitial]. A native creative has
 * no interstitial form and is refused with [IllegalArgumentException].
 */
internal object CloudXRendererInterstitialFactory {

    /**
     * The caller must pass the creative type that matches adm; adm goes to the chosen engine as
     * given.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        telemetry: RendererTelemetry,
        bidId: String,
        adomain: List<String>?,
    ): CloudXInterstitialAdapter {
        // Built before the branch, so a native bid also builds it before being refused; adomain
        // may be null.
        val omidCreativeInfo = OmidCreativeInfo(bidId, OmidSessionFactory.contentUrlFromAdomain(adomain))
        return when (creativeType) {
            // Markup plays in an MRAID WebView with the interstitial placement; with no
            // playerConfig, resolveCloseButtonDelay receives null.
            CreativeType.HTML -> MraidBidInterstitial(
                context = context,
                adm = adm,
                mraidWebView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = telemetry,
                    omidCreativeInfo = omidCreativeInfo,
                ),
                listener = listener,
                rendererTelemetry = telemetry,
                closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                timeProviderService = TimeProviderService(),
            )
            // Unlike the MRAID path, the VAST engine takes the whole playerConfig and the OM info
            // itself rather than through its WebView.
            CreativeType.VAST -> VastBidInterstitial(
                context = context,
                adm = adm,
                vastWebView = VastWebView(context, telemetry),
                playerConfig = playerConfig,
                omidCreativeInfo = omidCreativeInfo,
                listener = listener,
                rendererTelemetry = telemetry,
                timeProviderService = TimeProviderService(),
            )
            // The when covers every CreativeType, so a new enum value must get a branch here.
            CreativeType.NATIVE -> throw IllegalArgumentException("CloudX native creative can't be shown as an interstitial")
        }
    }
}
