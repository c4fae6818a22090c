/*
 * Adapts a rewarded mediator to the SDK's rewarded wrapper contract. load() installs a fresh
 * listener and starts the mediator load through runMediatorLoad, and that listener's onAdLoaded
 * stores the loaded ad before it completes the load. show() records the placement and custom data
 * first, so later listener callbacks put them into the tracker's lifecycle data. Each mediator
 * callback becomes a RewardedWrapperEvent on a shared flow. Load, show and display failures also
 * go to lastErrorEvent and the lifecycle tracker, and destroy() runs its teardown through
 * destroyMediatorOnce guarded by the destroyed flag.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Adapter that wraps [CloudXRewardedMediator] and implements [RewardedWrapper].
 * Converts mediator contract callbacks to domain wrapper events.
 */
internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXRewardedMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker
) : RewardedWrapper {

    /**
     * Scoped to this ad unit; emitEvent uses it, and the readiness and destroy helpers receive it.
     */
    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)

    // Destroy coordination
    private val destroyed = AtomicBoolean(false)

    /**
     * With replay 0, a collector that subscribes late misses earlier events. tryEmit never
     * suspends, so an event is dropped and logged once 64 events are waiting for slow collectors.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )

    override val event: SharedFlow<RewardedWrapperEvent> = _event

    /**
     * Keeps only the most recent error, and this class never resets it to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Failed loads, failed shows and onAdDisplayFailed all record their error here.
     */
    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    // Ad-specific mediator info
    @Volatile private var loadedData: MediatorAdLifecycleData? = null
    /**
     * Set only in onAdLoaded; a failed show() uses it to build its Error event.
     */
    @Volatile private var loadedAd: CloudXAd? = null
    /**
     * Written by show() and read inside listener callbacks, so onAdLoaded before any show sees
     * null here.
     */
    private var placement: String? = null
    private var customData: String? = null

    /**
     * A floor of, say, 0.5f becomes CloudXMediatorFloor(0.5); a null floor sends no floor.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it.toDouble()) }
                    )
                )
            }
        )

        // A successful load already emitted Load from onAdLoaded, and a load failure emits no
        // Error event, only the record and the tracker call.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }

        return result
    }

    /**
     * Stored before the mediator shows, so callbacks fired during display carry these values.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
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

        // loadedData was captured at load time, usually with a null placement, so it is copied
        // with the current placement and custom data. Without a load, all other fields are null.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackDisplayError(
                error = result.error,
                data = loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            )
            // When no ad was loaded, the Error event carries an UnloadedErrorCloudXAd with the
            // REWARDED format and this ad unit ID.
            emitEvent(RewardedWrapperEvent.Error(loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(CloudXAdFormat.REWARDED, cloudXAdUnitId, placement), result.error))
        }
    }

    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = { destroyed.get() },
        isReady = { mediator.isAdReady }
    )

    /**
     * The destroyed flag is shared with load, show and isAdReady, which all check it.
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
     * Creates a [CloudXRewardedMediatorListener] that bridges mediator callbacks to domain events.
     *
     * @param onSuccess Called when the ad loads successfully.
     * @param onFailure Called when the ad fails to load.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXRewardedMediatorListener =
        object : CloudXRewardedMediatorListener {

            // The loaded ad is stored and Load is emitted before onSuccess completes the pending
            // load.
            override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val cloudXAd = adInfo.toCloudXAd(cloudXAdUnitId)
                loadedData = adInfo.toLifecycleData(placement, customData)
                loadedAd = cloudXAd
                emitEvent(RewardedWrapperEvent.Load(cloudXAd))
                onSuccess(cloudXAd)
            }

            // No event or error record here; load() records it once runMediatorLoad returns a
            // Failure.
            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                onFailure(error)
            }

            override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            // Covers failures reported after show started. Lifecycle data comes from this adInfo,
            // not from loadedData.
            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                recordError(error)
                adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
                emitEvent(RewardedWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
                emitEvent(RewardedWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
                emitEvent(RewardedWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            // The reward is passed both to the tracker and to the Reward event.
            override fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle) {
                adLifecycleTracker.trackReward(reward, adInfo.toLifecycleData(placement, customData))
                emitEvent(RewardedWrapperEvent.Reward(adInfo.toCloudXAd(cloudXAdUnitId), reward))
            }

            override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
            }
        }

    /**
     * It does not suspend, so mediator callbacks can call it from any thread without a coroutine.
     */
    private fun emitEvent(event: RewardedWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
