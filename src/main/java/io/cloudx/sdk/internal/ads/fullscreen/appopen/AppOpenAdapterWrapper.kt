/*
 * Wraps an app-open ad adapter so the SDK can drive it with suspend calls and follow its lifecycle
 * as a flow of wrapper events. The adapter is built in the constructor with a listener that
 * records load extra info, reports impressions, clicks and errors to the lifecycle tracker, and
 * emits a matching event for each callback. load waits on that flow for the first Load or Error.
 * show stores the placement and custom data that later callbacks attach to the ad and to tracking
 * calls. destroy runs once, cancelling the coroutine scope before destroying the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withPlacement
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class AppOpenAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")
    private val logger = CXLogger.forAdUnit("AppOpenAdapterWrapper", ad.adUnitId)

    /**
     * With replay 0 a collector sees only events emitted after it subscribes, and an event emitted
     * with no collector is dropped; the extra buffer of 64 lets tryEmit succeed without suspending
     * until 64 events are waiting on a slow collector.
     */
    private val _event: MutableSharedFlow<AppOpenWrapperEvent> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 64,
    )
    /**
     * Holds the latest adapter error and stays null until the first onAdError.
     */
    private val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    override val isTransferable: Boolean get() = transferable
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override val isDestroyed: Boolean get() = destroyed.get()
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)
    override val currentAdSnapshot: CloudXAd get() = currentAd()

    /**
     * The adapter gets its listener at construction, so every adapter callback comes back through
     * emitEvent and the lifecycle tracker.
     */
    private val appOpenAdapter: CloudXAppOpenAdapter = createAppOpenAdapter(createAdapterListener())
    private val destroyed = AtomicBoolean(false)
    private var placement: String? = null
    private var customData: String? = null
    @Volatile
    private var loadExtraInfo: Bundle? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // UNDISPATCHED runs the collector right away, up to its suspension in first, so it is
        // subscribed before the load is dispatched; otherwise a quick Load or Error could be
        // emitted first and, with no replay, be lost, leaving load suspended.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is AppOpenWrapperEvent.Load || it is AppOpenWrapperEvent.Error }
        }

        val loadParams = AdapterParamsFactory.createLoadParams()
        dispatchAdapterOperation(
            appOpenAdapter.loadThreadRequirement,
        ) {
            appOpenAdapter.load(loadParams)
        }

        // An Error becomes a failure carrying the adapter error and a Load becomes a success with
        // the ad; the filter above admits only these two, so the else branch only completes the
        // when.
        return when (val evt = evtJob.await()) {
            is AppOpenWrapperEvent.Error -> evt.error.toFailure()
            is AppOpenWrapperEvent.Load -> evt.ad.toSuccess()
            else -> error("Unexpected app-open load event: $evt")
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Set before the adapter shows because the impression and click callbacks and currentAd
        // read these fields.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(
            appOpenAdapter.showThreadRequirement,
        ) {
            appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = appOpenAdapter.isAdReady()

    override fun destroy() {
        // getAndSet makes destroy idempotent: only the first call cancels the scope and destroys
        // the adapter.
        if (destroyed.getAndSet(true)) return
        // Cancelling the scope also cancels a pending load's waiting job, so a suspended load ends
        // with a CancellationException from await.
        scope.cancel()
        appOpenAdapter.destroy()
    }

    /**
     * loadExtraInfo stays null until onAdLoaded, so events before a load merge only their own
     * bundle.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? {
        return mergeEventExtraInfo(
            loadExtraInfo = loadExtraInfo,
            eventExtraInfo = eventExtraInfo,
        )
    }

    /**
     * placement is null until show sets it, so load events carry the ad with a null placement.
     */
    private fun currentAd(): CloudXAd = ad.withPlacement(placement)
    private fun emitEvent(event: AppOpenWrapperEvent) {
        // tryEmit returns false only when the buffer is full; the event is then dropped and only
        // logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun createAdapterListener(): CloudXAppOpenAdapterListener {
        return object : CloudXAppOpenAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // Stored before emitting Load, so later impression and click tracking can merge
                // it.
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(AppOpenWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(AppOpenWrapperEvent.Show(currentAd()))
            }

            /**
             * One impression callback records the impression, then emits Impression followed by
             * RevenuePaid.
             */
            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(AppOpenWrapperEvent.Impression(currentAd()))
                emitEvent(AppOpenWrapperEvent.RevenuePaid(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(AppOpenWrapperEvent.Click(currentAd()))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(AppOpenWrapperEvent.Hide(currentAd()))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(AppOpenWrapperEvent.Error(currentAd(), error))
                // Set after the Error event is emitted, so lastErrorEvent keeps the error for
                // observers that missed the event.
                _lastErrorEvent.value = error
            }
        }
    }

    /**
     * App-open ads expose no view context here, so this is always null.
     */
    override val viewContext: Context? get() = null
}
