/*
 * Loads a banner or MREC into a view built in advance and reports the result once through
 * AdLoadCallbacks. The listener reads the callbacks field when Google calls it, so clearing that
 * field in detachForServe or destroy drops any late result. After detachForServe, the served flag
 * stops destroy, pause and resume from touching a view the adapter now owns.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Loads one banner/MREC into a prebuilt [adView]. Once served, the view belongs to the adapter:
 * the loader stops reporting and no longer destroys or pauses it.
 */
internal class AdViewLoader(
    private val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val request: () -> AdRequest,
) : WaterfallAdLoader<BaseAdView> {

    private var callbacks: AdLoadCallbacks<BaseAdView>? = null
    /**
     * Set only by detachForServe and never reset, so a loader hands out at most one view.
     */
    private var served = false

    override fun load(callbacks: AdLoadCallbacks<BaseAdView>) {
        this.callbacks = callbacks
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                this@AdViewLoader.callbacks
                    ?.onLoaded(this@AdViewLoader, adView, adView.responseInfo.toLoadedAdResponse(adView.adUnitId))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                logger.d("[${adView.adUnitId}] AdView load failed: ${error.code} ${error.message}")
                this@AdViewLoader.callbacks
                    ?.onFailed(this@AdViewLoader, error.toLoadErrorKind(), error.responseInfo.toLoadedAdResponse(adView.adUnitId))
            }
        }
        // The request factory runs on each load, so every load sends a newly built AdRequest.
        adView.loadAd(request())
    }

    override fun detachForServe() {
        served = true
        callbacks = null
        // The adapter installs its own listener on the served view.
        adView.adListener = null
    }

    override fun destroy() {
        callbacks = null
        if (!served) adView.destroy()
    }

    override fun pause() {
        if (!served) adView.pause()
    }

    override fun resume() {
        if (!served) adView.resume()
    }
}
