/*
 * Serves a Google interstitial that was preloaded elsewhere through the CloudX interstitial
 * contract. Loading, readiness, ad lookup and impression timing are handed to a
 * FullscreenServeHelper, which reaches the preloaded ad through PreloaderHolder and reports back
 * through this class's FullscreenEmit methods. show takes the ad from the helper, attaches
 * full-screen and paid-event callbacks, then displays it. Dismissal or a failed show detaches
 * those callbacks and releases the spent ad.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd

import io.cloudx.adapter.googlecommon.ILRD_FALLBACK_GRACE_MS
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class GoogleWaterfallInterstitialAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = ILRD_FALLBACK_GRACE_MS,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXInterstitialAdapter(), FullscreenEmit {

    /**
     * The helper's emit target is this adapter, so its outcomes arrive at the on* overrides below.
     * pollAd yields null when no preloader is registered or when the polled object is not an
     * InterstitialAd.
     */
    private val helper = FullscreenServeHelper<InterstitialAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollAd = { id -> PreloaderHolder.get()?.pollForShow(id) as? InterstitialAd },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) = helper.load()

    override fun show(params: CloudXAdapterShowParams) {
        // A null poll result means nothing is ready, so the listener gets ADAPTER_AD_NOT_READY and
        // nothing is shown.
        val ad = helper.pollForShow() ?: run {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial not ready"))
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() = onClicked()
            // Google's impression callback only arms the helper's fallback impression, while
            // revenue arrives separately through the paid-event listener.
            override fun onAdImpression() = helper.scheduleFallbackImpression()
            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // Unlike destroy, this passes cancelFallback = false, so closing the ad does not
                // ask the helper to cancel a pending fallback impression.
                releaseSpentAd(cancelFallback = false)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}"))
                releaseSpentAd(cancelFallback = false)
            }
        }
        ad.onPaidEventListener = OnPaidEventListener { adValue -> helper.onImpressionPaid(adValue) }
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    /**
     * Clears both callbacks on the helper's current ad before the helper releases it, so a spent
     * ad can no longer call into this adapter.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        // The listener is cleared last, so any emit that arrives after destroy is dropped by the
        // null-safe calls below.
        listener = null
    }

    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }
    override fun onDisplayed() { listener?.onAdDisplayed() }
    override fun onImpression(extras: Bundle?) { listener?.onAdImpression(extras) }
    override fun onClicked() { listener?.onAdClicked() }
    override fun onHidden() { listener?.onAdHidden() }
    override fun onError(error: CloudXError) { listener?.onAdError(error) }

    internal fun setAdForTest(value: InterstitialAd) {
        helper.setAdForTest(value)
    }
}
