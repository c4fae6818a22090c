/*
 * Serves a native ad from a prefetch cache instead of requesting one at load time. load checks
 * that the bid's adm matches the ad unit id in the server extras and that a running
 * GooglePrefetchWorker knows that unit. It then takes a cached GwNativeAd, and each failed check
 * reports one CloudX error and stops. On a hit it wires the impression, click and paid-event
 * callbacks to the listener. An ImpressionLatch on this adapter's own coroutine scope coordinates
 * the paid-event impression with a delayed empty fallback.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle

import com.google.android.gms.ads.OnPaidEventListener

import io.cloudx.adapter.googlecommon.ILRD_FALLBACK_GRACE_MS
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class GoogleWaterfallNativeAdapter (
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    /**
     * Fallback grace period before firing `onAdImpression(empty)` in lieu of the ILRD
     * `OnPaidEventListener` callback. If ILRD fires within the window the synthesized
     * impression is cancelled and event callback path takes over.
     */
    private val fallbackGraceMs: Long = ILRD_FALLBACK_GRACE_MS,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXNativeAdAdapter() {

    /**
     * Set only after a cache hit so that destroy can release the Google native ad. It stays null
     * when load fails.
     */
    private var wrapper: GwNativeAd? = null
    /**
     * Uses the given dispatcher, Main by default. SupervisorJob keeps one failed child from
     * cancelling the others, and destroy cancels the whole scope.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = getAdUnitId(serverExtras)
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Google Ads ad_unit_id is null or empty")
            )
            return
        }
        // The impression bundle later reports adm as adUnitId, and this check guarantees that
        // value equals the configured unit id.
        if (adm != adUnitId) {
            logger.w("Native.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId",
                )
            )
            return
        }
        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("Native.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running")
            )
            return
        }
        // Only units the worker was set up to prefetch can have a cache entry, so an unknown id is
        // treated as a configuration error rather than a no-fill.
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("Native.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch",
                )
            )
            return
        }
        val cached = worker.acquireForLoad(adUnitId, GwNativeAd::class.java)
        if (cached == null) {
            logger.d("Native cache miss for $adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId")
            )
            return
        }
        logger.d("Native cache HIT for $adUnitId")
        wrapper = cached
        // The native ad's impression does not report directly. It schedules an empty-bundle
        // impression after fallbackGraceMs, which the paid-event handler cancels when it wins.
        cached.onImpression = {
            impressionLatch.scheduleFallback {
                logger.w("ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                    "emitting fallback impression. Verify ILRD is enabled on the AdMob account.")
                listener?.onAdImpression(Bundle.EMPTY)
            }
        }
        cached.onClick = { listener?.onAdClicked() }
        cached.ad.onPaidEventListener = OnPaidEventListener { adValue ->
            if (impressionLatch.win()) {
                impressionLatch.cancel()
                listener?.onAdImpression(Bundle().apply {
                    putLong("valueMicros", adValue.valueMicros)
                    putString("currencyCode", adValue.currencyCode)
                    putInt("precisionType", adValue.precisionType)
                    putString("adUnitId", adm)
                })
            }
        }
        listener?.onNativeAdLoaded(GoogleWaterfallCloudXNativeAd(cached.ad, logger))
    }

    override fun destroy() {
        // The fallback is cancelled before the scope, then the Google ad is destroyed. The
        // references are dropped so that later callbacks reach no listener.
        impressionLatch.cancel()
        scope.cancel()
        wrapper?.ad?.destroy()
        wrapper = null
        listener = null
    }
}
