package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Native adapter for CloudX-rendered native bid ADM.
 *
 * Parses and validates the ADM into [NativeAdmAssets] at construction (failing loudly on malformed markup),
 * then vends a [CloudXRendererNativeAd] through [CloudXNativeAdAdapterListener.onNativeAdLoaded] on load.
 */
internal class CloudXRendererNativeAdapter(
    private val context: Context,
    adm: String,
    @Volatile
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    /** Server extras; `is_native_banner` marks banner-format bids. Null means native. */
    private val serverExtras: Bundle? = null,
    private val localExtras: Map<String, Any?> = emptyMap(),
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapter() {

    // Validate the ADM at construction so a malformed ADM fails before an ad is vended.
    private val assets: NativeAdmAssets = parseAndValidate(adm)

    // Banner-format bids flagged `is_native_banner` get no media view.
    private val skipMedia: Boolean = shouldSkipMedia(serverExtras)

    // Held so destroy() can tear the ad down.
    @Volatile
    private var nativeAd: CloudXRendererNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // After destroy() clears the listener, load does nothing and no ad is built.
        val listener = this.listener ?: return

        // Each load builds a fresh ad over the same parsed assets; the previous one is
        // overwritten, not destroyed.
        val nativeAd = CloudXRendererNativeAd(
            context = context,
            assets = assets,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            onImpression = { listener.onAdImpression() },
            onClicked = { listener.onAdClicked() },
            logger = logger,
            rendererTelemetry = rendererTelemetry,
            skipMedia = skipMedia,
        )
        this.nativeAd = nativeAd

        listener.onNativeAdLoaded(nativeAd)
    }

    /**
     * Dropping the listener stops later load calls and keeps this adapter from holding the
     * publisher's callbacks.
     */
    override fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    private fun parseAndValidate(adm: String): NativeAdmAssets {
        try {
            return parseAndValidateAdm(adm)
        } catch (e: IllegalStateException) {
            logger.e(e.message ?: "CloudX native bid adm validation failed", e)
            rendererTelemetry.track(
                "renderer_native_parse_error",
                if (e.cause != null) "parse_failure" else "no_renderable_asset",
            )
            // Rethrown so construction fails and no adapter with invalid assets exists.
            throw e
        }
    }

    private fun shouldSkipMedia(serverExtras: Bundle?): Boolean =
        serverExtras?.getBoolean("is_native_banner", false) == true

    companion object {
        /**
         * Parses [adm] into [NativeAdmAssets]; throws [IllegalStateException] when the ADM is malformed or
         * carries no title, body, main image or CTA.
         */
        fun parseAndValidateAdm(adm: String): NativeAdmAssets {
            val assets = try {
                NativeAdmParser.parse(adm)
            } catch (e: Exception) {
                throw IllegalStateException("CloudX native bid adm is malformed: ${e.message}", e)
            }
            // Blank strings count as absent; e.g. an ADM with only an icon and advertiser fails
            // this check.
            val hasRenderableAsset = !assets.title.isNullOrBlank() ||
                !assets.body.isNullOrBlank() ||
                !assets.mainImageUrl.isNullOrBlank() ||
                !assets.callToAction.isNullOrBlank()
            check(hasRenderableAsset) {
                "CloudX native bid carries no renderable asset (no title, body, main image, or CTA)"
            }
            return assets
        }
    }
}
