/*
 * Wraps a native ad network adapter so its callbacks become CloudX events and tracking calls. The
 * constructor builds the adapter with a listener that reports each callback as a
 * NativeAdapterWrapperEvent on a shared flow. Impressions, clicks and errors also go straight to
 * the lifecycle tracker. load() starts waiting for the first loaded or error event before it asks
 * the adapter to load, then turns that event into a CXResult. destroy() stops all pending event
 * delivery and then releases the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class NativeAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter
) : CXAdapterWrapper {

    /**
     * Worked out once at construction; the arbiter payloads are optional and default to null.
     */
    override val adValues: Map<String, String> = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload
    )

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    /**
     * Set from the adapter's loaded callback and read through nativeAd; it stays null until a load
     * succeeds.
     */
    var loadedNativeAd: CloudXNativeAd? = null
        private set

    /**
     * Has no replay, so an event emitted while nothing is collecting is dropped; that is why
     * load() subscribes before it triggers the adapter.
     */
    internal val _event: MutableSharedFlow<NativeAdapterWrapperEvent> = MutableSharedFlow()
    internal val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)

    val event: SharedFlow<NativeAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    override val nativeAd: CloudXNativeAd?
        get() = loadedNativeAd

    /**
     * Declared after scope and the flows because the listener uses them, and Kotlin initializes
     * properties in declaration order.
     */
    private val nativeAdapter = createNativeAdapter(createAdapterListener())

    override suspend fun load(): CXResult<Unit> {
        // Start waiting for the load result before asking the adapter to load.
        val evtJob =
            scope.async { event.first { it is NativeAdapterWrapperEvent.NativeAdLoaded || it is NativeAdapterWrapperEvent.Error } }
        nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        // A NativeAdLoaded event gives a Unit success, and an Error(e) event gives e as a failure.
        // If destroy() cancels the scope first, this await throws CancellationException.
        return evtJob.await()
            .let { if (it is NativeAdapterWrapperEvent.Error) it.error.toFailure() else Unit.toSuccess() }
    }

    override fun destroy() {
        // Cancelling first means any callback the adapter makes while it is being destroyed
        // launches nothing.
        scope.cancel()
        nativeAdapter.destroy()
    }

    private fun createAdapterListener(): CloudXNativeAdAdapterListener =
        object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                scope.launch {
                    // Stored before the event is emitted, so a collector that receives
                    // NativeAdLoaded can already read nativeAd.
                    loadedNativeAd = nativeAd
                    _event.emit(NativeAdapterWrapperEvent.NativeAdLoaded(nativeAd, extraInfo))
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // Tracking runs at once on the callback's thread, while the event is emitted later
                // inside the scope.
                adLifecycleTracker.trackImpression()
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Impression(extraInfo))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick()
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Click)
                }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Closed)
                }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Expired)
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Error(error))
                    // Updated only after the Error event has been emitted, so event collectors may
                    // still see the previous value here.
                    _lastErrorEvent.value = error
                }
            }
        }
}
