/*
 * Adapts a mediation partner's interstitial object to the SDK's InterstitialWrapper contract. load
 * installs a fresh listener on the mediator and passes the load start to runMediatorLoad, which
 * resolves through that listener's onSuccess and onFailure callbacks. show stores placement and
 * customData, then delegates to runMediatorShow. Listener callbacks turn mediator ad info into
 * CloudXAd values, report lifecycle data to the tracker and push events into a buffered shared
 * flow, while errors are also kept in a state flow. A single atomic flag is consulted by load,
 * show, readiness and destroy.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wrapper for interstitial ads that integrate with mediation networks.
 *
 * This wrapper bridges between CloudX interstitial interface and mediator implementations,
 * converting between data models and delegating lifecycle events.
 *
 * @property cloudXAdUnitId The CloudX ad unit identifier
 * @property mediator The mediator interstitial implementation to wrap
 * @property adLifecycleTracker Tracker for ad lifecycle analytics
 */
internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {

    private val logger: CloudXLogger = CXLogger.forAdUnit(
        component = InterstitialMediatorWrapper::class.java.simpleName,
        adUnitId = cloudXAdUnitId
    )

    /**
     * Read through lambdas by the load, show and readiness helpers; destroyMediatorOnce receives
     * the flag itself.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * With no replay, tryEmit never suspends: events sent while nobody collects are dropped, and
     * with collectors up to 64 may queue before tryEmit returns false.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    /**
     * Holds the last error reported for this wrapper, either from a failed load or show
     * or from the mediator via [CloudXInterstitialMediatorListener.onAdDisplayFailed].
     * `null` means no error has occurred yet.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Written by show and read by every listener callback, so lifecycle data carries the placement
     * of the most recent show, or null before the first show.
     */
    private var placement: String? = null
    private var customData: String? = null
    /**
     * Filled only by onAdLoaded; the show failure path uses these to attribute errors to the
     * loaded ad.
     */
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null
    @Volatile
    private var loadedAd: CloudXAd? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Each load replaces mediator.listener, so later mediator callbacks reach only the newest
        // onSuccess and onFailure. A null floorRevenuePerImpressionUsd yields a null floor; 0.5
        // yields CloudXMediatorFloor(0.5).
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                val floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(revenuePerImpressionUsd = it) }
                mediator.load(MediatorParamsFactory.createLoadParams(floor = floor))
            }
        )
        // Only failures are handled here; on success the Load event has already been emitted by
        // the listener.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the mediator is asked to show, so callbacks fired during the show see
        // these values.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.showThreadRequirement },
            show = {
                mediator.show(
                    MediatorParamsFactory.createShowParams(
                        activity = activity,
                        placement = placement,
                        customData = customData
                    )
                )
            }
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            val failedDisplayError = result.error
            // If a load succeeded, its data is copied with this show's placement and customData;
            // otherwise a record with only those two fields set is tracked.
            val failedDisplayData = loadedData?.copy(
                placement = placement,
                customData = customData
            ) ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            adLifecycleTracker.trackDisplayError(
                error = failedDisplayError,
                data = failedDisplayData,
            )
            // Without a loaded ad, the Error event still carries an ad object built from the
            // format, ad unit ID and placement.
            val cloudXAd = loadedAd?.withPlacement(placement)
                ?: UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, cloudXAdUnitId, placement)
            emitEvent(InterstitialWrapperEvent.Error(cloudXAd, result.error))
        }
    }

    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = { destroyed.get() },
        isReady = { mediator.isAdReady }
    )


    override fun destroy() = destroyMediatorOnce(
        destroyed = destroyed,
        logger = logger,
        clearListener = { mediator.listener = null },
        destroy = { mediator.destroy() }
    )

    /**
     * Creates a listener that bridges mediator callbacks to wrapper events.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXInterstitialMediatorListener {
        return object : CloudXInterstitialMediatorListener {
            override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val cloudXAd = adInfo.toCloudXAd(cloudXAdUnitId)
                // Placement here is whatever the last show stored, normally null at first load;
                // the show failure path overrides it with copy.
                loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                loadedAd = cloudXAd
                emitEvent(InterstitialWrapperEvent.Load(cloudXAd))
                // Load is emitted before onSuccess resumes the load call, so collectors see the
                // event no later than the caller sees the result.
                onSuccess(cloudXAd)
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                onFailure(error)
            }

            override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(InterstitialWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdDisplayFailed(
                adInfo: CloudXMediatorAdInfo,
                error: CloudXError,
                extras: Bundle
            ) {
                // A display failure reported by the mediator takes the same route as a failed show
                // call, except that the ad and lifecycle data come from the callback's adInfo
                // rather than loadedAd.
                recordError(error)
                adLifecycleTracker.trackDisplayError(
                    error = error,
                    data = adInfo.toLifecycleData(placement = placement, customData = customData),
                )
                emitEvent(InterstitialWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
            }

            override fun onAdImpression(
                adInfo: CloudXMediatorAdInfo,
                extras: Bundle
            ) {
                // Impressions and clicks are both tracked and emitted; hide and revenue callbacks
                // below are only emitted.
                adLifecycleTracker.trackImpression(
                    data = adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(InterstitialWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(
                    data = adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(InterstitialWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(InterstitialWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(InterstitialWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
            }
        }
    }

    /**
     * Emits an event to the flow, logging if the buffer is full and event is dropped.
     */
    private fun emitEvent(event: InterstitialWrapperEvent) {
        val emitted = _event.tryEmit(event)
        if (!emitted) {
            // A rejected event is logged and not retried, so collectors never receive it.
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    /**
     * Records an error so it can be read synchronously via [lastErrorEvent].
     * Called before [emitEvent] so observers get the updated state.
     */
    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

}
