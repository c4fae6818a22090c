/*
 * Serves banner and MREC ads from a prefetch cache: load checks the server ad-unit id against the
 * bid adm, asks the worker from WorkerHolder for a cached BaseAdView and reports loaded or an
 * error to the listener. Once a view is served, installServeListeners forwards Google callbacks to
 * the CloudX listener. Impressions go through an ImpressionLatch, where a paid event that wins the
 * latch reports revenue and cancels the pending fallback. destroy drops the listener, so the safe
 * calls turn any later callback into a no-op.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.OnPaidEventListener

import io.cloudx.adapter.googlecommon.ILRD_FALLBACK_GRACE_MS
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Banner / MREC adapter — extends the AdView adapter surface with Google AdMob, backed by
 * the local prefetch cache via [WorkerHolder].
 */
class GoogleWaterfallAdViewAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val fallbackGraceMs: Long = ILRD_FALLBACK_GRACE_MS,
) : CloudXAdViewAdapter() {

    /**
     * Set only on a cache hit and kept so destroy can release the view that was handed out.
     */
    private var servedAdView: BaseAdView? = null
    /**
     * The latch shares this scope, and destroy cancels it.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /**
     * Checks run in order: blank id, adm mismatch, no worker, unprovisioned unit, cache miss. Each
     * failure ends in exactly one onAdError call, and no view is kept.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = getAdUnitId(serverExtras)
        when {
            adUnitId.isNullOrBlank() -> {
                listener?.onAdError(
                    toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "Google Ads ad_unit_id is null or empty")
                )
            }

            // An adm of "A" with an extras id of "B" fails here, even if "B" is provisioned.
            adm != adUnitId -> {
                logger.w("AdViewAdapter.load adm/serverExtras mismatch: adm=$adm serverExtras.ad_unit_id=$adUnitId")
                listener?.onAdError(
                    toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "Bid adm $adm does not match server ad_unit_id $adUnitId")
                )
            }

            else -> {
                val worker = WorkerHolder.get()
                when {
                    worker == null -> {
                        logger.w("AdViewAdapter.load called but no GooglePrefetchWorker running")
                        listener?.onAdError(
                            toCloudXError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "GooglePrefetchWorker not running")
                        )
                    }

                    // A provisioned unit with an empty cache passes this check and fails later as
                    // NO_FILL instead.
                    !worker.hasAdUnit(adUnitId) -> {
                        logger.w("AdViewAdapter.load unknown ad_unit_id=$adUnitId (not provisioned)")
                        listener?.onAdError(
                            toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "ad_unit_id $adUnitId not provisioned for prefetch")
                        )
                    }

                    else -> {
                        // Take a prefetched BaseAdView from the cache, if any.
                        val adView = worker.acquireForLoad(adUnitId, BaseAdView::class.java)
                        when (adView) {
                            null -> {
                                logger.d("AdViewAdapter cache miss for $adUnitId")
                                listener?.onAdError(toCloudXError(CloudXErrorCode.ADAPTER_NO_FILL, "No cached fill for $adUnitId"))
                            }

                            else -> {
                                logger.d("AdViewAdapter cache HIT for $adUnitId")

                                // Detach from any prior parent before handing the view out.
                                (adView.parent as? ViewGroup)?.removeView(adView)

                                // Listeners are installed before onAdLoaded, so callbacks fired
                                // once the host attaches the view are already forwarded.
                                servedAdView = adView
                                installServeListeners(adView)
                                listener?.onAdLoaded(adView, Bundle.EMPTY)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun installServeListeners(adView: BaseAdView) {
        adView.adListener = object : AdListener() {
            override fun onAdClicked() { listener?.onAdClicked() }
            override fun onAdOpened()  { listener?.onAdExpanded() }
            override fun onAdClosed()  { listener?.onAdCollapsed() }
            // A Google impression only arms the fallback. The revenue-bearing impression is
            // expected from the paid event within fallbackGraceMs.
            override fun onAdImpression() {
                impressionLatch.scheduleFallback {
                    logger.w(
                        "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                            "emitting fallback impression. Verify ILRD is enabled on the AdMob account."
                    )
                    listener?.onAdImpression(Bundle.EMPTY)
                }
            }
        }
        // Reports only when win() returns true, then cancels the fallback. The adUnitId extra is
        // adm, which equals the validated ad-unit id because load serves a view only when the two
        // match.
        adView.onPaidEventListener = OnPaidEventListener { adValue ->
            if (impressionLatch.win()) {
                impressionLatch.cancel()
                val extras = Bundle().apply {
                    putLong("valueMicros", adValue.valueMicros)
                    putString("currencyCode", adValue.currencyCode)
                    putInt("precisionType", adValue.precisionType)
                    putString("adUnitId", adm)
                }
                listener?.onAdImpression(extras)
            }
        }
    }

    /**
     * Cancels the latch and scope before destroying the view, then clears the reference and the
     * listener so late Google callbacks reach nothing.
     */
    override fun destroy() {
        impressionLatch.cancel()
        scope.cancel()
        servedAdView?.destroy()
        servedAdView = null
        listener = null
    }
}
