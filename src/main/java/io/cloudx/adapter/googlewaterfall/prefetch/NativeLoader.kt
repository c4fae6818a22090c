/*
 * Loads one native ad through Google's AdLoader and wraps it in a GwNativeAd that is kept in
 * loaded. The same AdListener relays impression and click to the hooks the serving adapter sets on
 * that wrapper, even after callbacks are cleared. If destroy clears callbacks before the ad
 * arrives, the load handler destroys the late ad instead of reporting it. detachForServe sets
 * served, so destroy then leaves the handed-out ad alone.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Loads one Google native ad for [adUnitId] and wraps it in a [GwNativeAd]. Once served, the ad
 * belongs to the adapter and the loader no longer destroys it.
 */
internal class NativeLoader(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val request: () -> AdRequest,
) : WaterfallAdLoader<GwNativeAd> {

    private var callbacks: AdLoadCallbacks<GwNativeAd>? = null
    private var loaded: GwNativeAd? = null
    private var served = false

    override fun load(callbacks: AdLoadCallbacks<GwNativeAd>) {
        this.callbacks = callbacks
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                val wrapper = GwNativeAd(nativeAd)
                // Stored before the null check, so impression and click relays can still find the
                // wrapper after the ad is served.
                loaded = wrapper
                val receiver = this.callbacks
                if (receiver == null) {
                    // Destroyed while loading: nobody will serve this ad.
                    nativeAd.destroy()
                    return@forNativeAd
                }
                receiver.onLoaded(this, wrapper, nativeAd.responseInfo.toLoadedAdResponse(adUnitId))
            }
            .withAdListener(object : AdListener() {
                override fun onAdImpression() {
                    // Goes to whatever hook the serving adapter installed; nothing happens while
                    // no ad is loaded or no hook is set.
                    loaded?.onImpression?.invoke()
                }

                override fun onAdClicked() {
                    loaded?.onClick?.invoke()
                }

                // Failures are reported only while callbacks is set; after detach or destroy they
                // are just logged.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    logger.d("[$adUnitId] Native load failed: ${error.code} ${error.message}")
                    this@NativeLoader.callbacks
                        ?.onFailed(this@NativeLoader, error.toLoadErrorKind(), error.responseInfo.toLoadedAdResponse(adUnitId))
                }
            })
            .build()
        adLoader.loadAd(request())
    }

    override fun detachForServe() {
        served = true
        callbacks = null
    }

    override fun destroy() {
        callbacks = null
        // A served ad is owned by the adapter, so only an unserved one is destroyed and forgotten
        // here.
        if (!served) {
            loaded?.ad?.destroy()
            loaded = null
        }
    }
}
