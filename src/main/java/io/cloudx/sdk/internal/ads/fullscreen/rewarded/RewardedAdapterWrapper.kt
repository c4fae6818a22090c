package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Rewarded-specific ad wrapper that manages rewarded ad lifecycle for adapters.
 * 
 * Responsibilities:
 * - Manages rewarded adapter lifecycle and state
 * - Translates [CloudXRewardedAdapterListener] callbacks to [RewardedWrapperEvent]s
 * - Emits events via [SharedFlow]
 * - Provides rewarded-specific APIs (show with activity/placement/customData)
 * - Handles rewarded-specific callbacks (onUserRewarded)
 * 
 * @param ad The [CloudXAd] instance for this wrapper
 * @param adLifecycleTracker Tracker for ad lifecycle events (impression, click, reward, error, destroyed)
 * @param transferable Whether this wrapper is transferable
 * @param createRewardedAdapter Factory function that creates a [CloudXRewardedAdapter] given a listener
 */
internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedWrapper {

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")
    private val logger: CloudXLogger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    // ========== Event Flow ==========
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Shared by load() and outside collectors; nothing is replayed, so a collector sees only
     * events emitted after it subscribes.
     */
    override val event: SharedFlow<RewardedWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val isTransferable: Boolean get() = transferable

    // ========== Ad Lifecycle Tracker ==========

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason = reason)
    }

    /**
     * No view context is provided for rewarded ads.
     */
    override val viewContext: Context?
        get() = null

    // ========== Adapter & Placement State ==========
    private val rewardedAdapter: CloudXRewardedAdapter =
        createRewardedAdapter(createAdapterListener())
    private var placement: String? = null
    private var customData: String? = null
    private val destroyed = AtomicBoolean(false)

    @Volatile
    private var loadExtraInfo: Bundle? = null

    override val isDestroyed: Boolean
        get() = destroyed.get()

    /**
     * Built fresh on each read, so it reflects the placement from the most recent show().
     */
    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    /**
     * Returns a [CloudXAd] copy with the current [placement] set.
     */
    private fun currentAd(): CloudXAd = ad.withPlacement(placement)

    // ========== Public API ==========

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Start waiting for Load or Error event before dispatching to adapter.
        // CoroutineStart.UNDISPATCHED ensures the coroutine starts collecting the SharedFlow
        // immediately (before returning), preventing a race where the adapter
        // fires on a BG thread and emits before we start listening.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // The first Load or Error ends the wait; later events are left to other collectors of
            // the same flow.
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }

        // Dispatched only after the collector above is subscribed; a MutableSharedFlow has no
        // replay, so a Load or Error emitted before subscription would be dropped and await()
        // would never return.
        dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
            rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // The filter above admits only Load or Error, so the else branch can only fire if that
        // filter and this when fall out of step.
        return when (val evt = evtJob.await()) {
            is RewardedWrapperEvent.Error -> evt.error.toFailure()
            is RewardedWrapperEvent.Load -> evt.ad.toSuccess()
            else -> error("Unexpected rewarded load event: $evt")
        }
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?,
    ) {
        // Must be set before the adapter shows, because every later callback reads placement and
        // customData when building its event and tracking call.
        this.placement = placement
        this.customData = customData

        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = rewardedAdapter.isAdReady()

    override fun destroy() {
        // getAndSet makes destroy idempotent: only the first call cancels the scope and destroys
        // the adapter.
        if (destroyed.getAndSet(true)) return
        // Cancelling the scope also cancels any load() still waiting for its Load or Error event.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    // ========== Listener and Helpers ==========

    /**
     * Merges adapter-provided extraInfo with the extra info captured at load time.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit never suspends, so adapter callbacks on any thread return at once; with no
        // collector the event is simply discarded, and with collectors it fails only once the
        // 64-slot extra buffer is full, in which case the event is lost and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun createAdapterListener() = object : CloudXRewardedAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // Kept as a copy so later changes by the adapter to its Bundle do not alter what
            // impression, reward and click tracking merge in.
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(RewardedWrapperEvent.Load(ad = currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Show(ad = currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            // Impression and RevenuePaid are emitted as a pair, in this order, for every
            // impression callback.
            emitEvent(RewardedWrapperEvent.Impression(ad = currentAd()))
            emitEvent(RewardedWrapperEvent.RevenuePaid(ad = currentAd()))
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            adLifecycleTracker.trackReward(
                reward = reward,
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            emitEvent(RewardedWrapperEvent.Reward(ad = currentAd(), reward = reward))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Hide(ad = currentAd()))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            emitEvent(RewardedWrapperEvent.Click(ad = currentAd()))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The tracker records the error before listeners see it, matching the track-then-emit
            // order of the other callbacks.
            adLifecycleTracker.trackError(error = error)
            emitEvent(RewardedWrapperEvent.Error(ad = currentAd(), error = error))
            // Recorded after the Error event is emitted, so a load() waiting on the flow can
            // resume before this value changes.
            _lastErrorEvent.value = error
        }
    }
}
