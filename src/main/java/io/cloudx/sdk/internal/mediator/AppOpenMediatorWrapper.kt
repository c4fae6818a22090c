/*
 * Adapts a CloudXAppOpenMediator to the AppOpenWrapper contract. Each load installs a fresh
 * listener and then starts the mediator load. The listener's callbacks settle that load and
 * republish mediator events as AppOpenWrapperEvents on a buffered shared flow. Errors from
 * loading, display and failed shows also go to a state flow that holds only the latest one. A
 * shared destroyed flag is passed to the load, show, readiness and destroy helpers.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AppOpenMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXAppOpenMediator
) : AppOpenWrapper {

    private val logger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)
    /**
     * Handed to destroyMediatorOnce by destroy, and read through lambdas by load, show and
     * isAdReady.
     */
    private val destroyed = AtomicBoolean(false)
    @Volatile
    private var loadedAd: CloudXAd? = null
    /**
     * With no replay, tryEmit succeeds as long as fewer than 64 events are waiting on slow
     * collectors.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event
    /**
     * Starts null; each recorded error overwrites the previous one.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * The listener is assigned before mediator.load so an early callback still reaches this load's
     * hooks; a null floor stays null, while 0.5 becomes CloudXMediatorFloor(0.5).
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> =
        runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)

                val floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it) }
                mediator.load(MediatorParamsFactory.createLoadParams(floor))
            }
        )

    /**
     * Only a failed show is handled here; a show that goes ahead reports through the listener's
     * display callbacks.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        val result = runMediatorShow(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.showThreadRequirement },
            show = { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) }
        )

        if (result is CXResult.Failure) {
            // Recorded before emitting, so a collector reacting to the Error event already sees it
            // in lastErrorEvent.
            recordError(result.error)
            // With no loaded ad, an UnloadedErrorCloudXAd stands in, so the Error event always
            // carries an ad with the requested placement.
            val ad = loadedAd?.withPlacement(placement)
                ?: UnloadedErrorCloudXAd(
                    adFormat = CloudXAdFormat.APP_OPEN,
                    adUnitId = cloudXAdUnitId,
                    placement = placement
                )
            emitEvent(AppOpenWrapperEvent.Error(ad, result.error))
        }
    }

    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = { destroyed.get() },
        isReady = { mediator.isAdReady }
    )

    /**
     * Passes the shared flag with steps that detach this wrapper's listener and destroy the
     * mediator.
     */
    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = { mediator.destroy() }
        )
    }

    /**
     * Each call builds a listener bound to one load's hooks, replacing whatever listener the
     * mediator held.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) = object : CloudXAppOpenMediatorListener {

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            val loadedAd = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
            // Kept so a later failed show can still report this ad.
            this@AppOpenMediatorWrapper.loadedAd = loadedAd
            // The Load event is emitted before onSuccess hands the ad back to the load caller.
            emitEvent(AppOpenWrapperEvent.Load(loadedAd))
            onSuccess(loadedAd)
        }

        // Load failures update lastErrorEvent but emit no Error event; the caller gets the error
        // through onFailure.
        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            recordError(error)
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)))
        }

        override fun onAdDisplayFailed(
            adInfo: CloudXMediatorAdInfo,
            error: CloudXError,
            extras: Bundle
        ) {
            // Unlike load failures, a display failure is both recorded and emitted as an Error
            // event.
            recordError(error)
            emitEvent(
                AppOpenWrapperEvent.Error(
                    adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId),
                    error
                )
            )
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: AppOpenWrapperEvent) {
        // When the buffer is full, the event is dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
