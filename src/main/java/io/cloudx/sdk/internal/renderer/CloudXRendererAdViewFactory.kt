package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Builds the banner / MREC adapter for a CloudX bid from its creative type: HTML/MRAID markup goes
 * to an inline [MraidBidBanner], a VAST document to the inline video [VastBidBanner] sized to
 * [adViewSize] (the screen when unknown). Native creatives take the native-in-banner route before
 * this factory and are refused here with [IllegalArgumentException].
 *
 * [omidEnabled] turns OM measurement of inline video on; [muteEnabled] turns on the inline video
 * mute (the MRAID auto-mute script, the VAST mute control).
 */
internal object CloudXRendererAdViewFactory {

    /**
     * Each call builds new WebViews and a new adapter; nothing is shared between ads.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig? = null,
        adViewSize: CloudXAdViewSize? = null,
        telemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
        omidEnabled: Boolean = true,
        muteEnabled: Boolean = true,
    ): CloudXAdViewAdapter {
        // One creative info serves both routes: the bid id plus a content URL derived from
        // adomain, for OM sessions.
        val omidCreativeInfo = OmidCreativeInfo(bidId, OmidSessionFactory.contentUrlFromAdomain(adomain))
        return when (creativeType) {
            // The HTML route ignores playerConfig, adViewSize and omidEnabled; muteEnabled reaches
            // it as the WebView's inline video mute.
            CreativeType.HTML -> {
                // One link handler instance goes to both the WebView and the banner.
                val externalLinkHandler = ExternalLinkHandlerImpl(context)
                MraidBidBanner(
                    context = context,
                    placementType = MraidPlacementType.INLINE,
                    adm = adm,
                    adapterListener = listener,
                    mraidWebView = MraidWebView(
                        context = context,
                        placementType = MraidPlacementType.INLINE,
                        externalLinkHandler = externalLinkHandler,
                        rendererTelemetry = telemetry,
                        omidCreativeInfo = omidCreativeInfo,
                        inlineVideoMuteEnabled = muteEnabled,
                    ),
                    advertisingIdProvider = AdvertisingIdProvider.instance(context),
                    rendererTelemetry = telemetry,
                    externalLinkHandler = externalLinkHandler,
                )
            }
            CreativeType.VAST -> {
                // The size is converted from dp to pixels: a 300x250 MREC at density 2.75 gives an
                // 825x687 slot (687.5 truncated). Without a size the slot is the whole screen.
                val metrics = context.resources.displayMetrics
                VastBidBanner(
                    context = context,
                    adm = adm,
                    vastWebView = VastWebView(context, telemetry, isFullscreen = false),
                    playerConfig = playerConfig,
                    omidCreativeInfo = omidCreativeInfo,
                    adapterListener = listener,
                    rendererTelemetry = telemetry,
                    slotWidthPx = adViewSize?.let { (it.w * metrics.density).toInt() } ?: metrics.widthPixels,
                    slotHeightPx = adViewSize?.let { (it.h * metrics.density).toInt() } ?: metrics.heightPixels,
                    omidEnabled = omidEnabled,
                    muteEnabled = muteEnabled,
                )
            }
            // Throws instead of returning a failure, so callers must send NATIVE creatives
            // elsewhere first.
            CreativeType.NATIVE -> throw IllegalArgumentException("CloudX native creative must take the native-in-banner route")
        }
    }
}
