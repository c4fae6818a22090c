/*
 * Wraps a native ad adapter and turns its listener callbacks into a replayed flow of wrapper
 * events. It also records impressions, clicks and errors with the lifecycle tracker. load
 * subscribes to that flow, starts the adapter on its required thread, and suspends until the first
 * loaded or error event. Emissions run on a main-thread scope, which destroy cancels once before
 * destroying the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withNativeAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The adapter is built from the factory with a listener that writes back into this wrapper's state
 * and flows.
 */
internal class NativeAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val customData: String? = null,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    /**
     * Set from the adapter's callback thread, then read when impressions and clicks are tracked,
     * so it is volatile.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Assigned only inside the main scope, just before the loaded event is emitted.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    private val scope: CoroutineScope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    /**
     * With a replay of 16, a collector that subscribes late, such as the async in load, still
     * receives recent events that were emitted before it started collecting.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())
    private val destroyed = AtomicBoolean(false)

    override val isDestroyed: Boolean get() = destroyed.get()
    override val isTransferable: Boolean get() = transferable
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override val currentAdSnapshot: CloudXAd get() = currentAd()
    /**
     * Native wrappers expose no view context, so this is always null.
     */
    override val viewContext: Context? get() = null

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<out CloudXAd> {
        // Subscribe before starting the load so the first loaded/error event is not missed.
        val evtJob = scope.async {
            event.first { it is NativeWrapperEvent.NativeAdLoaded || it is NativeWrapperEvent.Error }
        }

        val loadThreadRequirement = nativeAdapter.loadThreadRequirement

        // The adapter declares which thread its load must run on, and the dispatch follows it.
        dispatchAdapterOperation(loadThreadRequirement) {
            nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // Suspends until the adapter reports either a loaded ad or an error; any other event is
        // skipped by the first filter.
        val loadEvent = evtJob.await()

        return when (loadEvent) {
            is NativeWrapperEvent.Error -> loadEvent.error.toFailure()
            is NativeWrapperEvent.NativeAdLoaded -> loadEvent.ad.toSuccess()
            else -> error("Unexpected native load event: $loadEvent")
        }
    }

    override fun destroy() {
        // getAndSet makes destroy run at most once, so repeated calls return immediately.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        nativeAdapter.destroy()
    }

    /**
     * Combines the extra info stored at load time with the info passed to a single callback.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? {
        return mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)
    }

    internal fun currentAd(): CloudXAd {
        // Before a load succeeds, loadedNativeAd is null and the ad is combined with null.
        return ad.withNativeAd(loadedNativeAd)
    }

    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            @Volatile
            private var loadDelivered: Boolean = false

            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                loadDelivered = true
                // Stored synchronously, so later impression or click callbacks can merge it
                // without waiting for the launch.
                loadExtraInfo = copyExtraInfo(extraInfo)
                scope.launch {
                    loadedNativeAd = nativeAd
                    _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // An impression that arrives before any load callback is reported separately, then
                // tracked as a normal impression.
                if (!loadDelivered) {
                    adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
                }
                adLifecycleTracker.trackImpression(ad.placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch { _event.emit(NativeWrapperEvent.Impression(currentAd())) }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch { _event.emit(NativeWrapperEvent.Click(currentAd())) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch { _event.emit(NativeWrapperEvent.Closed(currentAd())) }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch { _event.emit(NativeWrapperEvent.Expired(currentAd())) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error = error)
                // The error event is emitted first, and only then does lastErrorEvent take the new
                // value.
                scope.launch {
                    _event.emit(NativeWrapperEvent.Error(currentAd(), error))
                    _lastErrorEvent.value = error
                }
            }
        }
    }
}
