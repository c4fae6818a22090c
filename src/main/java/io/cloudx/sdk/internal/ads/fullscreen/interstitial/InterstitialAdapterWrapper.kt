/*
 * Wraps one interstitial adapter so callers get a suspending load and a stream of events. The
 * adapter is built with a listener that turns each adapter callback into an
 * InterstitialWrapperEvent on a shared flow, and passes impressions, clicks and errors to the
 * lifecycle tracker. load subscribes to that flow before asking the adapter to load, then suspends
 * until the first Load or Error event. show records placement and custom data for the impression
 * and click callbacks that follow, and destroy cancels the scope and destroys the adapter once.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : InterstitialWrapper {

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    private val logger = CXLogger.forAdUnit("InterstitialAdapterWrapper", ad.adUnitId)

    /**
     * There is no replay: an event emitted while nothing collects is lost. The 64 extra slots let
     * tryEmit buffer events for slow collectors without suspending.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds the most recent adapter error for later readers. It stays null until the first
     * onAdError.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * This is declared after the flows so that listener callbacks arriving during adapter creation
     * can already emit.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)
    override val isDestroyed: Boolean get() = destroyed.get()
    override val isTransferable: Boolean get() = transferable
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    // Additional fields from show() for impression/click tracking.
    private var placement: String? = null
    private var customData: String? = null

    // Bundle received in the latest `onAdLoaded`, merged into the extras of later impression/click callbacks.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is
        // subscribed before the adapter load is dispatched. A synchronous onAdLoaded or onAdError
        // would otherwise be emitted before anyone listens, and load would wait forever. If
        // destroy cancels the scope first, await throws CancellationException.
        val next = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }

        dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
            interstitialAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // The else branch cannot match, because the predicate above only accepts Load or Error.
        return when (val result = next.await()) {
            is InterstitialWrapperEvent.Error -> result.error.toFailure()
            is InterstitialWrapperEvent.Load -> result.ad.toSuccess()
            else -> error("Unexpected interstitial load event: $result")
        }
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // These are stored before the show is dispatched, so the impression and click callbacks
        // that the show triggers report them.
        this.placement = placement
        this.customData = customData

        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(
                AdapterParamsFactory.createShowParams(activity)
            )
        }
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    /**
     * An interstitial has no view of its own, so there is no context to expose.
     */
    override val viewContext: Context? get() = null

    override fun destroy() {
        // getAndSet returns the previous value, so only the first call goes on and repeated or
        // concurrent calls return here.
        if (destroyed.getAndSet(true)) {
            return
        }
        scope.cancel()
        interstitialAdapter.destroy()
    }

    /**
     * Merges the bundle kept from load with the extras of the current callback.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    /**
     * Before show is called, placement is null, so the ad carries no placement.
     */
    private fun currentAd(): CloudXAd =
        ad.withPlacement(placement)

    private fun emitEvent(event: InterstitialWrapperEvent) {
        // tryEmit returns false only when a collector has fallen 64 events behind. The event is
        // then dropped and only logged.
        val emitted = _event.tryEmit(event)
        if (!emitted) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun createAdapterListener(): CloudXInterstitialAdapterListener {
        return object : CloudXInterstitialAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // Keeps the load bundle for later impression and click extras. Each new onAdLoaded
                // replaces it.
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(InterstitialWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(InterstitialWrapperEvent.Show(currentAd()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // The tracker is called before emitting, so tracking happens even when no
                // collector is subscribed.
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(InterstitialWrapperEvent.Impression(currentAd()))
                // Each impression produces two events, Impression and then RevenuePaid.
                emitEvent(InterstitialWrapperEvent.RevenuePaid(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(InterstitialWrapperEvent.Click(currentAd()))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(InterstitialWrapperEvent.Hide(currentAd()))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                // This Error event also completes a pending load as a failure. The last-error
                // state is set only after the event is emitted.
                emitEvent(InterstitialWrapperEvent.Error(currentAd(), error))
                _lastErrorEvent.value = error
            }
        }
    }
}
