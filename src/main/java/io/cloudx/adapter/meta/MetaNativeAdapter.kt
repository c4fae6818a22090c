/*
 * Adapts Meta Audience Network native ads to the CloudX adapter interface. load reads the
 * placement id from serverExtras, creates either a NativeBannerAd or a NativeAd, and loads it with
 * the adm bid string. Meta's NativeAdListener callbacks are turned into CloudX listener events. On
 * a successful load, the adapter builds an optional MediaView and an AdChoices view and delivers
 * them to onNativeAdLoaded, wrapped in MetaCloudXNativeAd. The nativeAdBase field is the shared
 * state: load sets it, destroy clears it along with the listener, and both the load callback and
 * the ownership lambda compare against it.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

/**
 * CloudX Native Ad adapter for Meta Audience Network.
 *
 * Loads either a NativeAd or a NativeBannerAd (selected by isMetaNativeBanner) using the
 * bid payload (adm), and forwards Meta's callbacks to the CloudX listener.
 */
class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any>,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {
    /**
     * Keys looked up in localExtras by buildNativeOptions; each matching value must be the Boolean
     * true to take effect.
     */
    companion object {
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"

        // Preloaded icon size in dp; converted to px with the display density before loading.
        private const val PRELOADED_ICON_SIZE_DP = 40
    }

    /** True once onAdClosed is fired for this instance; prevents duplicate onAdClosed events. */
    private var closedFired: Boolean = false

    @Volatile
    private var nativeAdBase: NativeAdBase? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)

        // Validate placement ID
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            // The error is reported before any Meta object is created, so nativeAdBase keeps
            // whatever value it had.
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty"),
            )
            return
        }

        logger.d("Loading native ad for Meta placement: $placementId")

        // Native banner or regular native ad, depending on the server extras.
        val nativeAdBase = if (isMetaNativeBanner(serverExtras)) NativeBannerAd(context, placementId) else NativeAd(context, placementId, buildNativeOptions())
        // Assigned before loadAd so that onAdLoaded and destroy see the instance being loaded. A
        // second load replaces the reference, and the ownership lambda of the previously delivered
        // ad then returns false.
        this.nativeAdBase = nativeAdBase

        // Converts dp to px and truncates the fraction: at density 2.75 this gives 40 × 2.75 = 110
        // px, and at density 1.33 it gives 53.2, stored as 53.
        val iconSizePx = (PRELOADED_ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()
        // Requests caching of all media and attaches the bid string, so the ad is rendered from
        // adm.
        nativeAdBase.loadAd(
            nativeAdBase
                .buildLoadAdConfig()
                .withAdListener(createAdListener(placementId))
                .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                .withPreloadedIconView(iconSizePx, iconSizePx)
                .withBid(adm)
                .build(),
        )
    }

    /**
     * Build NativeAd.NativeOptions from localExtras. Only options whose key is present in
     * localExtras with the Boolean value true are enabled.
     */
    internal fun buildNativeOptions(): NativeAd.NativeOptions {
        val opts = NativeAd.NativeOptions()
        // Comparing Any? with true matches only a Boolean true; a missing key, false, or the
        // string "true" leaves the option at its default.
        if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
            opts.setDisableFullScreen(true)
            logger.d("NativeOptions: disableFullScreen = true")
        }
        if (localExtras[KEY_START_VIDEO_UNMUTED] == true) {
            opts.setUnMuteVolume(true)
            logger.d("NativeOptions: unMuteVolume = true")
        }
        if (localExtras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] == true) {
            opts.setHideMediaControls(true)
            logger.d("NativeOptions: hideMediaControls = true")
        }
        return opts
    }

    override fun destroy() {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying native ad for Meta placement: $placementId")

        // Unregisters any bound views before destroying the ad. Clearing the field afterwards
        // makes a later onAdLoaded take its null branch and makes the ownership lambda return
        // false.
        nativeAdBase?.unregisterView()
        nativeAdBase?.destroy()
        nativeAdBase = null

        // After this, every listener?. call in the callbacks does nothing, including the error
        // sent by a late onAdLoaded.
        listener = null
    }

    /**
     * Video events are only logged here; none of them reach the CloudX listener.
     */
    private fun createMediaViewListener(placementId: String): MediaViewListener =
        object : MediaViewListener {
            override fun onPlay(mediaView: MediaView) {
                logger.d("MediaView video play for $placementId")
            }

            override fun onPause(mediaView: MediaView) {
                logger.d("MediaView video pause for $placementId")
            }

            override fun onComplete(mediaView: MediaView) {
                logger.d("MediaView video complete for $placementId")
            }

            override fun onVolumeChange(
                mediaView: MediaView,
                volume: Float,
            ) {
                logger.d("MediaView volume change for $placementId: $volume")
            }

            override fun onEnterFullscreen(mediaView: MediaView) {
                logger.d("MediaView enter fullscreen for $placementId")
            }

            override fun onExitFullscreen(mediaView: MediaView) {
                logger.d("MediaView exit fullscreen for $placementId")
            }

            override fun onFullscreenBackground(mediaView: MediaView) {
                logger.d("MediaView fullscreen background for $placementId")
            }

            override fun onFullscreenForeground(mediaView: MediaView) {
                logger.d("MediaView fullscreen foreground for $placementId")
            }
        }

    private fun createAdListener(
        metaPlacementId: String,
    ): NativeAdListener =
        object : NativeAdListener {
            override fun onError(
                ad: Ad,
                adError: AdError?,
            ) {
                logger.e("Native ad error for Meta placement $metaPlacementId: ${adError?.errorMessage} (${adError?.errorCode})")
                // Meta's error, possibly null, is converted by toCloudXError and forwarded as a
                // load failure.
                this@MetaNativeAdapter.listener?.onAdError(adError.toCloudXError())
            }

            override fun onAdLoaded(ad: Ad) {
                logger.d("Native ad loaded for Meta placement: $metaPlacementId")

                // destroy() clears nativeAdBase; a late load callback ends here.
                val currentNativeAdBase = this@MetaNativeAdapter.nativeAdBase
                if (currentNativeAdBase == null) {
                    this@MetaNativeAdapter.listener
                        ?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Native ad reference lost after load"))
                    return
                }
                // An ad that loaded but is already invalidated is reported as expired instead of
                // being delivered.
                if (currentNativeAdBase.isAdInvalidated) {
                    this@MetaNativeAdapter.listener
                        ?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError())
                    return
                }

                // NativeBannerAd has no MediaView; regular native ads get one with a logging listener.
                val mediaView: MediaView? =
                    if (currentNativeAdBase is NativeBannerAd) {
                        null
                    } else {
                        // Uses the adapter's own context, and the listener only logs playback
                        // events for this placement.
                        MediaView(this@MetaNativeAdapter.context).apply {
                            setListener(createMediaViewListener(metaPlacementId))
                        }
                    }

                // AdChoices control; reports onAdClosed once when the user hides/reports the ad.
                val adChoicesView = AdOptionsView(this@MetaNativeAdapter.context, currentNativeAdBase, null)
                adChoicesView.setOnAdClosedListener {
                    // closedFired is never reset, so one adapter instance reports onAdClosed at
                    // most once, even across repeated loads or repeated AdChoices actions.
                    if (!this@MetaNativeAdapter.closedFired) {
                        this@MetaNativeAdapter.closedFired = true
                        this@MetaNativeAdapter.logger.i("User completed AdChoices opt-out (reported/hid the ad)")
                        this@MetaNativeAdapter.listener?.onAdClosed()
                    }
                }

                // The last lambda tells whether this adapter still owns the loaded ad.
                val cloudXNativeAd =
                    MetaCloudXNativeAd(
                        currentNativeAdBase,
                        mediaView,
                        adChoicesView,
                        logger,
                        { this@MetaNativeAdapter.nativeAdBase === currentNativeAdBase },
                    )

                // The delivered wrapper owns the ad, media and AdChoices views; whether it may act
                // on the ad depends on the ownership lambda above.
                this@MetaNativeAdapter.listener?.onNativeAdLoaded(cloudXNativeAd)
            }

            override fun onAdClicked(ad: Ad) {
                logger.d("Native ad clicked for Meta placement: $metaPlacementId")
                // Clicks and impressions are forwarded directly; after destroy they are dropped
                // because the listener is null.
                listener?.onAdClicked()
            }

            override fun onLoggingImpression(ad: Ad) {
                logger.d("Native ad impression for Meta placement: $metaPlacementId")
                listener?.onAdImpression()
            }

            // Media download completion is only logged, since the ad is already delivered from
            // onAdLoaded.
            override fun onMediaDownloaded(ad: Ad) {
                logger.d("Native ad media downloaded for Meta placement: $metaPlacementId")
            }
        }
}
