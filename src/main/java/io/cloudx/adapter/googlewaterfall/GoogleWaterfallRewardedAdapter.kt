/*
 * Serves a Google rewarded ad through the CloudX rewarded adapter contract. A
 * FullscreenServeHelper handles loading, readiness, the held ad and impression reporting, and
 * calls back into this class through the FullscreenEmit methods, which forward to the CloudX
 * listener. On show, the polled ad gets content and paid-event callbacks, is shown, and grants the
 * configured reward. On dismissal, show failure or destroy, the callbacks are detached and the ad
 * reference is dropped.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

import io.cloudx.adapter.googlecommon.ILRD_FALLBACK_GRACE_MS
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Rewarded adapter for the Google-Waterfall adapter.
 *
 * Selection / fallback / impression-fire logic lives in [FullscreenServeHelper]. This class
 * holds the rewarded-specific concerns: the `RewardedAd` type, the user-earned-reward callback,
 * and bridging helper events to the [CloudXRewardedAdapterListener].
 */
internal class GoogleWaterfallRewardedAdapter(
    private val adm: String,
    serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    logger: CloudXLogger,
    fallbackGraceMs: Long = ILRD_FALLBACK_GRACE_MS,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXRewardedAdapter(), FullscreenEmit {

    /**
     * The supplier lambda asks the process-wide preloader registry for an ad by id. It yields null
     * when no registry is set or when the result is not a RewardedAd.
     */
    private val helper: FullscreenServeHelper<RewardedAd> = FullscreenServeHelper(
        adm,
        serverExtras,
        logger,
        { id: String ->
            PreloaderHolder.get()?.pollForShow(id) as? RewardedAd
        },
        this,
        fallbackGraceMs,
        dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        helper.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
        // When no ad is ready, nothing is shown: the listener gets ADAPTER_AD_NOT_READY and no
        // other callback fires.
        if (ad == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded not ready")
            )
            return
        }
        // Callbacks are attached before show, so displayed, clicked and impression events raised
        // while showing reach the listener.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() = onClicked()
            // Impressions go through the helper, which schedules its fallback impression. The
            // paid-event listener below feeds the helper the ad value.
            override fun onAdImpression() = helper.scheduleFallbackImpression()
            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // This passes cancelFallback = false, so a pending fallback impression is left to
                // the helper, unlike in destroy.
                releaseSpentAd(cancelFallback = false)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "show failed: ${error.message}"
                    )
                )
                // Surfaced via onError; drop the local reference.
                releaseSpentAd(cancelFallback = false)
            }
        }
        ad.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
            helper.onImpressionPaid(adValue)
        }
        // The reward sent is the one given at construction, and the RewardItem from Google is
        // ignored.
        ad.show(params.activity) { _: RewardItem ->
            listener?.onUserRewarded(reward)
        }
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    /**
     * Drop our reference to the spent ad and detach its callbacks.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        // Callbacks on the held ad are cleared before the helper releases it. The safe calls make
        // this a no-op when no ad is held.
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        // Nulling the listener turns every later emit into a no-op, since each one uses a safe
        // call.
        listener = null
    }

    // ---------- FullscreenEmit ----------
    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }
    override fun onDisplayed() {
        listener?.onAdDisplayed()
    }
    override fun onImpression(extras: Bundle?) { listener?.onAdImpression(extras) }
    override fun onClicked() {
        listener?.onAdClicked()
    }
    override fun onHidden() {
        listener?.onAdHidden()
    }

    override fun onError(error: CloudXError) { listener?.onAdError(error) }

    /** Inject an ad for tests. */
    internal fun setAdForTest(value: RewardedAd) {
        helper.setAdForTest(value)
    }
}
