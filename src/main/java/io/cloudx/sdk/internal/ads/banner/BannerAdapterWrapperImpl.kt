/*
 * Wraps a network banner adapter and turns its callbacks into events on a shared flow that callers
 * observe. The adapter is built in init with a listener whose callbacks launch emissions on a
 * main-thread scope, and impressions, clicks and errors are also reported to the lifecycle
 * tracker. load() starts listening for a Load or Error event, asks the adapter to load, and
 * suspends until one of those two events arrives. The first loaded view is added to the container
 * and kept until destroy() cancels the scope, destroys the adapter and removes that view on the
 * main thread.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.tryExtractIlrdRevenueUsd
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class BannerAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    internal val adViewContainer: CXAdViewContainer,
    auctionPayload: String, bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : BannerAdapterWrapper {

    override val adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload,
    )

    private val logger = CXLogger.forComponent("BannerAdapterWrapper")

    private val scope = ThreadUtils.createMainScope("BannerAdapterWrapper")

    private val bannerAdapter: CloudXAdViewAdapter

    /**
     * With no replay, events emitted while nothing collects are dropped; the extra buffer lets
     * emit return without waiting for slow collectors.
     */
    internal val _event = MutableSharedFlow<BannerAdapterWrapperEvent>(extraBufferCapacity = 4)

    /**
     * Holds the latest adapter error, or null if no error has been reported yet.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event = _event.asSharedFlow()

    override val lastErrorEvent = _lastErrorEvent.asStateFlow()

    /**
     * Volatile because a scope coroutine writes it while destroy() may read and clear it from
     * another thread.
     */
    @Volatile
    internal var loadedView: View? = null

    init {
        // The listener is built first, so every adapter callback feeds this wrapper's flows.
        bannerAdapter = createBannerAdapter(createAdapterListener())
    }

    override suspend fun load(): CXResult<Unit> {
        // Start waiting for the outcome before the adapter begins loading.
        val evtJob = scope.async {
            // first() stops collecting at the first matching event, so Show, Click and similar
            // events that come earlier are skipped.
            event.first {
                it is BannerAdapterWrapperEvent.Load ||
                        it is BannerAdapterWrapperEvent.Error
            }
        }

        bannerAdapter.load(AdapterParamsFactory.createLoadParams())

        // An Error event becomes a failure carrying the adapter's error, and a Load event becomes
        // success. If destroy() cancels the scope during the wait, await throws a cancellation
        // instead.
        with(evtJob.await()) {
            return when (this) {
                is BannerAdapterWrapperEvent.Error -> error.toFailure()

                else -> Unit.toSuccess()
            }
        }
    }

    override fun destroy() {
        // Once the scope is cancelled, later callbacks no longer emit events, but tracker calls
        // made outside launch still run.
        scope.cancel()
        bannerAdapter.destroy()

        val view = loadedView
        // The field is cleared before removal, so a later destroy() call finds null and removes
        // nothing.
        loadedView = null
        view?.let { v: View ->
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(v)
            }
        }
    }

    private fun extractIlrdRevenue(extraInfo: Bundle?): Double? {
        // A null bundle yields null revenue without calling the extractor.
        return if (extraInfo != null) extraInfo.tryExtractIlrdRevenueUsd(logger) else null
    }

    private fun createAdapterListener() = object : CloudXAdViewAdapterListener {
        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            scope.launch {
                // Only the first view is added. A later onAdLoaded call still emits Load but does
                // not add its view.
                if (loadedView == null) {
                    adViewContainer.onAdd(view)
                    loadedView = view
                }
                _event.emit(BannerAdapterWrapperEvent.Load)
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Show)
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            val ilrd = extractIlrdRevenue(extraInfo)
            // Tracking runs right away on the calling thread instead of inside the scope.
            adLifecycleTracker.trackImpression(placement, customData, extraInfo)

            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Impression)
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData)

            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Click)
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Hide)
            }
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Expanded)
            }
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Collapsed)
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)

            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Error(error))
                // The event is emitted before the state is set, so an Error collector may briefly
                // see the old lastErrorEvent.
                _lastErrorEvent.value = error
            }
        }
    }
}
